/*
 * Builds the advanced section, which holds the options, encryption and folders tabs, and forwards
 * calls to them. createTab creates the three tab objects, lays them out through AdvancedFrame, and
 * wraps the result in a titled, beveled panel. Stop-button, validation-code and tab-activation
 * calls go to the options tab. Key-update flags go to the encryption tab. Every forwarding method
 * needs createTab to have run first, since the tab fields are null until then.
 */
package com.solmevia.envelopes.control;

import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Contains the options, encryption and folders tabs
 */
final class AdvancedTab implements ControlConstants {
    private static final Log log = new LogFile();
	
	private final JFrame parentJFrame;
    private OptionsTab optionsTab;
    private EncryptionTab encryptionTab;
    private FoldersTab foldersTab;
	
    public final JButton getStopButton() {
		
		return optionsTab.getStopButton();
	}
	
	public final void stopButtonEnabled(boolean enable) {

        optionsTab.stopButtonEnabled(enable);
	}

    /**
     * @param set Set true if the keys need to be recalculated.
     */
    public final void setKeysNeedUpdate(boolean set) {

        encryptionTab.setKeysNeedUpdate(set);
    }
    
    public final boolean getKeysNeedUpdate() {
        
        return encryptionTab.getKeysNeedUpdate();
    }

    public final void updateValidationCode() {
        
        optionsTab.updateValidationCode();
    }


	 public final JPanel createTab() {
		JPanel panel;
		
		panel = getPanel();
		log.println("created "+panel.getName()+" tab");
		return ControlUtil.getInstance().getBeveledPanel(ControlUtil.getInstance().addMargin(panel),
		                                                 SwingTitle.getAdvancedTab());
	}
	
	public final void setTabActive(boolean active) {

        optionsTab.setTabActive(active);
	}
	
	/**
	 * The tab objects are recreated on every call, so earlier instances are replaced.
	 * AdvancedFrame receives this class's log, which it keeps in its static log field.
	 */
	private final JPanel getPanel() {
		JPanel panel;
		GridBagControl gc;
		
		panel = new JPanel();
	    gc = new GridBagControl(panel);
	    
        AdvancedFrame advancedFrame;
        
        initTabUI();
        advancedFrame = new AdvancedFrame(log);
        {
            JPanel advPanel;
            
            advPanel = advancedFrame.getTabsPanel(optionsTab.createTab(),
                                                  encryptionTab.createTab(),
                                                  foldersTab.createTab());
            gc.addCentered(advPanel);
        }
        
		return UiLayoutUtilities.addTitledBorder(panel,
                                                 Localize.strings().getString("AdvancedBorderTitle"),
                                                 1);
	}
    
    private final void initTabUI() {
        
	    optionsTab = new OptionsTab();
	    encryptionTab = new EncryptionTab(parentJFrame);
	    foldersTab = new FoldersTab();
    }
    
	private final void initDefaults() {

        optionsTab = null;
	    encryptionTab = null;
	    foldersTab = null;
	}

	/**
	 * Create a AdvancedTab
	 */
	public AdvancedTab(JFrame jframe) {
		initDefaults();
		parentJFrame = jframe;
	}
}
