/*
 * Builds and runs a modal about box that shows a Marquee with a background image, a localized
 * close button and a version line taken from files under an install directory. The constructor
 * only sets dialog flags and stores the directory, so layoutDialog must be called next to build
 * the marquee, pack the content and attach the listeners. The window-closing handler and the close
 * button both go through exit, which calls the marquee's exit and disposes the dialog.
 */
package com.solmevia.envelopes.control;

import com.valbeza.ui.Marquee;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.PropertyList;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

final class AboutDialog
        extends JDialog {

	/**
	 * Property key for the package version; the build number is read under the literal key
	 * "build.number" instead.
	 */
	private static final String PackageVersion = "packageVersion";

    private static final Log log = new LogFile();

	private Marquee window;
    private JButton closeButton;

	/**
	 * When null, the version lookup is skipped and the marquee gets no bottom text.
	 */
	private final String installDirname;

	public final void layoutDialog() {

		// Create the marquee window with its background image.
		String imageIconFilename = "tigercontrol.jpg";
		window = new Marquee();
		window.setBackgroundFilename(imageIconFilename);

		window.setTextColor(Color.black);
        window.setTopMargin(120);
        window.setBottomMargin(30);
        window.setLeftMargin(25);

		window.setCloseLabel(Localize.strings().getString("CloseButton"));
		window.setCloseTip(Localize.strings().getString("CloseButtonTip"));
        window.setDefaultButton(true);

		// Show the version as bottom text
		String version = getVersion();
		// getVersion returns an empty string when no file exists or when neither property is set,
		// so the bottom text is only set for real content.
		if (version != null && version.length() > 0) {
			window.setBottomText(version);
		}

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
        panel.setBorder(UiLayoutUtilities.getMarginBorder(10));
        panel.add(window.getPanel(), BorderLayout.CENTER);

        // The marquee panel gets a 10-pixel margin, then a double bevel, then an outer 20-pixel
        // margin.
        JPanel bevelPanel = UiLayoutUtilities.addDoubleBevel(panel, 1);
        
        JPanel borderedPanel = new JPanel();
        borderedPanel.setLayout(new BorderLayout());
        borderedPanel.setBorder(UiLayoutUtilities.getMarginBorder(20));
        borderedPanel.add(bevelPanel);
        
        setContentPane(borderedPanel);
		pack();

		// This must come after the marquee is created, because addListeners fetches the close
		// button from it.
		addListeners();

	}

	public final void exit() {
		// The guard lets exit run even if the dialog is closed before layoutDialog has created the
		// marquee.
		if (window != null) {
			window.exit();
		}
		dispose();
	}

	private final void addListeners() {

        AboutDialog.AboutWindowAdapter winAdapter = new AboutDialog.AboutWindowAdapter();
        addWindowListener(winAdapter);
        log.println("window listener added");

        closeButton = window.getCloseButton();
        if (closeButton != null) {
            closeButton.addActionListener(new ButtonAction());
            log.println("close button listener added");
	        }

        }

	private final String getVersion() {

		String version = "";
		
		if (installDirname != null) {
		File jexpressDir = new File(installDirname, "JExpress");
		File versionFile = new File(jexpressDir, "version.txt");
		// version.txt in the JExpress subfolder takes precedence, and build.number in the install
		// folder is only read when it is absent.
		if (versionFile.exists()) {
			version = getVersion(versionFile);
			} else {
			File buildFile = new File(installDirname, "build.number");
			if (buildFile.exists()) {
					version = getVersion(buildFile);
				}
			}
		}
		log.println("version: " + version);
		return version;
	}

	private final String getVersion(File propertiesFile) {

		StringBuffer version = new StringBuffer();

		// Get app version, build # from the given properties file

		PropertyList properties = new PropertyList();
		properties.load(propertiesFile);
		String versionNumber = properties.getProperty(PackageVersion, "");
		String buildNumber = properties.getProperty("build.number", "");

		if (versionNumber != null && versionNumber.trim().length() > 0) {
			version.append(Localize.strings().getString("VersionNumber", versionNumber.trim()));
		}

		if (buildNumber != null && buildNumber.trim().length() > 0) {
			// The separator goes in only when both parts exist: a version of 2.1 and a build of
			// 415 give the localized version text, five spaces, then the build text.
			if (version.length() > 0) {
				version.append("     ");
		}
			version.append(Localize.strings().getString("BuildNumber", buildNumber.trim()));
	}

		log.println("version: " + version.toString());
		return version.toString();
	}

	private final void resetFields() {
		window = null;
		closeButton = null;
	}

	public AboutDialog(JFrame owner, String installDir) {

		// The dialog is modal, so showing it blocks the owner frame until exit disposes it.
		super(owner, Localize.strings().getString("AboutTitle"), true);

		resetFields();

		// The title-bar close is left to AboutWindowAdapter, so it also goes through exit.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setResizable(false);

		this.installDirname = installDir;

	}

	private class AboutWindowAdapter extends WindowAdapter {
		public void windowClosing(WindowEvent evt) {
			exit();
			log.println("close window button clicked");
		}
	}

	private class ButtonAction implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();
			// This matches against the button stored by addListeners, so other sources are
			// ignored.
			if (source.equals(closeButton)) {
				exit();
				log.println("close button clicked");
			}
		}
	}

};
