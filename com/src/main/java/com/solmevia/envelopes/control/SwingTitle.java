package com.solmevia.envelopes.control;

/**
 * Titles of the control panel's window, tabs and dialog boxes.
 * <p>
 * A tab's panel is named by its title; MainFrame and AdvancedFrame
 * show the name as the tab's text and pick the tab's icon by it.
 */
public final class SwingTitle {

    public static final String getControlPanelPane() {
        return Localize.strings().getString( "ControlPanelTitle" );
    }

    public static final String getStatusTab() {
        return Localize.strings().getString( "StatusTab" );
    }

    public static final String getKeysTab() {
        return Localize.strings().getString( "KeyringTab" );
    }

    public static final String getAccountsTab() {
        return Localize.strings().getString( "AccountsTab" );
    }

    public static final String getAdvancedTab() {
        return Localize.strings().getString( "AdvancedTab" );
    }

    public static final String getTestTab() {
        return Localize.strings().getString( "TestTab" );
    }

    public static final String getFeedbackTab() {
        return Localize.strings().getString( "FeedbackTab" );
    }

    public static final String getOptionsTab() {
        return Localize.strings().getString( "OptionsTab" );
    }

    public static final String getEncryptionTab() {
        return Localize.strings().getString( "EncryptionTab" );
    }

    public static final String getFoldersTab() {
        return Localize.strings().getString( "FoldersTab" );
    }

    public static final String getCryptoExecDialog() {
        return Localize.strings().getString( "CryptoExecDialogTitle" );
    }

    public static final String getExportPublicKey() {
        return Localize.strings().getString( "ExportPublicKeyTitle" );
    }

    public static final String getImportPublicKey() {
        return Localize.strings().getString( "ImportPublicKeyTitle" );
    }

    private SwingTitle() {
    }
}
