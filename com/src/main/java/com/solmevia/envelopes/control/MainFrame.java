package com.solmevia.envelopes.control;

import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.solmevia.io.Log;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 *
 * MainFrame provides common behavior for creating main frame panel.
 */
final class MainFrame implements ControlConstants {

  private final static int Margin = 10;

  private static Log log;

  private JPanel mainPanel;

  private JTabbedPane mainTabPane;

  private ButtonsIcons buttonsIcons;

  /**
     frame window width used for tabs panes
  */
  private int tabWidth;

  /**
    Fills the frame with the main panel.
    @param frame Frame to fill.
    @param tabs List of tabs to add to main gui.
  */
   
  public final void createFrame(JFrame frame, List tabs) {
    // The frame gets a fresh BorderLayout, and the main panel is wrapped in its own grid bag panel
    // before being added to the center.
    frame.getContentPane().setLayout(new BorderLayout());
    JPanel framedPanel = new JPanel();
    GridBagControl gc = new GridBagControl(framedPanel);
    gc.add(createMainPanel(tabs));
    frame.getContentPane().add(framedPanel);
  } 

  /**
    Gets main panel holding the tabbed pane.
   */
  public final JPanel getMainPanel() {
    return mainPanel;
  }
  
  /**
   * Get tabbed pane tabs are attached to.
   */
  public final JTabbedPane getMainTabPane() {
    return mainTabPane;
  }

  private final JPanel createMainPanel(List tabs) {
    mainPanel = new JPanel();
    GridBagControl gc = new GridBagControl(mainPanel);
    
    // Must run before tabWidth is read below, because building the tabs is what adds each tab
    // header's width to tabWidth.
    JPanel tabbedPanel = createMainTabPane(tabs);
    int minHeight = 30;
    // Adds ten percent slack to the summed tab widths, e.g. 500 becomes 550, using integer
    // division.
    int minWidth = tabWidth + tabWidth / 10;
    log.println(new StringBuffer("tab width: ").append(tabWidth).toString());
    log.println(new StringBuffer("min width: ").append(minWidth).append(" min height: ").append(minHeight).toString());

    // The vertical and horizontal struts put a floor on the panel's height (30) and width
    // (minWidth), so the row of tab headers has room.
    gc.add(Box.createVerticalStrut(minHeight));
    gc.endRow(GridBagControl.getListConstraints(), tabbedPanel);
    gc.endRow(Box.createHorizontalStrut(minWidth));
    
    log.println("added main tab panel");
    return mainPanel;
  }

  /**
    Creates tabbed pane holding the given tabs, wrapped in a margin panel.
    @param tabs List of tabs added to main tab pane.
    @return Panel holding the tabbed pane.
  */
  private final JPanel createMainTabPane(List tabs) {
    // Computed from the panels before any are added, so it is used as the tab pane's minimum size.
    Dimension minSize = getMaxWidth(tabs);

    mainTabPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
    mainTabPane.setName("MainTab");
    mainTabPane.setMinimumSize(minSize);
    addTabs(tabs);
    JPanel tabbedPanel = ControlUtil.getInstance().addMargin(mainTabPane, Margin);
    log.println("added margin to pane");
    
    return tabbedPanel;
  }
  
  /**
   * Adds panels as tabs to main tabbed pane.
   * @param tabs list of tabs.
   */
  private final void addTabs(List tabs) {
    // A null or empty list leaves the pane with no tabs and tabWidth unchanged.
    if ((tabs == null) || tabs.isEmpty()) {
      return;
    }

    String name;
    String iconName;
    String tip;
    Iterator iterator = tabs.iterator();
    while (iterator.hasNext()) {
      JPanel panel = (JPanel)iterator.next();
      name = panel.getName();
      iconName = null;
      tip = null;
      // Every panel must have a non-null name. A name matching none of the known tabs passes a
      // null icon name and a null tip to addTab.
      if (name.equals(SwingTitle.getStatusTab())) {
        iconName = "status-tiger.png";
        tip = Localize.strings().getString("StatusTip");

      } else if (name.equals(SwingTitle.getKeysTab())) {
        iconName = "keys-tiger.png";
        tip = Localize.strings().getString("KeyringTip");

      } else if (name.equals(SwingTitle.getAccountsTab())) {
        iconName = "envelope-tiger.png";
        tip = Localize.strings().getString("EmailAccountsTip");

      } else if (name.equals(SwingTitle.getAdvancedTab())) {
        iconName = "advanced-tiger.png";
        tip = Localize.strings().getString("AdvancedTip");

      } else if (name.equals(SwingTitle.getTestTab())) {
        iconName = "test-tiger.png";
        tip = Localize.strings().getString("TestTip");

      } else if(name.equals(SwingTitle.getFeedbackTab())) {
        iconName = "feedback-tiger.png";
        tip = Localize.strings().getString("FeedbackTip");
      }
      
      addTab(iconName, panel, tip);
    }
  }

  /**
    Adds a panel as a new tab and adds its width to the total tab width.
    @param iconName Icon should be placed by text
    @param panel Panel displayed on this tab.
    @param tip Optional tooltip
    @return Index of tab.
  */
  private final int addTab(String iconName, JPanel panel, String tip) {
    final int TabMargin = 25;

    // The panel name is the tab title and the key used by indexOfTab. With duplicate titles,
    // indexOfTab returns the first match.
    String title = panel.getName();
    ImageIcon imageIcon = buttonsIcons.getIcon(iconName);
    FontMetrics fontMetrics = panel.getFontMetrics(mainTabPane.getFont());
    // Header width is icon width plus title text width plus 25, e.g. 16 + 60 + 25 = 101.
    int width =  imageIcon.getIconWidth() + fontMetrics.stringWidth(title) + TabMargin;
    // Only init zeroes tabWidth, so each added tab keeps adding to it.
    tabWidth += width;
    log.println(new StringBuffer("tab's width: ").append(width).toString());

    mainTabPane.addTab(title, imageIcon, panel, tip);
    log.println(new StringBuffer("added ").append(title).append(" pane").toString());
    return mainTabPane.indexOfTab(title);
  }

  /**
   * Gets a maximum panel dimension in all tab panes.
   * @param allPanes List of all tab panes.
   * @return Maximum dimension (height and width) for all tabs.
   */
  private final Dimension getMaxWidth(List allPanes) {
    // For a null or empty list, the result is 0 by 0.
    Dimension maxSize = new Dimension();
    if ((allPanes != null) && !allPanes.isEmpty()) {
      Iterator iterator = allPanes.iterator();
      while (iterator.hasNext()) {
        JPanel p = (JPanel)iterator.next();
        maxSize = getMaxWidth(p, maxSize);
      }
    }
    
    log.println(new StringBuffer("max width = ").append(maxSize.width).toString());
    log.println(new StringBuffer("max height = ").append(maxSize.height).toString());
    return maxSize;
  }

  /**
   * Gets max panel size.
   * @param panel Panel default size is checked against max.
   * @param currentMaxSize Current maximum length.
   * @return Max panel size.
   */
  private final Dimension getMaxWidth(JPanel panel, Dimension currentMaxSize) {
    Dimension maxSize = currentMaxSize;

    Dimension panelSize = panel.getMaximumSize();
    // Only widths are compared. A narrower but taller panel never raises the height.
    if (panelSize.width > currentMaxSize.width) {
      maxSize = panelSize;
      // The adopted size is squared up to its height when taller, e.g. 400x500 becomes 500x500.
      if (maxSize.height > maxSize.width) {
	maxSize.width = maxSize.height;
      }
    }

    return maxSize;
  }

  /**
   * Sets the log file.
   */
  private static final void setLog(Log newLog) {
    // The log is static, so the most recently constructed MainFrame sets it for all instances.
    log = newLog;
  }
  
  /**
   * Inits class fields.
   */
  private final void init() {
    buttonsIcons = null;
    tabWidth = 0;
  }
  
  /**
   * Creates MainFrame class.
   * @param layoutLog Log to use.
   */
  public MainFrame(Log layoutLog) {
    init();
    setLog(layoutLog);
    // This overwrites the null that init assigned.
    buttonsIcons = new ButtonsIcons();
  }

}
