package com.solmevia.envelopes.control;

import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Contains the quick feedback and bug report tabs
 */
final class FeedbackTab implements ControlConstants {
    private static final Log log = new LogFile();

    private final JFrame parentJFrame;
    private QuickFeedbackTab quickFeedbackTab;
    private BugReportTab bugReportTab;

    public final JPanel createTab() {
        JPanel panel;

        panel = getPanel();
        log.println("created "+SwingTitle.getFeedbackTab()+" tab");
        return ControlUtil.getInstance().getBeveledPanel(ControlUtil.getInstance().addMargin(panel),
                                                         SwingTitle.getFeedbackTab());
    }

    public final void setTabActive(boolean active) {

        quickFeedbackTab.setTabActive(active);
        bugReportTab.setTabActive(active);
    }

    private final JPanel getPanel() {
        JPanel panel;
        GridBagControl gc;
        JTabbedPane feedbackTabPane;

        panel = new JPanel();
        gc = new GridBagControl(panel);

        initTabUI();
        feedbackTabPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
        feedbackTabPane.setName("FeedbackTab");
        feedbackTabPane.addTab(Localize.strings().getString("QuickFeedbackTab"),
                               ControlUtil.getInstance().getIcon("send-tiger.png"),
                               quickFeedbackTab.createTab(),
                               Localize.strings().getString("QuickFeedbackTabTip"));
        feedbackTabPane.addTab(Localize.strings().getString("BugReportTab"),
                               ControlUtil.getInstance().getIcon("start-report-tiger.png"),
                               bugReportTab.createTab(),
                               Localize.strings().getString("BugReportTabTip"));
        log.println("added the quick feedback and bug report panes");
        gc.addCentered(feedbackTabPane);

        return UiLayoutUtilities.addTitledBorder(panel,
                                                 Localize.strings().getString("FeedbackBorderTitle"),
                                                 1);
    }

    private final void initTabUI() {

        quickFeedbackTab = new QuickFeedbackTab(parentJFrame);
        bugReportTab = new BugReportTab(parentJFrame);
    }

    private final void initDefaults() {

        quickFeedbackTab = null;
        bugReportTab = null;
    }

    /**
     * Create a FeedbackTab
     */
    public FeedbackTab(JFrame jframe) {
        initDefaults();
        parentJFrame = jframe;
    }
}
