/*
 * Shows the final readme text in a read-only, word-wrapped text area, and when the panel becomes
 * active it ends the marquee rotation and can launch the control panel program. getFile finds the
 * text through openInputStream, which tries a language-suffixed name and then the plain name,
 * first as a file in the installer's temp directory and then as a resource. readFile then copies
 * the text line by line into the shared text buffer, which getPanel and showText display. The
 * launch path reads the applicationDirectory and menus properties, picks the matching menu entry,
 * builds a platform-specific executable path, and starts it without waiting, but only if that file
 * exists.
 */
package com.solmevia.installer;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.TextPanel;
import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.OS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.PropertyList;
import com.solmevia.envelopes.control.ControlConstants;
import com.solmevia.io.LogFile;

import java.awt.GridBagConstraints;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Display the final readme to users.
 *
 * In addition, this checks to see if the Control Panel should be automatically
 * started.  If so, it starts the Control Panel.
 */
public final class ShowFinalReadme extends TextPanel
implements ControlConstants, TigerInstallerAttributes, TigerPanelNames
{
    /**
     * Prefix for every load-failure message; the failing file name is appended to it.
     */
    private static final String LoadErrorMsg = "Unable to load text file ";
    private static final LogFile log = new LogFile();
    
    
    //
    // Framework
    //
    
    public final void setActive(boolean b)
    {
        // Deactivation does nothing here; the superclass is told only about activation.
        if (b) {
            super.setActive(b);
            // Tells the shared marquee thread that the installer is done, so its next timer tick
            // stops the rotation and shows the logo instead of another marquee.
            StartMarquees.getInstance().finished();
            
            // If the control panel should start, now is the time
            if (getPropertyList().getBooleanProperty("StartControlPanel", false)) {
                // StartControlPanel defaults to false, so the program is launched only when some
                // earlier step set the flag, and it is launched again on each activation while the
                // flag stays true.
                startControlPanel();
            }
        }
    }
    
    /**
     * Loads the readme named by the inherited filename field and shows it. Returns false on a null
     * or empty name, a file or resource that can't be found, or a read failure. The next button is
     * disabled during loading and re-enabled afterwards whatever the outcome. gotFile is set to
     * true even on failure, so callers learn whether text loaded only from the return value.
     */
    public final boolean getFile()
    {
        boolean ok = true;
        InputStream fIn = null;

        setNextButtonEnabled(false);
        log.println("getting file to display");
        try {
            // A null or empty name is thrown as FileNotFoundException, so the catch below logs it
            // in the same way as any other load error.
            if (filename == null) {
                throw new FileNotFoundException("null");
            } else if (filename.length() <= 0) {
                throw new FileNotFoundException(filename);
            } else {
                final String originalFilename = filename;
                fIn = openInputStream(filename);
                // A null stream means no file or resource matched; this path skips the catch and
                // is only logged.
                if (fIn == null) {
                    ok = false;
                    log.println("input stream null");
                } else {
                    // readFile gets the name as requested, without any language suffix that
                    // openInputStream may have matched.
                    ok = readFile(originalFilename, fIn);
                    fIn.close();
                    if (ok) {
                        log.println(originalFilename + " read");
                        // The text is shown only after a successful read; on failure the partial
                        // buffer readFile built is never displayed.
                        showText();
                    }
                }

                if (active) {
                    log.println("Panel is active");
                    
                }
            }
        } catch (IOException e) {
            ok = false;
            final String msg = LoadErrorMsg + filename;
            CustomInstaller.logException(msg, e);
        }

        if (!ok) {
            log.println("error while getting file");
        }

        gotFile = true;
        setNextButtonEnabled(true);

        // Closing here also releases a stream that was opened before an IOException skipped the
        // earlier close.
        try {
            if (fIn != null) {
                fIn.close();
            }
        } catch (IOException ioe) {
            log.print(ioe);
        }

        return ok;
    }

    /**
     * On the final panel, cancel and previous are both off; only the next button, relabelled as
     * finish, remains.
     */
    public final boolean isCancelButtonEnabled()
    {
        return false;
    }

    public final boolean isPreviousButtonEnabled()
    {
        return false;
    }

    public final String getNextButtonLabel()
    {
        return CustomInstaller.getLocalizedString("FinishedButton");
    }

    public final String getNextButtonIconName()
    {
        return getDefaultFinishedButtonIconName();
    }

    public final String getName()
    {
        return "ShowFinalReadme";
    }

    /**
     * Builds the display. This panel stacks its children vertically inside the standard margin,
     * and the returned panel holds a single grid-bag row whose scroll pane takes all spare space
     * in both directions.
     */
    protected final JPanel getPanel()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(UiLayoutUtilities.getMarginBorder());

        JPanel displayPanel = new JPanel();
        GridBagControl gc = new GridBagControl(displayPanel);

        // Create a GridBagConstraints object for the text field
        backgroundColor = displayPanel.getBackground();
        GridBagConstraints textAreaConstraints = gc.getConstraints();
        textAreaConstraints.fill = GridBagConstraints.BOTH;
        textAreaConstraints.weightx = 1.0;
        textAreaConstraints.weighty = 1.0;

        // The area starts with whatever text is loaded at this point. Word wrapping, together with
        // the horizontal scrollbar set to never, means long lines wrap rather than scroll
        // sideways.
        textArea = new JTextArea(text.toString());
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        // The text area and the scroll pane both take the panel's background, and the scroll
        // pane's border is empty, so the text sits directly on the panel colour.
        textArea.setBackground(backgroundColor);

        // Create the scroll panel
        Border emptyBorder = new EmptyBorder(0, 0, 0, 0);
        JScrollPane displayScrollPane = new JScrollPane(
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        displayScrollPane.setBorder(emptyBorder);
        displayScrollPane.setBackground(backgroundColor);

        // Put the text area in a scroll pane.
        displayViewport = displayScrollPane.getViewport();
        // Adding the area to the viewport makes it the scrolled view; the viewport is kept in the
        // inherited displayViewport field.
        displayViewport.add(textArea);

        // Now add the scroll pane to the last row
        gc.endRow(textAreaConstraints, displayScrollPane);

        return displayPanel;
    }
    
    
    //
    // Implementation
    //

    private final boolean readFile(String originalFilename, InputStream fIn)
    {
        boolean ok = true;
        LineEndingInputFilter leIn = null;
        BufferedReader in = null;
        
        // Disables the panel named FinalPanel before any text is read.
        setEnabledNamedPanel("FinalPanel", false);

        try {
            leIn = new LineEndingInputFilter(originalFilename, fIn);
            in = new BufferedReader(new InputStreamReader(leIn));
            // A fresh buffer replaces any earlier text, so a repeated read doesn't append a second
            // copy. Each line is re-ended with the platform separator, so three input lines give
            // three CRLF-ended lines on Windows whatever the file used.
            text = new StringBuffer();
            String line = in.readLine();

            while (line != null) {
                // Every line of the readme is also copied to the log.
                log.println(line);
                text.append(line + System.getProperty("line.separator"));
                line = in.readLine();
                TimeSharer.yield();
            }

            in.close();
            leIn.close();
        } catch (Exception e) {
            ok = false;
            String msg = LoadErrorMsg + originalFilename ;
            CustomInstaller.logException(msg, e);
        }

        return ok;
    }

    /**
     * Open the input stream for the file that contains the message to display.
     * The localized filename is checked first, and if it isn't there the
     * default filename is checked, first in the temporary directory and then
     * as a resource.
     *
     * @param filename The filename of the text to display.
     * @return InputStream. If found, null if not found.
     */
    private final InputStream openInputStream(String filename)
    {
        InputStream inputStream = null;
        InputStream fIn = null;
        boolean fileFound = false;
        String languageExt;

        try {
            // Try the filename in the language of the currently selected locale first.
            languageExt = "." + CustomInstaller.getLanguage();
            log.println("extension " + languageExt);
            // The first hit wins, in this order: temp file with the suffix, temp file without it,
            // resource with the suffix, resource without it. For example, with language de and
            // README, the order is README.de in temp, README in temp, resource README.de, resource
            // README.
            fIn = openFile(filename + languageExt);
            if (fIn == null) {
                fIn = openFile(filename);
                if (fIn != null) {
                    fileFound = true;
                }
            } else {
                fileFound = true;
            }

            if (!fileFound) {
                fIn = CustomInstaller.getResourceAsStream(filename + languageExt);
                if (fIn == null) {
                    log.println("trying default filename " + filename);
                    fIn = CustomInstaller.getResourceAsStream(filename);
                    if (fIn == null) {
                        fileFound = false;
                        log.println("unable to find " + filename);
                    } else {
                        fileFound = true;
                        log.println("found " + filename);
                    }
                } else {
                    fileFound = true;
                }
            }
        } catch (Exception e) {
            String msg = LoadErrorMsg + filename;
            CustomInstaller.logException(msg, e);
        }

        // Only a stream whose lookup was marked found is handed back; otherwise the result is
        // null.
        if (fileFound) {
            inputStream = fIn;
        }

        return inputStream;
    }

    /**
     * Looks only in the installer's temp directory. Returns an open FileInputStream, or null when
     * the file is absent, can't be opened, or the directory lookup throws.
     */
    private final InputStream openFile(String filename)
    {
        InputStream inputStream = null;
        InputStream fIn = null;
        File f;
        boolean fileFound = false;

        try {
            f = new File(CustomInstaller.getTempDirectory(), filename);
            if (f != null && f.exists()) {
                log.println("filename is " + f.getPath());
                try {
                    fIn = new FileInputStream(f);
                    fileFound = true;
                } catch (FileNotFoundException fe) {
                    log.println("Unable to open input stream to " + f.getPath());
                }
            } else {
                log.println(f.getPath() + " does not exist");
            }
        } catch (Exception e) {
            String msg = LoadErrorMsg + filename;
            CustomInstaller.logException(msg, e);
        }

        if (fileFound) {
            inputStream = fIn;
        }

        return inputStream;
    }
    
    /**
     * Launches the command from getStartCommand without waiting for it to exit. A null command
     * means nothing is started, and a launch failure is only logged, so the final panel still
     * shows.
     */
    private final void startControlPanel()
    {
        String startCommand = getStartCommand();
        
        if (startCommand != null) {
            try {
                Exec.startAppWithoutWaiting(startCommand);
                log.println("started control panel");
            } catch (Exception e) {
                log.print(e);
            }
        }
    }
    
    /**
     * Get the command to start the Tiger Envelopes Control Panel.
     */
    private final String getStartCommand()
    {
        Enumeration menusEnum;
        String menuName;
        String startCommand = null;
        
        // The directory defaults to an empty string, so in practice the null test below guards
        // only menus.
        String appDir = getPropertyList().getProperty("applicationDirectory", "");
        // menus maps each menu name to a serialized property list, which the two-argument overload
        // parses.
        PropertyList menus = getPropertyList().getPropertyListProperty("menus");
        
        if (appDir != null && menus != null) {
            menusEnum = menus.propertyNames();
            // The loop ends as soon as a command is found; a matching entry whose file is missing
            // leaves the command null.
            while (menusEnum.hasMoreElements() && (startCommand == null)) {
                menuName = (String)menusEnum.nextElement();
                if (menuName.equals("Tiger Envelopes")) {
                    startCommand = getStartCommand(appDir, menus.getProperty(menuName));
                }
            }
            
            if (startCommand != null) {
                startCommand = Exec.quoteArg(startCommand);
            }
        }
        
        log.println("start command: " + startCommand);
        return startCommand;
    }

    /**
     * Maps a menu entry's longName and shortName to the launcher path expected on the running OS,
     * and returns it only if that file exists. For example, longName "My App" and shortName
     * "myapp" give appDir/MyApp.exe on Windows, appDir/My App.app/Contents/MacOS/myapp on macOS
     * and appDir/myapp on Unix.
     */
    private final String getStartCommand(String appDir, String propsString)
    {
        String startCommand = null;
        File startFile = null;
        
        PropertyList menuProperties = new PropertyList();
        menuProperties.fromString(propsString);
        // Missing names default to empty strings, so on Windows an entry with no longName looks
        // for a file named just ".exe".
        String longName = menuProperties.getProperty("longName", "");
        String shortName = menuProperties.getProperty("shortName", "");
        
        if (OS.isWindows()) {
        
            // Concatenate the long name with .exe removing any spaces
            String name = getWindowsFilename(longName);
            
            startFile = new File(appDir, name);

        } else if (OS.isMacOsX()) {
        
            File macAppDir = new File(appDir, longName + ".app");
            File contentDir = new File(macAppDir, "Contents");
            File macOsDir = new File(contentDir, "MacOS");
            startFile = new File(macOsDir, shortName);
            
        } else if (OS.isUnix()) {
        
            startFile = new File(appDir, shortName);
            
        }
        
        // startFile is still null when none of the three OS checks matched.
        if (startFile == null) {
        
            log.println("start command is null");
            
        } else if (startFile.exists()) {
        
            startCommand = startFile.getPath();
            log.println("command exists: " + startCommand);
            
        } else {
            log.println("command does not exist: " + startFile.getPath());
            
        }
            
        return startCommand;
    }

    /**
     * Get the Windows filename for the long name.
     */
    private final String getWindowsFilename(String longname)
    {
        // Concatenate the long name with .exe removing any spaces
        String name = longname.trim() + ".exe";
        // Trims first, then removes every remaining space one at a time, so " Big Mail Tool "
        // becomes "BigMailTool.exe".
        int i = name.indexOf(' ');
        while (i != -1) {
            String prefix = name.substring(0, i);
            String suffix = name.substring(i + 1);
            name = prefix + suffix;
            i = name.indexOf(' ');
        }
        
        log.println("windows filename: " + name);
        return name;
    }
    
    
    //
    // Framework
    //

    public ShowFinalReadme(PropertyList properties, Log errorLog)
    {
        super(properties, errorLog);
        // README is the base name; openInputStream also tries language-suffixed variants of it.
        setTextFilename("README");
        super.setBackgroundColor(getBackgroundColor());
    }
}
