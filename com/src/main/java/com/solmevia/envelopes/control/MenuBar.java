package com.solmevia.envelopes.control;

import com.valbeza.ui.ButtonsIcons;
import com.solmevia.envelopes.io.GeneralInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 *
 * This class optionally provides the Menu for the frame.
 * <br>The menu contains File and Help menus.
 * <br>A File menu contains only an Exit command.
 * <br>A Help menu contains an About command and a splash screen toggle.
 */
final class MenuBar {

    private final ControlPanel controlPanel;

    private final GeneralInfo generalInfo;

    private JMenuItem exitMenuItem;

    private JMenuItem aboutMenuItem;

    private JMenuItem splashScreenMenuItem;

    private boolean showSplashScreen;

    /**
       Construct and return the frame's complete menu bar.
     */
    public final JMenuBar createMenuBar() {
	JMenuBar menuBar = new JMenuBar();

	// Create File menu
	JMenu fileMenu = new JMenu(Localize.strings().getString("FileMenu"));
	fileMenu.setMnemonic(getMnemonic(Localize.strings().getString("FileMenuMnemonic")));   
	  
	// This separator comes before Exit, so the File menu opens with a separator.
	fileMenu.addSeparator();
      
	//-- Here goes action to exit program --
	  
	exitMenuItem = getMenuItem(Localize.strings().getString("ExitMenu"), "exit-menu.png",getMnemonic(Localize.strings().getString("ExitMenuMnemonic")));
	fileMenu.add(exitMenuItem);

	menuBar.add(fileMenu);

	// Create Help menu
	JMenu helpMenu = new JMenu(Localize.strings().getString("HelpMenu"));
	helpMenu.setMnemonic(getMnemonic(Localize.strings().getString("HelpMenuMnemonic")));   

	// -- Here goes about box command --
      
	aboutMenuItem = getMenuItem(Localize.strings().getString("AboutMenu"), "about-menu.png", getMnemonic(Localize.strings().getString("AboutMenuMnemonic")));
	helpMenu.add(aboutMenuItem);

	helpMenu.addSeparator();

	// -- Here goes splash screen command --
	splashScreenMenuItem = getMenuItem(Localize.strings().getString("NoSplashScreenMenu"), "nosplash-menu.png", getMnemonic(Localize.strings().getString("SplashScreenMenuMnemonic")));
	if (!showSplashScreen) {
	    setSplashScreenMenuText();
	}
	helpMenu.add(splashScreenMenuItem);

	menuBar.add(helpMenu);

	// Must follow creation of all three items, since addListeners reads their fields.
	addListeners();
      
	return menuBar;
    }

    /**
       Get mnemonic as the first character of the string, or a space if empty.
     */
    private final char getMnemonic(String mnemonicString) {
	// A null or empty string gives a space mnemonic. Otherwise only the first character is used.
	char mnemonic = ' ';
	if ((mnemonicString != null) && (mnemonicString.length() > 0)) {
	    mnemonic = mnemonicString.charAt(0);
	}
	return mnemonic;
    }

    /**
       Handle About menu request.
     */
    private final void performAboutAction() {
	controlPanel.showAboutBox();
    }

    /**
       Handle splash screen option change.
     */
    private final void splashScreenChanged() {
	// Without general info the toggle does nothing, and neither the flag nor the menu text
	// changes.
	if (generalInfo != null) {
	    showSplashScreen = !showSplashScreen;
	    generalInfo.setShowSplashScreen(showSplashScreen);
	    setSplashScreenMenuText();
	}
    }

    /**
       Handle File->Exit request.
     */
    private final void performExitAction() {
	controlPanel.exitControlPanel();
    }

    /**
       Set splash screen menu text based on the splashscreen option state.
     */
    private final void setSplashScreenMenuText() {
	// The text offers the opposite of the current state. If an icon is missing, the previous icon
	// stays.
	if (showSplashScreen) {
	    splashScreenMenuItem.setText(Localize.strings().getString("NoSplashScreenMenu"));
	    ImageIcon icon = getMenuIcon("nosplash-menu.png");
	    if (icon != null) {
		splashScreenMenuItem.setIcon(icon);
	    }
	} else {
	    splashScreenMenuItem.setText(Localize.strings().getString("SplashScreenMenu"));
	    ImageIcon icon = getMenuIcon("splash-menu.png");
	    if (icon != null) {
		splashScreenMenuItem.setIcon(icon);
	    }
	}
    }

    /**
       Add listeners to all three menu items.
       Exit (File/Exit).
       Help/About.
       Help/Splash Screen. Toggles the splash screen.
     */
    private final void addListeners() {
	MenuBarActionListener actionListener = new MenuBarActionListener();

	exitMenuItem.addActionListener(actionListener);
	aboutMenuItem.addActionListener(actionListener);
	splashScreenMenuItem.addActionListener(actionListener);
    }

    /**
       Get menu item given item name and mnemonic.
       @param menuName Menu name.
       @param menuIconName Menu icon file name.
       @param menuMnemonic Menu mnemonic char.
     */
    private final JMenuItem getMenuItem(String menuName, String menuIconName, char menuMnemonic) {
	JMenuItem menuItem = null;

	ImageIcon icon = getMenuIcon(menuIconName);
	if (icon == null) {
	    menuItem = new JMenuItem(menuName);
	} else {
	    menuItem = new JMenuItem(menuName, icon);
	}
	menuItem.setMnemonic(menuMnemonic);

	return menuItem;
    }

    /**
       Get menu icon.
       @param menuIconName Menu icon file name.
     */
    private final ImageIcon getMenuIcon(String menuIconName) {
	ImageIcon menuIcon = null;
	// A null or empty name gives a null icon, and getMenuItem then builds the item without one.
	if ((menuIconName != null) && (menuIconName.length() > 0)) {
	    ButtonsIcons buttonsIcons = new ButtonsIcons();
	    menuIcon = buttonsIcons.getIcon(menuIconName);
	}
	return menuIcon;
    }

    /**
       Init all fields.
     */
    private final void init() {
	// Defaults to showing the splash screen. The constructor overrides this from general info when
	// it is present.
	showSplashScreen = true;
    }

    /**
       Init all fields.
       @param cp Control panel reference.
       @param info General options.
     */
    public MenuBar(ControlPanel cp, GeneralInfo info) {
	init();
	controlPanel = cp;
	generalInfo = info;
	if (generalInfo != null) {
	    showSplashScreen = generalInfo.showSplashScreen();
	}
    }


    /**
       Handles frame menu bar
     */
    private class MenuBarActionListener implements ActionListener {

	/**
	 * One listener serves all three items and dispatches on the event source. Any other source is
	 * ignored.
	 */
	public void actionPerformed(ActionEvent event) {
	    Object object = event.getSource();
			
	    // Exit menu item
	    if (object.equals(exitMenuItem)) {
		performExitAction();
				
		// About item
	    } else if (object.equals(aboutMenuItem)) {
		performAboutAction(); 
			  
		// Splash screen item
	    } else if (object.equals(splashScreenMenuItem)) {
		splashScreenChanged();
	    }
	}
    }

}
