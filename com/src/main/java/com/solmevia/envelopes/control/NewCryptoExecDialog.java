package com.solmevia.envelopes.control;

import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.JWordWrapLabel;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Ask user to install crypto exec and the select executable file.
 * <p>
 * Presents instructions on how to install required cryptography.
 * <p>
 * Also presents a panel for choosing the executable file.
 */
final class NewCryptoExecDialog extends CryptoExecDialog implements ControlConstants {

    // Log file
    static private final Log log = new LogFile();

    /**
     * Creates panel.
     */
    public final void createPanel() {
        // Rows are instructions, executable chooser and buttons, each preceded by a blank row,
        // with a trailing blank row.
        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl(panel);

        gc.addBlankRow();
        gc.endRow(getInstructionsPanel());

        gc.addBlankRow();
        gc.endRow(getExecutablePanel());
        
        gc.addBlankRow();
        gc.addCentered(getButtonsPanel());

        gc.addBlankRow();

        // Called only after every row has been added to the panel.
        setupPanel(panel);
        
        log.println("created panel");
    }

  /**
   * Creates panel describing non exsistence of crypto back end.
   */
  private final JPanel getInstructionsPanel() {
    JPanel panel = new JPanel();
    GridBagControl gc = new GridBagControl(panel);
    // The back end name is passed into each of the three localized notes.
    String instructions1 = Localize.strings().getString("BackendNotInstalledNotes1", cryptoName);
    String instructions2 = Localize.strings().getString("BackendNotInstalledNotes2", cryptoName);
    String instructions3 = Localize.strings().getString("BackendNotInstalledNotes3", cryptoName);

    JWordWrapLabel instructions1Label = new JWordWrapLabel(instructions1);
    instructions1Label.setName("CryptoExecInstructions1");
    // Each label is added through its scroll pane. The third label is the last, so no endRow
    // follows it.
    gc.addCentered(instructions1Label.getScrollPane());
    gc.endRow();

    JWordWrapLabel instructions2Label = new JWordWrapLabel(instructions2);
    instructions2Label.setName("CryptoExecInstructions2");
    gc.addCentered(instructions2Label.getScrollPane());
    gc.endRow();

    JWordWrapLabel instructions3Label = new JWordWrapLabel(instructions3);
    instructions3Label.setName("CryptoExecInstructions3");
    gc.addCentered(instructions3Label.getScrollPane());

    return panel;
  }

    /**
       Init fields.
       @param jframe Parent frame opening this dialog.
       @param crypto Cryptograhy control.
       @param cryptoName Name of the cryptography back end.
    */
    public NewCryptoExecDialog(JFrame jframe, CryptoServices crypto, String cryptoName) {
        super(jframe, crypto, cryptoName);
    }

}
