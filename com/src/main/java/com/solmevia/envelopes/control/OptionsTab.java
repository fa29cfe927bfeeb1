package com.solmevia.envelopes.control;

import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClients;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Manages envelopes' control panel Options tab.
 * <p>
 * Displays common options used in envelopes:
 * <p>
 * - general options: automatic exchange of public keys, validation code,
 * self signed certificates.
 * <p>
 * - mail client options
 */
final class OptionsTab implements ControlConstants {

    private static final String ActiveMsg = " active: ";

    // Log
    private static final Log log = new LogFile();
    
    /**
     * Optons tab gui.
     */
    private final OptionsTabGui gui;

    /**
     * Action of an options tab GUI.
     */
    private final OptionsTabAction action;

    /**
     * true if public keys are exchanged automatically.
     */
    private boolean autoExchangeKeys;
    
    // PUBLIC METHODS

    /**
     * Creates options tab.
     * <p>
     * Options tab contains both general options for using envelopes and
     * various email clients a user has in his desktop.
     * @return Options tab panel.
     */
    public final JPanel createTab() {
        JPanel panel = gui.getTab();

        autoExchangeKeys = gui.getAutoExchangeBox().isSelected();

        addListeners();
        
        return panel;
    }
    
    /**
     * Returns stop button
     */
    public final JButton getStopButton() {
        return gui.getStopButton();
    }

    /**
     * Sets if stop button enabled
     */
    public final void stopButtonEnabled(boolean enable) {
        gui.stopButtonEnabled(enable);
    }

    /**
     * Sets text to current validation code.
     */
    public final void updateValidationCode() {
        gui.updateValidationCode();
    }

    /**
     * Set enabling state of all items in this tab.
     */
    public final void setTabActive(boolean active) {
        gui.setButtonsEnabled(active);
    }

    /**
     * Adds listeners for all Options tab components.
     */
    private final void addListeners() {
        CheckBoxListener checkBoxListener = new CheckBoxListener();
        gui.getSelfSignedCertsBox().addItemListener(checkBoxListener);
        gui.getAddValidationBox().addItemListener(checkBoxListener);

        List mailClientBoxes = gui.getMailClientBoxes();
        if ((mailClientBoxes != null) && !mailClientBoxes.isEmpty()) {
            Iterator iterator = mailClientBoxes.iterator();
            while (iterator.hasNext()) {
                JCheckBox box = (JCheckBox)iterator.next();
                box.addItemListener(checkBoxListener);
            }
            log.println("added listeners to mail clients boxes");
        }

        ButtonAction buttonListener = new ButtonAction();
        gui.getAutoExchangeBox().addActionListener(buttonListener);
        gui.getNewButton().addActionListener(buttonListener);
        log.println("added listeners to buttons");
    }
    
    /**
     * Handles a change of the auto exchange box.
     * <p>
     * If the user does not confirm the change, the box is set back
     * and the stored setting follows the box.
     */
    private final void okToChange() {
        if (autoExchangeKeys != gui.getAutoExchangeBox().isSelected()) {
            autoExchangeKeys = gui.getAutoExchangeBox().isSelected();
            boolean ok = action.okToChangeAutoKeys(autoExchangeKeys);
            if (ok) {
                action.setAutoExchangeKeys(gui.getAutoExchangeBox().isSelected());
            } else {
                gui.getAutoExchangeBox().setSelected(!autoExchangeKeys);
                if (autoExchangeKeys != gui.getAutoExchangeBox().isSelected()) {
                    action.setAutoExchangeKeys(gui.getAutoExchangeBox().isSelected());
                }
                autoExchangeKeys = gui.getAutoExchangeBox().isSelected();
            }
            log.println(new StringBuffer("autoExchangeKeys ").append(autoExchangeKeys).toString());
        }
    }

    /**
     * Accessor for the active message text.
     */
    static final String getActiveMsg() {
        return ActiveMsg;
    }

    /**
     * Init class fields.
     */
    private final void init() {
        autoExchangeKeys = false;
    }

    /**
     * Creates OptionsTab instance.
     */
    public OptionsTab() {
        init();
        gui = new OptionsTabGui();
        action = new OptionsTabAction();
    }


    /**
     * Listens for any check boxes selection changed events.
     * - addValidationBox: handled
     * - selfSignedCertsBox: handled
     * - mail client boxes: handled
     */
    private class CheckBoxListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent event) {
            Object object = event.getItem();
            if (object == gui.getAddValidationBox()) {
                gui.changeValidation();

            } else if (object == gui.getSelfSignedCertsBox()) {
                gui.changeSelfSignedCerts();
                
            } else {
                changeCheckBoxes(object);
            }
        }

        /**
         * Handles selected or unselected state of the mail client boxes.
         */
        private final synchronized void changeCheckBoxes(Object object) {
            boolean changed = false;
           
            if (gui.getMailClientBoxes() != null) {
                changed = changeMailClients(object);
            }
            
            if (!changed) log.println("none of the checkboxes changed");
        }

        /**
         * Handles selected or unselected state to the email client boxes 
         */
        private final synchronized boolean changeMailClients(Object object) {
            boolean changed = false;
            
            JCheckBox selectedBox = gui.changeMailClients(object);
            if (selectedBox != null) {
                changed = true;
                String clientName = selectedBox.getText();
                boolean active = selectedBox.isSelected();
                EmailClients emailClients = ControlOptions.get().getEmailClients();
                EmailClient emailClient = emailClients.get(clientName);
                if (emailClient == null) {
                    emailClient = new EmailClient();
                    emailClient.setClientName(clientName);            
                }
                emailClient.setActive(active);
                emailClients.set(emailClient);
                log.println(new StringBuffer().append(clientName).append(ActiveMsg).append(active).toString());
            }
            return changed;
        }
    }

    /**
     * Listens for butotns action.
     * - autoExchange: handled
     * - newButton: handled
     */
    private class ButtonAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            if (object == gui.getAutoExchangeBox()) {
                okToChange();

            } else if (object == gui.getNewButton()) {
                gui.genNewValidationCode();

            }
        }
    }
}
