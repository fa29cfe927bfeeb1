/*
 * Assembles three beveled panels (options, encryption, folders) into a wrapped tabbed pane and
 * records each tab's index. The pane's minimum size comes from the widest panel's maximum size.
 * While tabs are added, it sums an estimated header width. That width is only logged. The index
 * getters return -1 until getTabsPanel has added the tabs. The log is static and shared by all
 * instances, and each constructor replaces it.
 */
package com.solmevia.envelopes.control;

import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.solmevia.io.Log;

import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Layout the tabs for a dialog box
 */
final class AdvancedFrame implements ControlConstants {
    private static Log log;
    
    private final ButtonsIcons buttonsIcons;
    
    private JTabbedPane advandedTabPane;
    private int optionsIndex;
    private int encryptionIndex;
    private int foldersIndex;
    private int tabWidth;
    
    
    /**
     * minWidth adds ten percent to the summed tab width. For example, a tabWidth of 300 gives 330.
     * Both minimum values are used only for logging.
     */
    public final JPanel getTabsPanel(JPanel optionsPanel,
                                     JPanel encryptionPanel,
                                     JPanel foldersPanel)
	{
		JPanel panel;
		GridBagControl gc;
        JPanel tabbedPanel;
		
		panel = new JPanel();
		gc = new GridBagControl(panel);
        
        tabbedPanel = getAdvTabPane(optionsPanel, encryptionPanel, foldersPanel);
		{
            int minHeight = 30;
            int minWidth = tabWidth + (tabWidth/10);
            
            log.println("tabbed panel's width: "+tabWidth);
            log.println("min width: "+minWidth+" min height: "+minHeight);
		}
		
		gc.endRow(GridBagControl.getListConstraints(), tabbedPanel);
		log.println("added main tab panel");
        
		return panel;
	}
    
    public final int getOptionsTabIndex() {
        
        return optionsIndex;
    }
    
    public final int getEncryptionTabIndex() {
        
        return encryptionIndex;
    }
    
    public final int getFoldersTabIndex() {
        
        return foldersIndex;
    }
	
	/**
	 * Each panel is wrapped in a beveled border before sizing and adding, so the tabs hold the
	 * wrapped panels. The pane sits inside a plain JPanel.
	 */
	private final JPanel getAdvTabPane(JPanel optionsPanel,
                                       JPanel encryptionPanel,
                                       JPanel foldersPanel)
	{
		JPanel panel;
		
		advandedTabPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
		advandedTabPane.setName("AdvancedTab");
		{
            JPanel options;
            JPanel encryption;
            JPanel folders;
            Dimension minSize;
            
            options = ControlUtil.getInstance().getBeveledPanel(optionsPanel, SwingTitle.getOptionsTab());
            encryption = ControlUtil.getInstance().getBeveledPanel(encryptionPanel, SwingTitle.getEncryptionTab());
            folders = ControlUtil.getInstance().getBeveledPanel(foldersPanel, SwingTitle.getFoldersTab());
            
            minSize = getMaxWidth(options, encryption, folders);
			advandedTabPane.setMinimumSize(minSize);
			
            addTabs(options, encryption, folders);
		}
        
		panel = new JPanel();
		panel.add(advandedTabPane);
		
		return panel;
	}
	
    /**
     * Tabs are added in a fixed order: options, encryption, folders. Each returned index is stored
     * for later lookup.
     */
    private final void addTabs(JPanel optionsPanel, JPanel encryptionPanel, JPanel foldersPanel) {
        String optionsTip;
        String encryptionTip;
        String foldersTip;
        
        optionsTip = Localize.strings().getString("OptionsTip");
        encryptionTip = Localize.strings().getString("EncryptionTip");
        foldersTip = Localize.strings().getString("FoldersTip");
        
        optionsIndex = addTab("options-tiger.png", optionsPanel, optionsTip);
        encryptionIndex = addTab("lock-tiger.png", encryptionPanel, encryptionTip);
        foldersIndex = addTab("dirs-tiger.png", foldersPanel, foldersTip);
    }
    
	/**
	 * Estimates a header as icon width plus title text width plus a 25-pixel margin; a 16-pixel
	 * icon and a 50-pixel title count as 91. If the measurement fails it is only logged, and the
	 * tab is still added. The index is looked up by title, so a repeated title returns the first
	 * matching tab.
	 */
	private final int addTab(String iconName,JPanel panel,String tip) {
		final int TabMargin = 25;
		String title;
		ImageIcon imageIcon;
		
		title = panel.getName();
		imageIcon = buttonsIcons.getIcon(iconName);

        try {
			FontMetrics fontMetrics = panel.getFontMetrics(advandedTabPane.getFont());
			int width = imageIcon.getIconWidth() + fontMetrics.stringWidth(title) + TabMargin;
			
			tabWidth += width;
			log.println("tab's width: "+width);
		}
		catch (Exception e) {
		    log.print(e);
		}
		advandedTabPane.addTab(title,imageIcon,panel,tip);
		
		log.println("added "+title+" pane");
		return advandedTabPane.indexOfTab(title);
	}
    
	/**
	 * Starts from the options panel's maximum size, raising its width to its height when it is
	 * taller. The other panels replace it only when strictly wider. For example, 100x200 becomes
	 * 200x200, and a 300x50 panel then wins with 300x50.
	 */
	private final Dimension getMaxWidth(JPanel optionsPanel, JPanel encryptionPanel, JPanel foldersPanel) {
        Dimension maxSize;
        
        maxSize = optionsPanel.getMaximumSize();
        if (maxSize.height > maxSize.width) {
            maxSize.width = maxSize.height;
        }
        maxSize = getMaxWidth(encryptionPanel, maxSize);
        maxSize = getMaxWidth(foldersPanel, maxSize);
        
        log.println("max width = "+maxSize.width);
        
		return maxSize;
	}
    
    /**
     * A wider panel's size is taken as-is, then its width is raised to its height if needed.
     * Otherwise the current size is returned unchanged.
     */
    private final Dimension getMaxWidth(JPanel panel, Dimension currentMaxSize) {
        Dimension maxSize;
        Dimension panelSize;
        
        maxSize = currentMaxSize;
        panelSize = panel.getMaximumSize();
        if (panelSize.width > currentMaxSize.width) {
            maxSize = panelSize;
            if (maxSize.height > maxSize.width) {
                maxSize.width = maxSize.height;
            }
        }
        
        return maxSize;
    }
	
    private static final void setLog(Log newLog) {
        
        log = newLog;
    }
    
	private final void initDefaults() {
		optionsIndex = -1;
		encryptionIndex = -1;
		foldersIndex = -1;
        tabWidth = 0;
	}

	/**
	 * Create a AdvancedFrame
	 */
	public AdvancedFrame(Log layoutLog) {
		initDefaults();

        setLog(layoutLog);
        buttonsIcons = new ButtonsIcons();
	}
}
