package com.solmevia.envelopes.control;

import com.valbeza.ui.ButtonsIcons;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Builds panel containing OK and Cancel buttons at its bottom.
 */
final class OkCancelPanel {

    private JButton okButton;

    private JButton cancelButton;
    
    /**
       Return the panel containg OK and Cancel buttons. 
     */
    public final JPanel getOkCancelPanel() {
        return getOkCancelPanel(null, null);
    }
    
    /**
       Return the panel containg OK and Cancel buttons. 
     */
    public final JPanel getOkCancelPanel(String okTooltip, String cancelTolltip) {
        ButtonsIcons buttonsIcons = new ButtonsIcons();
        String okTip = okTooltip;
        String cancelTip = cancelTolltip;
        // Only null tips get the localized defaults. An empty string is kept as given.
        if (okTip == null) okTip = Localize.strings().getString("OkChangesTip");
        if (cancelTip == null) cancelTip = Localize.strings().getString("CancelChangesTip");

        String okLabel = Localize.strings().getString("OkButton");
        String cancelLabel = Localize.strings().getString("CancelButton");
        JPanel buttonsPanel = buttonsIcons.getOkCancelPanel(okLabel, okTip, cancelLabel, cancelTip);
        // The button fields always refer to the buttons of the most recently built panel.
        okButton = buttonsIcons.getOkButton();
        cancelButton = buttonsIcons.getCancelButton();

        return buttonsPanel;
    }

    /**
       Return the panel containg an OK button. 
     */
    public final JPanel getOkPanel(String okTip) {
        ButtonsIcons buttonsIcons = new ButtonsIcons();

        String okLabel = Localize.strings().getString("OkButton");
        JPanel buttonsPanel = buttonsIcons.getOkPanel(okLabel, okTip);
        // The cancel button field keeps whatever an earlier getOkCancelPanel call set. The OK tip
        // is passed through without a default.
        okButton = buttonsIcons.getOkButton();
        
        return buttonsPanel;
    }

    /**
       Get ok button.
     */
    public final JButton getOkButton() {
        return okButton;
    }
    
    /**
       Get cancel button.
     */
    public final JButton getCancelButton() {
        return cancelButton;
    }
    
    /**
       Init class fields.
     */
    private final void init() {
        okButton = null;
        cancelButton = null;
    }
    
    OkCancelPanel() {
        init();
    }
    
}
