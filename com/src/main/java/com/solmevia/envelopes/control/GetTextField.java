package com.solmevia.envelopes.control;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/**
 * Gets the text the user sees in a field, without surrounding whitespace.
 * <p>
 * The text is never null; a missing field or value gives an empty string.
 * An editable combo box gives the text typed in its editor, even before
 * the user leaves the box.
 */
public final class GetTextField implements ControlConstants {

    public static final String getText( JTextComponent field ) {
        String text = null;
        if ( field != null ) {
            text = field.getText();
        }
        return clean( text );
    }

    public static final String getText( JComboBox comboBox ) {
        Object item = null;
        if ( comboBox != null ) {
            if ( comboBox.isEditable() && comboBox.getEditor() != null ) {
                Component editor = comboBox.getEditor().getEditorComponent();
                if ( editor instanceof JTextComponent ) {
                    item = ( (JTextComponent) editor ).getText();
                } else {
                    item = comboBox.getEditor().getItem();
                }
            } else {
                item = comboBox.getSelectedItem();
            }
        }
        String text = null;
        if ( item != null ) {
            text = item.toString();
        }
        return clean( text );
    }

    public static final String getText( JLabel label ) {
        String text = null;
        if ( label != null ) {
            text = label.getText();
        }
        return clean( text );
    }

    private static final String clean( String text ) {
        String cleanText = "";
        if ( text != null ) {
            cleanText = text.trim();
        }
        return cleanText;
    }

    private GetTextField() {
    }
}
