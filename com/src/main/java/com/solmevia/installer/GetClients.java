/*
 * A wizard panel that lets the user choose which of the detected email clients should be active.
 * The constructor builds a fixed layout holding MaxBoxes placeholder check boxes. setActive(true)
 * runs run() on a new thread. On its first pass, run() fills those boxes with client names and
 * saves the auto-config data, then enables the buttons. isOk() copies each box's selected state
 * back into the shared EmailClients. A silent install skips all user interaction. The back button
 * is enabled only when the AutoConfigReady or Preconfigured property is true.
 */
package com.solmevia.installer;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.JWordWrapLabel;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;
import com.valbeza.util.Sort;
import com.solmevia.envelopes.control.ControlUtil;
import com.solmevia.envelopes.io.EmailClient;
import com.solmevia.envelopes.io.EmailClients;
import com.solmevia.io.LogFile;

import java.awt.BorderLayout;
import java.awt.FontMetrics;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class GetClients
    extends WizardPanel
    implements Runnable, TigerPanelNames, TigerInstallerAttributes, InstallPropertyNames
{
    private static final int MaxBoxes = 5; // maximum number of clients to show

    /**
     * One LogFile shared by every instance of this panel.
     */
    private static LogFile log = new LogFile();
    /**
     * The three button flags are what the isXxxButtonEnabled getters report; setButtonsEnabled and
     * setInitialBackButtonState keep them in step with the real buttons.
     */
    private boolean cancelEnabled;
    private boolean nextEnabled;
    private boolean backEnabled;

    /**
     * Set by refinePanel so that the boxes are filled only once; a second fill would index boxes
     * that were already removed from mailClientBoxes.
     */
    private boolean inited;
    /**
     * These two copy the AutoConfigReady and Preconfigured properties, which decide whether the
     * back button can ever be enabled.
     */
    private boolean autoConfigReady;
    private boolean preconfigured;

    // Email client check boxes
    private List mailClientBoxes;

    /**
     * Only activation does anything, and each activation starts a fresh thread running run().
     */
    public final void setActive(boolean active)
    {
        if (active)
        {
            new Thread(this).start();
        }
    }

    public final void run()
    {
        // Reading the back-button properties comes first, because setButtonsEnabled below depends
        // on the fields this sets.
        setInitialBackButtonState();

        boolean silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);
        if (silentInstall)
        {
            log.println("silent install; moving to next panel");
            showNextPanel();
        }
        else
        {
            // The first activation turns the placeholders into real client boxes; later
            // activations only re-enable the buttons.
            if (!inited)
            {
                refinePanel();
                // Merges the clients' accounts into the options (once per process, inside
                // InstallerUtils) after the boxes are filled.
                InstallerUtils.getInstance().saveAutoConfigData();
            }
            setButtonsEnabled(true);
        }
    }

    public final boolean isOk()
    {
        boolean ok = false;

        // Buttons stay disabled from here on; nothing in this method enables them again.
        setButtonsEnabled(false);

        boolean silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);
        if (silentInstall)
        {
            ok = true;
        }
        else
        {
            // Returns false when the list is empty, otherwise true. Only boxes whose name matches
            // a known client change any state.
            if (!mailClientBoxes.isEmpty())
            {
                EmailClients emailClients = InstallerOptions.get().getEmailClients();

                for (Iterator iterator=mailClientBoxes.iterator(); iterator.hasNext(); )
                {
                    JCheckBox box = (JCheckBox)iterator.next();
                    String  name = box.getName();
                    boolean active = box.isSelected();

                    // A box name comes from setName in addMailClientBoxes; a box whose name is not
                    // a known client is skipped.
                    if (emailClients != null && emailClients.exists(name))
                    {
                        EmailClient emailClient = emailClients.get(name);

                        emailClient.setActive(active);
                        // Writes the changed client back into the collection.
                        emailClients.set(emailClient);
                        log.println(name+" active: "+active);
                    }
                }

                ok = true;
            }
        }

        return ok;
    }

    public final boolean isCancelButtonEnabled()
    {
        return cancelEnabled;
    }

    public final boolean isPreviousButtonEnabled()
    {
        return backEnabled;
    }

    public final boolean isNextButtonEnabled()
    {
        return nextEnabled;
    }

    public final String getName()
    {
        return "GetClients";
    }

    // --------------------------------------------------------------

    public final void setButtonsEnabled(boolean enable)
    {
        // Cancel and next simply follow enable. Back follows it only when there is an earlier
        // screen (autoConfigReady or preconfigured); otherwise back is always off.
        cancelEnabled = enable;
        getCancelButton().setEnabled(cancelEnabled);

        nextEnabled = enable;
        getNextButton().setEnabled(nextEnabled);

        if (enable)
        {
            if (autoConfigReady || preconfigured)
            {
                backEnabled = enable;
            }
            else
            {
                // there's no screen to go back to
                backEnabled = false;
            }
        }
        else
        {
            backEnabled = false;
        }
        getPreviousButton().setEnabled(backEnabled);

        log.println("buttons enabled: "+enable);
    }

    private final boolean init()
    {
        // Only layout is built here; the client names are filled in later by refinePanel, on the
        // background thread.
        boolean ok = true;

        // do all the initialization that doesn't depend on doing anything in the background
        add(getPanel());

        return ok;
    }

    private final JPanel getPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        GridBagControl gc = new GridBagControl(panel);

        gc.endRow();
        gc.addCentered(getClientsPanel());

        return panel;
    }

    /**
     * The layout stacks two bold title lines, the check boxes and the tips text, with vertical
     * spacing between them.
     */
    private final JPanel getClientsPanel()
    {
        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl(panel);
        JLabel lab;

        lab = new JLabel(Localize.strings().getString("ConfigureClientTitle1"));
        lab.setFont(ControlUtil.getInstance().getBoldFont(lab.getFont()));
        gc.endRow(GridBagControl.getTextConstraints(), lab);
        lab = new JLabel(Localize.strings().getString("ConfigureClientTitle2"));
        lab.setFont(ControlUtil.getInstance().getBoldFont(lab.getFont()));
        gc.endRow(GridBagControl.getTextConstraints(), lab);
        gc.addVerticalSpace();

        gc.addCentered(getDummyBoxes());

        gc.addVerticalSpace();

        gc.addCentered(getTips());

        return panel;
    }

    private final JPanel getDummyBoxes()
    {
        JPanel panel = new JPanel();
        GridBagControl gc = new GridBagControl(panel);
        JCheckBox box;

        // The list is created here, so mailClientBoxes is non-null once the constructor finishes.
        // It holds exactly MaxBoxes boxes until addMailClientBoxes trims it.
        mailClientBoxes = new Vector();
        for (int i=0; i<MaxBoxes; ++i)
        {
            // we'll use names on real boxes, so make these ones long to roughly
            // approximate how many characters a real name could be
            box = new JCheckBox("                    ");
            mailClientBoxes.add(box);
            gc.endRow(GridBagControl.getTextConstraints(), box);
        }

        return panel;
    }

    private final JScrollPane getTips()
    {
        String tips = Localize.strings().getString("ConfigureClientTips");
        JWordWrapLabel areaLabel = new JWordWrapLabel();
        // The tips area is as wide as the first title plus a margin (see getColumns).
        int columns = getColumns();

        areaLabel.setColumns(columns);
        areaLabel.setText(tips);

        return areaLabel.getScrollPane();
    }

    private final void refinePanel()
    {
        // fill in the check boxes with the mail clients
        addMailClientBoxes();

        inited = true;
    }

    /**
     * Returns false, and leaves the placeholders untouched, when there is no EmailClients or the
     * client list is null or empty.
     */
    private final boolean addMailClientBoxes()
    {
        boolean ok = true;

        EmailClients emailClients = InstallerOptions.get().getEmailClients();

        if (emailClients == null)
        {
            ok = false;
            log.println("no email clients");
        }
        else
        {
            List activeNames = emailClients.getActiveClients();
            List names = emailClients.getClientList();

            if (names == null || names.size() <= 0)
            {
                ok = false;
                log.println("no email clients");
            }
            else
            {
                ok = addMailClientBoxes(names, activeNames);
            }
        }

        return ok;
    }

    /**
     * Example: with 3 clients, boxes 0 to 2 get names, countActive is 3, and boxes 3 and 4 are
     * hidden and then dropped from the list. With 7 clients, only the first 5 after ordering get
     * boxes and the overflow is logged.
     */
    private final boolean addMailClientBoxes(List clientList, List activeClients)
    {
        boolean ok = true;

        // Orders the list in place through Sort.list, so the box order follows that ordering.
        Sort.list(clientList);

        // add a check box for each mail client
        int countEnabled = 0;
        Iterator iterator = clientList.iterator();
        // Stops at the end of the list or at MaxBoxes; countEnabled ends as the number of boxes
        // filled.
        for ( ; iterator.hasNext() && countEnabled<MaxBoxes; ++countEnabled)
        {
            String name = (String)iterator.next();
            JCheckBox box = (JCheckBox)mailClientBoxes.get(countEnabled);

            box.setName(name); // so we can tell what client one box represents when the panel is done
            box.setToolTipText(Localize.strings().getString("ConfigureMailClientTips", name));
            box.setText(name);
            log.println("added "+name+" check box");

            // see if it's active
            if (activeClients != null && activeClients.contains(name))
            {
                box.setSelected(true);
                log.println("  it's active");
            }
        }

        // Any clients left over get no box, so isOk never changes their active state.
        if (iterator.hasNext())
            log.println("Error: more clients that there's no room to show");

        // make the rest of the check boxes invisible
        // since they can't be null (and removed from the panel), but they're unused
        int countActive = countEnabled;
        // Hidden rather than removed from the panel, so the layout stays as built.
        for ( ; countEnabled<MaxBoxes; ++countEnabled)
        {
            JCheckBox box = (JCheckBox)mailClientBoxes.get(countEnabled);
            box.setVisible(false);
            log.println("made check box "+countEnabled+" invisible");
        }

        // remove the unused check boxes from our list of them
        for (int i=MaxBoxes-1; i>=countActive; --i)
        {
            // The loop counts down from MaxBoxes-1, so removing an index never shifts the ones
            // still to be removed.
            mailClientBoxes.remove(i);
            log.println("removed "+i+" check box from list");
        }

        return ok;
    }

    /**
     * Caches both properties in fields, because setButtonsEnabled checks them again later.
     */
    private final void setInitialBackButtonState()
    {
        autoConfigReady = getPropertyList().getBooleanProperty("AutoConfigReady", false);
        preconfigured = getPropertyList().getBooleanProperty("Preconfigured", false);

        boolean backEnabled = false;
        if (autoConfigReady || preconfigured)
        {
            backEnabled = true;
        }
        this.backEnabled = backEnabled;
        getPreviousButton().setEnabled(this.backEnabled);
    }

    /**
     * Estimates a column count from the width of the first title, in units of the width of 'm'.
     * Example: a title 300 px wide with 'm' 10 px wide gives charCount 30, so columns = (int)(30 *
     * 1.20) = 36.
     */
    private final int getColumns()
    {
        int columns;
        JPanel panel = new JPanel();
        JTextArea ta = new JTextArea();
        FontMetrics fontMetrics = panel.getFontMetrics(ta.getFont());

        String tips = Localize.strings().getString("ConfigureClientTitle1");
        int widestCharacter = fontMetrics.charWidth('m');
        int stringWidth = fontMetrics.stringWidth(tips);
        // Integer division rounds down; dividing by the widest common glyph keeps the count on the
        // low side before the 20% margin is added.
        int charCount = stringWidth / widestCharacter;

        columns = (int)(charCount * 1.20);

        log.println("label width: "+stringWidth);
        log.println("columns: "+columns);

        return columns;
    }

    private final void initFields()
    {
        cancelEnabled = false;
        nextEnabled = false;
        backEnabled = false;

        inited = false;
        autoConfigReady = false;
        preconfigured = false;

        mailClientBoxes = null;
    }

    /**
     * initFields must run before init, because init (through getDummyBoxes) creates
     * mailClientBoxes; the reverse order would set it back to null.
     */
    public GetClients(PropertyList propertyList, Log errorLogFile)
    {
        super(propertyList, errorLogFile);
        initFields();
        init();
    }
}
