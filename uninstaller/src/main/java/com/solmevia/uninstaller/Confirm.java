/*
 * Builds the confirmation page shown before the uninstall runs. The page holds a word-wrapped
 * block of uninstall details plus a line of text from the ReconfigureUrl resource. The Next button
 * is relabelled as the uninstall button and Previous stays enabled. setupPanel lays out the page
 * by adding the panel from getNoticesPanel, which also stores the details text and its label in
 * the fields that the constructor first resets to null.
 */
package com.solmevia.uninstaller;

import com.valbeza.JExpress.Uninstaller.UninstallConstants;
import com.valbeza.JExpress.Uninstaller.UserReadyPanel;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.JWordWrapLabel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Ask for a confirmation, and show any notices the user should be aware of
 * (such as reconfiguring their mail apps), before actually doing the uninstall.
 */
public final class Confirm extends UserReadyPanel implements UninstallConstants {

  public final String getName() {
    return "ConfirmPanel";
  }

  public final boolean isPreviousButtonEnabled() {
    return true;
  }

  public final String getNextButtonLabel() {
    return Localize.strings().getString("UninstallButton"); // NON-NLS
  }

  protected final void setupPanel() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(UiLayoutUtilities.getMarginBorder());

    JPanel panel = new JPanel();
    GridBagControl gc = new GridBagControl(panel);

    // The notices panel is only built here, so details and noticesField stay null until setupPanel
    // has run.
    gc.endRow(GridBagControl.getCheckBoxConstraints(), getNoticesPanel());
    add(panel, BorderLayout.CENTER);
    log("set up special panel");
  }

  // caller must add panel gridline
  protected final JPanel getNoticesPanel() {
    final int MinColumns = 15;

    JPanel noticesPanel = new JPanel(new BorderLayout());
    GridBagControl gc = new GridBagControl(noticesPanel);

    details = Localize.strings().getString("UninstallDetails"); // UNTRANSLATABLE STRING

    noticesField = new JWordWrapLabel(details);

    // The label's own scroll pane, not the label itself, is what goes into the layout, so the
    // details text is shown inside that scroll pane.
    gc.endRow(GridBagControl.getCheckBoxConstraints(), noticesField.getScrollPane());

    JLabel reconfigureLabel = new JLabel(Localize.strings().getString("ReconfigureUrl"));

    gc.endRow(GridBagControl.getCheckBoxConstraints(), reconfigureLabel);

    gc.addBlankRow();
    log("set up notices panel");
    return noticesPanel;
  }

  private String details;
  private JWordWrapLabel noticesField;

  private void initFields() {
    // make sure all these fields are always initialized
    details = null;
    noticesField = null;
  }

  public Confirm(PropertyList properties, Log errorLogFile) {
    super(properties, errorLogFile);
    initFields();
  }
}
