/*
 * Drives a mail server settings subdialog whose field values all live in the gui object: it fills
 * the server name list from two server collections, loads a chosen server's settings, suggests
 * standard ports when protocol or security changes, and checks name, host and port before they are
 * accepted. When a check fails, the title, message, notes and sometimes the field for an error are
 * kept here for the caller to read after isOk returns false. Subclasses supply labels, lists,
 * lookup, uniqueness and the log. init must run before the panel is shown, and getServerPanel
 * attaches the focus listeners that copy name and host into each other.
 */
package com.solmevia.envelopes.control;

import com.valbeza.util.Sort;
import com.solmevia.envelopes.io.AbstractMailServers;
import com.solmevia.envelopes.io.Constants;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.envelopes.io.ValidateOptions;
import com.solmevia.io.Log;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class AbstractServerSubdialog implements Constants, com.solmevia.net.Constants {

  /**
   * Never assigned in this class, so a subclass must set it before init or any other method that
   * delegates to it runs.
   */
  protected AbstractServerGui gui;
  protected String serverNamePrefix;
  protected String serverNameRequiredTitle;
  protected String serverNameQuestion;
  protected String serverNameNeeded;
  protected String portWarning1;
  protected String portWarning2;
  protected String newServerHint;

  /**
   * These four hold the error from the most recent failing check; isOk clears the first three only
   * when every check passes.
   */
  private String errorTitle;
  private String errorMessage;
  private List errorNotes;
  /**
   * Only the blank host and blank port checks set this, so after other failures it still points at
   * whatever field an earlier failure chose.
   */
  private JTextField errorField;

  /**
   * Number of fixed entries getList appends after the real names; initServerList treats the list
   * as holding a real server only when its size is larger than this.
   */
  private int minimumElements;

  /**
   * Defaults come first, then subclass labels, then lists, which may call initServerList and
   * preload a server into the gui.
   */
  public void init() {
    gui.initDefaults();
    initLabels();
    initLists();
  }

  public void initFields(String server, String email) {
    // getServer writes any known settings into the gui as a side effect before the flag is passed
    // on.
    boolean serverExists = getServer(server);
    gui.initFields(server, email, serverExists);
  }

  public String getName() {
    return gui.getName();
  }

  public JComboBox getNameComboBox() {
    return gui.getNameComboBox();
  }

  public void setEnabledFields(boolean enabled) {
    gui.setEnabledFields(enabled);
  }

  /**
   * The special no-server name passes with no checks. Otherwise the name is checked, a blank host
   * is filled from the name, host and port are checked, and only a server that does not yet exist
   * is also checked for a duplicate name and a live connection. The checks short-circuit, so the
   * first failure leaves its error.
   */
  public boolean isOk() {
    boolean ok = true;

    getLog().println("verifying all fields ok");
    String serverName = gui.getName();
    if (serverName.equals(EmailUtil.getInstance().getNoServerName())) {
      ok = true;
    } else {
      ok = serverNameOk(serverName);
      // Read again because serverNameOk blanks the gui name when it still holds the new-server
      // hint.
      serverName = gui.getName();
      if (ok && serverName.length() > 0) {
        String host = gui.getHost();
        if (host.length() <= 0) {
          gui.setHost(serverName);
          getLog().println("set host name to server name");
        }

        String port = gui.getPort();
        String hostName = gui.getHost();
        ok = serverHostOk(hostName) && serverPortOk(port);
        if (ok && !serverExists()) {
          ok = !serverNameIsDuplicate(serverName) && testOk(hostName, port);
        }
      }
    }

    // On failure the error fields are left as the failing check set them.
    if (ok) {
      errorTitle = "";
      errorMessage = "";
      errorNotes = new Vector();
    }
    getLog().println("server ok: " + ok);

    return ok;
  }

  public JTextField getFirstTextField() {
    return gui.getFirstTextField();
  }

  public String getErrorTitle() {
    return errorTitle;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public List getErrorNotes() {
    return errorNotes;
  }

  public JTextField getErrorField() {
    return errorField;
  }

  public JButton getNewButton() {
    return gui.getNewButton();
  }

  public JComboBox getProtocolComboBox() {
    return gui.getProtocolComboBox();
  }

  public JComboBox getSecurityComboBox() {
    return gui.getSecurityComboBox();
  }

  public JTextField getHostField() {
    return gui.getHostField();
  }

  public JTextField getPortField() {
    return gui.getPortField();
  }

  /**
   * A changed selection reloads that server's fields with an empty email and resets the advanced
   * fields; the return value tells the caller whether anything was reloaded.
   */
  public boolean nameChanged() {
    boolean changed = false;

    String oldServerName = gui.getOldName();
    String currName = gui.getName();
    if (currName.equals(oldServerName)) {
      getLog().println("selected the same server name: " + currName);
    } else {
      getLog().println("starting to change server info");
      String email = "";
      initFields(currName, email);
      gui.initAdvancedFields();
      changed = true;
      getLog().println("server name changed to " + currName);
    }

    return changed;
  }

  /**
   * Copies the combo box choices into the gui, then maps the protocol and security pair to a
   * standard port. For example IMAP with SSL gives 993. The port is replaced only when
   * isOkToUpdate allows it, so a custom 2525 is kept. Any other protocol leaves portOption null
   * and nothing changes.
   */
  public boolean portUpdated() {
    boolean changed = false;

    String port = gui.getPort();
    String portOption = null;
    String protocol = (String)gui.getProtocolComboBox().getSelectedItem();

    if (!protocol.equals(gui.getProtocol())) gui.setProtocol(protocol);
    String security = (String)gui.getSecurityComboBox().getSelectedItem();
    if (!security.equals(gui.getLinkSecurity())) gui.setLinkSecurity(security);

    if (protocol.equals("POP3")) {
      portOption = String.valueOf(110);
      if (security.equals("SSL")) portOption = String.valueOf(995);
    } else if (protocol.equals("IMAP")) {
      portOption = String.valueOf(143);
      if (security.equals("SSL")) portOption = String.valueOf(993);
    } else if (protocol.equals("SMTP")) {
      portOption = String.valueOf(25);
      if (security.equals("SSL")) portOption = String.valueOf(465);
    }

    getLog().println("protocol: " + protocol);
    getLog().println("security: " + security);
    getLog().println("port: " + port);
    getLog().println("standardPort: " + portOption);
    if (portOption != null) {
      if (isOkToUpdate(port)) {
        gui.setPort(portOption);
        changed = true;
        getLog().println("changed port from " + port + " to " + portOption);
      }
    }

    return changed;
  }

  /**
   * Any control other than the new-server button is ignored.
   */
  public void buttonClicked(Object control) {
    if (control == getNewButton()) {
      newButtonClicked();
    }
  }

  /**
   * Each call adds a fresh focus listener to the name box and host field.
   */
  public JPanel getServerPanel() {
    JPanel panel = gui.getServerPanel();
    createListeners();
    return panel;
  }

  /**
   * Is this an existing server?
   */
  public abstract boolean serverExists();

  /**
   * Verify server name is unique.
   */
  protected abstract boolean isServerNameUnique(String serverName);

  /**
   * Use the server name to find the server settings.
   */
  protected abstract boolean getServer(String serverName);

  protected abstract void updateServer();

  /**
   * Initialize the labels.
   */
  protected abstract void initLabels();

  /**
   * Initialize the list of servers.
   */
  protected abstract void initLists();

  protected abstract Log getLog();

  /**
   * The list comes back sorted with the no-server name and hint at the end, so its first entry is
   * the alphabetically first real name. For example active {b, a} and an empty client set give [a,
   * b, none, hint], size 4 > 2, and "a" is loaded. If no real name is known, the name is blanked
   * and defaults restored.
   */
  protected void initServerList(AbstractMailServers activeServers,
                                AbstractMailServers mailClientServers) {
    // Initialize the server name list and see if we find a known server name
    boolean serverKnown = false;
    List serverNameList = getList(activeServers, mailClientServers);
    if (serverNameList != null) {
      if (serverNameList.size() > minimumElements) {
        gui.setServerList(serverNameList);
        getLog().println(serverNameList.size() + " incoming mail server names");
        Iterator iterator = serverNameList.iterator();
        String mailServerName = (String)iterator.next();
        if (mailServerName != null && mailServerName.length() > 0) {
          serverKnown = getServer(mailServerName);
        }
      }
    }
    if (!serverKnown) {
      gui.setName("");
      gui.resetToDefaults();
    }
    gui.setServerList(serverNameList);
  }

  /**
   * Active servers win over mail client servers with the same name. mailClientServers may be null,
   * but activeServers is dereferenced without a check.
   */
  protected boolean getServer(String serverName, AbstractMailServers activeServers,
                              AbstractMailServers mailClientServers) {
    MailServer server = null;
    boolean serverKnown = false;
    if (activeServers.exists(serverName)) {
      server = activeServers.get(serverName);
      serverKnown = true;
      getLog().println("found settings in envelopes for: " + serverName);
    } else {
      if (mailClientServers != null && mailClientServers.exists(serverName)) {
        server = mailClientServers.get(serverName);
        serverKnown = true;
        getLog().println("found " + serverNamePrefix + " settings in mail client for: " + serverName);
      }
    }
    if (serverKnown) {
      String serverHost = server.getHost();
      String port = String.valueOf(server.getPort());
      String protocol = server.getProtocol();
      String linkSecurity = server.getLinkSecurity();
      gui.setName(serverName);
      gui.setHost(serverHost);
      gui.setProtocol(protocol);
      gui.setLinkSecurity(linkSecurity);
      gui.setPort(port);
      getLog().println(
        "  " + serverNamePrefix + " server: '" + serverName + '\'');
      getLog().println("        host name: " + serverHost);
      getLog().println("         protocol: " + protocol);
      getLog().println("             port: " + port);
      getLog().println("    link security: " + linkSecurity);
    }
    return serverKnown;
  }

  private final void newButtonClicked() {
    // Red text marks the hint as a placeholder rather than a real name.
    gui.setTextColor(Color.red);
    gui.resetToDefaults();
    gui.initDialogFields(newServerHint);
    gui.setCaretToEnd();
    getLog().println("prepared to add new server");
  }

  /**
   * Builds a fresh MailServer from the gui values and hands it to mailServers.set, whose result is
   * returned. When the no-server name is selected nothing is stored and true is returned.
   */
  protected boolean updateServerOptions(AbstractMailServers mailServers) {
    boolean ok = true;

    String mailServerName = getName();
    if (mailServerName.equals(EmailUtil.getInstance().getNoServerName())) {
      getLog().println("no server selected");
    } else {
      getLog().println("updating server's options");
      String serverName = gui.getName();
      String serverHost = gui.getHost();
      String port = gui.getPort();
      String protocol = gui.getProtocol();
      String linkSecurity = gui.getLinkSecurity();
      MailServer server = new MailServer();
      server.setName(serverName);
      server.setHost(serverHost);
      server.setPort(port);
      server.setProtocol(protocol);
      server.setLinkSecurity(linkSecurity);
      ok = mailServers.set(server);
      getLog().println("updating server: " + serverName);
      getLog().println("           host: " + serverHost);
      getLog().println("           port: " + port);
      getLog().println("       protocol: " + protocol);
      getLog().println("           link: " + linkSecurity);
      getLog().println("             ok: " + ok);
    }

    return ok;
  }

  private final boolean serverNameOk(String name) {
    boolean ok = true;
    String sName = name;

    getLog().println("verifying server name is ok: " + sName);

    // The hint counts as a blank name and is cleared from the gui in black text.
    if (sName.equals(newServerHint)) {
      sName = "";
      gui.setTextColor(Color.black);
      gui.setName(sName);
    }

    if (sName.length() <= 0) {
      // User has not entered a server name
      List notes = new Vector();
      notes.add(serverNameNeeded);
      // ok is the negation of ask's answer: a true answer rejects the blank name and returns focus
      // to the name box, while a false answer accepts it.
      ok = !ControlUtil.getInstance().ask(serverNameRequiredTitle, serverNameQuestion, notes);
      if (ok) {
        getLog().println("user accepted a blank server name");
      } else {
        gui.setFocus(gui.getNameComboBox());
      }
    } else {
      // An invalid name sets the error with 255 passed into the message text but leaves errorField
      // unchanged.
      ok = ValidateOptions.getInstance().isServerNameValid(sName);
      if (!ok) {
        String max = String.valueOf(255);
        errorTitle = Localize.strings().getString("ServerNameInvalidTitle");
        errorMessage = Localize.strings().getString("ServerNameInvalid", max);
        errorNotes = new Vector();
      }
    }

    return ok;
  }

  private final boolean serverHostOk(String host) {
    boolean ok = true;

    // A blank or null host is an error with two notes and points errorField at the host field.
    if (host == null || host.length() <= 0) {
      ok = false;
      errorTitle = Localize.strings().getString("ServerHostRequiredTitle");
      errorMessage = Localize.strings().getString("ServerHostRequiredHeader");
      errorNotes = new Vector();
      errorNotes.add(Localize.strings().getString("ServerHostRequiredNotes1"));
      errorNotes.add(Localize.strings().getString("ServerHostRequiredNotes2"));
      errorField = gui.getHostField();
      getLog().println("host name blank");
    } else {
      ok = ValidateOptions.getInstance().isHostValid(host);
      if (!ok) {
        String max = String.valueOf(255);
        errorTitle = Localize.strings().getString("HostInvalidTitle");
        errorMessage = Localize.strings().getString("HostInvalid", max);
        errorNotes = new Vector();
      }
    }

    return ok;
  }

  private final boolean serverPortOk(String port) {
    boolean ok = true;

    // A blank or null port uses the subclass warning strings and points errorField at the port
    // field.
    if (port == null || port.length() <= 0) {
      ok = false;
      errorTitle = Localize.strings().getString("PortNumberRequiredTitle");
      errorMessage = portWarning1;
      errorNotes = new Vector();
      errorNotes.add(portWarning2);
      errorField = gui.getPortField();
      getLog().println("port number blank");
    } else {
      ok = ValidateOptions.getInstance().isPortValid(port);
      if (!ok) {
        errorTitle = Localize.strings().getString("PortInvalidTitle");
        errorMessage = Localize.strings().getString("PortInvalid");
        errorNotes = new Vector();
      }
    }

    return ok;
  }

  /**
   * Returns true for a duplicate, so callers negate it.
   */
  private final boolean serverNameIsDuplicate(String serverName) {
    boolean dup = false;

    if (!isServerNameUnique(serverName)) {
      dup = true;
      errorTitle = Localize.strings().getString("DuplicateServerNameTitle");
      errorMessage = Localize.strings().getString("DuplicateServerName");
      errorNotes = new Vector();
      getLog().println("duplicate server name");
    }

    return dup;
  }

  /**
   * When no socket can be opened, the user decides whether to keep the settings anyway; a
   * reachable server needs no question.
   */
  private final boolean testOk(String host, String port) {
    boolean ok = true;

    int iPort = Integer.valueOf(gui.getPort()).intValue();
    if (!TestServers.openSocket(host, iPort)) {
      ok = acceptServer(host, port);
      if (!ok) {
        getLog().println("failed to connect to " + host);
        getLog().println("user opted not to accept settings");
      }
    }

    return ok;
  }

  private final boolean acceptServer(String host, String port) {
    boolean ok = false;

    // Host and port fill the placeholders of the AddServer question.
    String[] variables = new String[] { host, port };
    String question = Localize.strings().getString("AddServer", variables);
    String title = Localize.strings().getString("NoServerConnectedTitle");
    List notes = new Vector();
    notes.add(Localize.strings().getString("ServerWarning"));
    ok = ControlUtil.getInstance().ask(title, question, notes);

    return ok;
  }

  private final void createListeners() {
    // One listener instance serves both controls and tells them apart by event source.
    ServerFocus focusListener = new ServerFocus();
    gui.getNameComboBox().addFocusListener(focusListener);
    gui.getHostField().addFocusListener(focusListener);
  }

  /**
   * Active names come first, then client names, with no duplicate removal. After sorting, the
   * no-server name and hint are appended so they stay last, and minimumElements is set to 2 to
   * match those two entries.
   */
  private final List getList(AbstractMailServers activeServers,
                             AbstractMailServers mailClientServers) {
    List serverList = new Vector();
    if (activeServers != null) {
      serverList = appendServerList(serverList, activeServers);
    }
    if (mailClientServers != null) {
      serverList = appendServerList(serverList, mailClientServers);
    }
    // Sort the combined list
    if (serverList != null && !serverList.isEmpty()) {
      Sort.list(serverList);
    }

    if (serverList != null) {
      minimumElements = 2;
      serverList.add(EmailUtil.getInstance().getNoServerName());
      serverList.add(newServerHint);
    }

    return serverList;
  }

  /**
   * Adds to the list it is given and returns that same list, skipping null or empty names.
   */
  private final List appendServerList(List oldServerList, AbstractMailServers mailServers) {
    List allServerNameList = oldServerList;
    List serverList = null;

    if (mailServers != null) serverList = mailServers.getServerNames();
    if (serverList != null && !serverList.isEmpty()) {
      Iterator iterator = serverList.iterator();
      while (iterator.hasNext()) {
        String name = (String)iterator.next();
        if (name != null && name.length() > 0) {
          allServerNameList.add(name);
        }
      }
    }

    return allServerNameList;
  }

  /**
   * Is the port blank or one of the standard ports, so that it may be
   * replaced by the standard port of the selected protocol?
   */
  private final boolean isOkToUpdate(String port) {
    boolean ok = false;

    if (port != null && port.length() > 0) {
      // Besides -1, the accepted values are exactly the six standard ports that portUpdated can
      // set, so switching protocols keeps replacing the port until the user types another number.
      int portInt = Integer.valueOf(port).intValue();
      if (portInt == -1 ||
          portInt == 110 ||
          portInt == 995 ||
          portInt == 143 ||
          portInt == 993 ||
          portInt == 25 ||
          portInt == 465) {
        ok = true;
      }
    } else {
      ok = true;
    }

    return ok;
  }

  /**
   * Restores every field to empty or zero; the constructor runs it before loading the hint.
   */
  private final void clearFields() {
    serverNamePrefix = "";
    serverNameRequiredTitle = "";
    serverNameQuestion = "";
    serverNameNeeded = "";
    portWarning1 = "";
    portWarning2 = "";
    newServerHint = "";
    errorTitle = "";
    errorMessage = "";
    errorNotes = null;
    errorField = null;
    minimumElements = 0;
  }

  public AbstractServerSubdialog() {
    clearFields();
    // Loaded after clearFields so the reset does not wipe it.
    newServerHint = Localize.strings().getString("NewServerHint");
  }

  /**
   * Mirrors name and host: leaving either field copies its text into the other when that one is
   * empty or still the hint.
   */
  private class ServerFocus extends FocusAdapter {

    public void focusLost(FocusEvent e) {
      Object control = e.getSource();
      if (control == gui.getNameComboBox()) {
        serverNameLostFocus();
      } else if (control == gui.getHostField()) {
        hostNameLostFocus();
      }
    }

    /**
     * Synchronized on this listener object, the same lock as hostNameLostFocus.
     */
    private synchronized final void serverNameLostFocus() {
      String hostName = gui.getHost();
      if (hostName.length() <= 0) {
        // Set host name to server name, unless it is the new server hint
        String name = gui.getName();
        // The hint is skipped so a placeholder never becomes a host name.
        if (name.length() > 0 && !name.equals(newServerHint)) {
          gui.setHost(name);
        }
      }
    }

    private synchronized final void hostNameLostFocus() {
      String serverName = gui.getName();
      String hostName = gui.getHost();
      // An empty name or the hint is replaced by the host, and black text ends the placeholder
      // look.
      if (hostName.length() > 0 && (serverName.length() <= 0 || serverName.equals(newServerHint))) {
        // Set server name to host name, and change text color to black
        gui.setTextColor(Color.black);
        gui.setName(gui.getHost());
      }
    }

    private ServerFocus() {
      super();
    }
  }
}
