package com.solmevia.envelopes.control;

import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.Font;
import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A Singleton class with useful memthods.
 */
public final class ControlUtil implements ControlConstants
{
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Fields
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static final Log log         = new LogFile ();
    /**
     * Read once when the class loads. Yes, No and Close labels are instead looked up on every
     * call.
     */
    private static final String okLabel  = Localize.strings().getString ("OkButton");

    private static       ControlUtil instance = null;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Public interface
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Checks whether test options are being used.
     * @param filename the filename to check
     * @return true if the filename ends with "options.test.xml"
     */
    public final boolean runningTestOptions (String filename)
    {
        // Case-sensitive suffix test, and a null filename throws NullPointerException.
        return (filename.endsWith ("options.test.xml"));
    }

    /**
     * Gets an instance of this class.
     * @return an instance of this class
     */
    public static final synchronized ControlUtil getInstance ()
    {
        // Synchronized so that concurrent callers, including the dialog's worker threads, can't
        // create two instances.
        if (instance == null)
        {
            instance = new ControlUtil ();
        }
        return instance;
    }
    
    /**
     * Returns a button with an icon label.
     * @param imageName the name of the image to use for the icon
     * @return a custom JButton object
     */
    public final JButton getIconButton (String label, String toolTip, String imageName)
    {
        ButtonsIcons buttons = new ButtonsIcons ();
        JButton button = buttons.getIconButton (label, imageName);
        button.setToolTipText (toolTip);
        // Buttons start disabled, so callers must enable them once they are ready for use.
        button.setEnabled (false);
        return button;
    }
    
    /**
     * Gets a custom JButton with an icon and text.
     * @param label the label for button
     * @param toolTip the tool tip for button
     * @param iconName the name of an icon to use with button
     * @return a custom JButton
     */
    public final JButton getIconTextButton (String label, String toolTip, String iconName)
    {
        ButtonsIcons buttonsIcons = new ButtonsIcons ();
        JButton button = buttonsIcons.getIconTextButton (label, iconName);
        button.setToolTipText (toolTip);
        // Starts disabled, like getIconButton, and the caller enables it.
        button.setEnabled (false);
        return button;
    }
    
    /**
     * Gets the label for a field. Most buttons have their own label, so return null in that case.
     * @param label the label for field
     * @param buttonBrowser the button for field
     * @return the label for field, or null if button contains its own label
     */
    public final JLabel getLabel (String label, JButton buttonBrowser)
    {
        JLabel panelLabel = null;
        // buttonBrowser must not be null. A label is made only when the button has no text (null
        // or empty), and otherwise null is returned.
        String buttonLabel = buttonBrowser.getText ();
        if ((buttonLabel == null) || (buttonLabel.length () <= 0))
        {
            panelLabel = new JLabel (label);
        }
        return panelLabel;
    }

    /**
     * Gets the ImageIcon for the given image.
     * @param imageName the image to use for icon
     * @return the icon for specified image
     */
    public final ImageIcon getIcon (String imageName)
    {
        ButtonsIcons buttonsIcons = new ButtonsIcons ();
        ImageIcon icon = buttonsIcons.getIcon (imageName);
        return icon;
    }
    
    /**
     * Places specified panel inside bevelled panel.
     * @param panelToBevel the panel to be bevelled
     * @param name the name of the bevelled panel
     * @return a JPanel that includes panelToBevel inside of a bevelled panel
     */
    public final JPanel getBeveledPanel (JPanel panelToBevel, String name)
    {
        JPanel panelWithBorder = UiLayoutUtilities.addBeveledBorder (panelToBevel);
        panelWithBorder.setName (name);
        return panelWithBorder;
    }
      
    /**
     * Gets a readable list of the crypto service names.
     * @return a comma-delimited String delimited by " and "
     */
    public final String getReadableServiceNames (CryptoServices cryptoServices, String defaultResponse)
    {
        List cryptoServiceNames = cryptoServices.getActiveNames ();
        String cryptoText = defaultResponse;

        // A null or empty list of active names yields defaultResponse unchanged.
        if ((cryptoServiceNames != null) && (! cryptoServiceNames.isEmpty()))
        {
            cryptoText = getReadableNames (cryptoServiceNames);
        }
        return cryptoText;
    }
      
    /**
     * Gets a readable list of the names.
     * @param names any List of Strings
     * @return a comma-delimited String delimited by " and "
     */
    public final String getReadableNames (List names)
    {
        StringBuffer namesBuffer = new StringBuffer ();

        //
        // Build a comma-delimited list
        //
        if ((names != null) && (! names.isEmpty()))
        {
            int i = 1;
            for (Iterator it = names.iterator (); it.hasNext(); )
            {
                if (namesBuffer.length () > 0)
                {
                    boolean hasMoreThanTwoNames = false;
                    String namesStr = namesBuffer.toString ();

                    if (i == names.size ())
                    {
                        //
                        // We're on the last entry
                        //
                        hasMoreThanTwoNames = true;
                    }
                    // On the first pass the buffer is empty, so no separator is added. Later
                    // passes pass true only for the last name. With the localized "And" word W,
                    // [A, B] gives "A W B", [A, B, C] gives "A, B, W C", [A] gives "A", and null
                    // or empty gives "".
                    namesBuffer = new StringBuffer (addSeparator (names, namesStr, hasMoreThanTwoNames));
                }
                // Each element must be a String, or the cast throws ClassCastException.
                String name = (String) it.next ();
                namesBuffer.append (name);
                i += 1;
            }
        }
        return namesBuffer.toString ();
    }
    
    /**
     * Deletes keys for specified crypto name and key id values.
     * @param keyServerIDs a List of Strings holding a crypto name and a key id separated by a tab
     */
    public final void deleteKeys (List keyServerIDs)
    {
        //
        // Try to delete keys if we're able to. Note that the key may not exist.
        //

        if ((keyServerIDs != null) && (! keyServerIDs.isEmpty ()))
        {
            for (Iterator iter = keyServerIDs.iterator (); iter.hasNext(); )
            {
                String keyServerID = (String) iter.next ();
                // Each entry must contain a tab. Without one, indexOf returns -1, substring
                // throws, and the remaining entries are not processed. Only the first tab splits,
                // so the id may itself contain tabs.
                int at = keyServerID.indexOf ("\t");
                String cryptoName = keyServerID.substring (0, at);
                String id = keyServerID.substring (at + 1);
                String action = "delete";
                // Services that don't support "delete" are skipped without any log line. The log
                // line is written only after deleteKey returns normally.
                if (CryptoServiceManager.getInstance().isActionSupported (action, cryptoName))
                {
                    CryptoKeys.deleteKey (id, cryptoName);
                    log.println ("deleted " + cryptoName + " key for " + id);
                }
            }
        }
    }
    
    /**
     * Adds margin around component, so dialogs don't hug the edges.
     * @param component the component to put in panel with margin
     * @return a JPanel with margin around component
     */
    public final JPanel addMargin (JComponent component)
    {
        // A 1x1 GridLayout stretches the single component to fill the panel inside the margin
        // border.
        JPanel panelWithMargin = new JPanel (new GridLayout (1, 1));
        panelWithMargin.setBorder (UiLayoutUtilities.getMarginBorder ());
        panelWithMargin.add (component);
        return panelWithMargin;
    }
    
    /**
     * Adds margin around component, so dialogs don't hug the edges.
     * @param component the component to put in panel with margin
     * @param margin the amount of margin to add
     * @return a JPanel with margin around component
     */
    public final JPanel addMargin (JComponent component, int margin)
    {
        // Same as the one-argument form, but with the margin size passed through.
        JPanel panelWithMargin = new JPanel (new GridLayout (1, 1));
        panelWithMargin.setBorder (UiLayoutUtilities.getMarginBorder (margin));
        panelWithMargin.add (component);
        return panelWithMargin;
    }
    
    /**
     * Gets a bold font for the given font.
     * @param font the initial font to change to bold
     * @return a bold font
     */
    public final Font getBoldFont (Font font)
    {
        Font boldFont = null;
        try
        {
            // A null font throws inside the try and falls through to the catch, so null in gives
            // null out.
            boldFont = new Font (font.getName (), Font.BOLD, font.getSize ());
        }
        catch (Exception e)
        {
            boldFont = font;
        }
        return boldFont;
    }
    
    /**
     * Gets current local time in HH:mm:ss format with leading zeros in the hour, if any.
     * @return local time as HH:mm:ss
     */
    public final String getCurrentTime ()
    {
        // The English/US locale keeps the digits and format independent of the default locale.
        // "HH" is the 24-hour clock, 00 to 23, so 9:05 pm is "21:05:07". A new formatter each call
        // avoids sharing SimpleDateFormat, which isn't thread-safe.
        Locale locale = new Locale (Locale.ENGLISH.getLanguage (), Locale.US.getCountry ());
        SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm:ss", locale);
        return formatter.format (new Date ());
    }

    /**
     * Shows a dialog box with yes/no options.
     * @param title the title for the question
     * @param question the question to ask
     * @return true if user clicks Yes button, false otherwise
     */
    public final boolean ask (String title, String question)
    {
        String yesLabel = Localize.strings().getString ("YesButton");
        String noLabel  = Localize.strings().getString ("NoButton");

        return UserNotices.ask (title, question, yesLabel, noLabel);
    }
    
    /**
     * Shows a dialog box with yes/no options.
     * @param title the title for the question
     * @param question the question to ask
     * @param explanation an (optional) explanation to follow the question
     * @return true if user clicks Yes button, false otherwise
     */
    public final boolean ask (String title, String question, List explanation)
    {
        String yesLabel = Localize.strings().getString ("YesButton");
        String noLabel  = Localize.strings().getString ("NoButton");

        return UserNotices.ask (title, question, explanation, yesLabel, noLabel);
    }
    
    /**
     * Shows a dialog box with yes/no options.
     * @param title the title for the question
     * @param question the question to ask
     * @param explanation an (optional) explanation to follow the question
     * @param defaultAnswer the default answer, either YesButton or NoButton
     * @return true if user clicks Yes button, false otherwise
     */
    public final boolean ask (String title, String question, List explanation, String defaultAnswer)
    {
        String yesLabel = Localize.strings().getString ("YesButton");
        String noLabel  = Localize.strings().getString ("NoButton");

        return UserNotices.ask (title, question, explanation, yesLabel, noLabel, defaultAnswer);
    }
    
    /**
     * Shows a note to the user with Ok button.
     * @param note the note to show in dialog box
     */
    public final void note (String note)
    {
        UserNotices.note (note, okLabel);
    }
    
    /**
     * Shows a note to the user with Ok button.
     * @param notes a List of strings to show in a vertical stack
     */
    public final void note (List notes)
    {
        UserNotices.note (notes, okLabel);
    }


    /**
     * Shows a note with title to the user with Ok button.
     * @param header the header to show above the note
     * @param notes a List of strings to show in a vertical stack
     */
    public final void note (String header, List notes)
    {
        UserNotices.note (header, notes, okLabel);
    }
    
    /**
     * Shows a note with body text to the user with Ok button.
     * @param title the title for dialog box
     * @param header the header to show above the body text
     * @param note the note to show in dialog box
     */
    public final void note (String title, String header, String note)
    {
        List notes = new Vector ();
        // Wrapped as a one-element list, which may hold null if note is null.
        notes.add (note);
        note (title, header, notes);
    }
    
    /**
     * Shows a note with body text to the user with Ok button.
     * @param title the title for dialog box
     * @param header the header to show above the body text
     * @param notes a List of notes to show in the dialog box
     */
    public final void note (String title, String header, List notes)
    {
        UserNotices.note (title, header, notes, okLabel);
    }
    
    /**
     * Shows an error message to the user with Close button.
     * @param header the header to show above the error message
     * @param errorMessage the error message to show in dialog box
     */
    public final void noteError (String header, List errorMessage)
    {
        // No title, only a header and the message list.
        String title = null;
        noteError (title, header, errorMessage);
    }
    
    /**
     * Shows an error message to the user with Close button.
     * @param title the text to show in title bar of dialog box
     * @param header the header to show above the error message
     */
    public final void noteError (String title, String header)
    {
        // A null message list is passed on, so only the title and header are supplied.
        List errorMessage = null;
        noteError (title, header, errorMessage);
    }
    
    /**
     * Shows an error message to the user with Close button.
     * @param title the text to show in title bar of dialog box
     * @param header the header to show above the error message
     * @param errorMessage the error message to show in dialog box
     */
    public final void noteError (String title, String header, String errorMessage)
    {
        List errorList = new Vector ();
        // The list holds errorMessage even when it is null.
        errorList.add (errorMessage);
        noteError (title, header, errorList);
    }
    
    /**
     * Shows an error message to the user with Close button.
     * @param title the text to show in title bar of dialog box
     * @param header the header to show above the error message
     * @param errorMessage the error message to show in dialog box
     */
    public final void noteError (String title, String header, List errorMessage)
    {
        String closeLabel = Localize.strings().getString ("CloseButton");
        UserNotices.noteError (title, header, errorMessage, closeLabel);
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Private methods
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns string, which has had comma delimiter added, if needed. This method is used
     * to add a comma between key Strings.
     * @param list the list of all Strings to put comma between
     * @param currentText the list of Strings up to this point
     * @param finalSection true if we're on the last section
     * @return comma-delimited String
     */
    private final String addSeparator (List list, String currentText, boolean finalSection)
    {
        StringBuffer text = new StringBuffer (currentText);

        // The comma depends on the total list size, not on the position. Two names get no comma,
        // and three or more get one before every later name, including the last.
        if (list.size () > 2)
        {
            //
            // If we've more than 2 keys, add comma
            //
            text.append (", ");
        }

        if ((list.size () > 1) && (finalSection))
        {
            //
            // We're adding last key, so add " and "
            //
            String with = Localize.strings().getString ("And");
            String section = with + ' ';

            // After a ", " the text already ends in a space, so this avoids a double space. With
            // two names "A" becomes "A " before the word is appended.
            if (! text.toString ().endsWith (" "))
            {
                //
                // If we don't already have a space, add one before "with"
                //
                text.append (' ');
            }
            text.append (section);
        }
        
        return text.toString ();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Initialization
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Private constructor enforces singleton behavior
     */
    private ControlUtil ()
    {
    }
}
