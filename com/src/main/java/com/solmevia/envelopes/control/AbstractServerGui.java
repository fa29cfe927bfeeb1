package com.solmevia.envelopes.control;

import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.solmevia.io.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

public abstract class AbstractServerGui
  extends JPanel
{
  private static final String BlankString = " ";
  
  protected List serverNameList;
  protected List serverProtocolsList;
  protected List linkSecurityList;
  protected String defaultPort;
  protected String defaultProtocol;
  protected String defaultLinkSecurity;
  protected String serverNamePrefix;
  protected String serverNameLabelString;
  protected String newFirstServerTip;
  protected String newNextServerTip;
  
  private final String newServerHint;
  
  /**
   * Flag to control whether we show the advanced
   * server information.
   */
  private boolean showAdvancedInfo;

  /**
   * The panel that contains all the server fields.
   */
  private JPanel serverPanel;

  /**
   * The server field values displayed in the GUI.
   * They should only be used to store values, never for
   * display or saving the current values because
   * they won't be accurate. Initialize them in the init
   * methods and use the GetTextField class as needed.
   * We need them because the panels may need to be
   * refreshed internally and the data has to be
   * remembered.
   */
  private String serverName;
  private String serverHost;
  private String serverPort;
  private String serverProtocol;
  private String serverLinkSecurity;
  
  /**
   * The user's domain;
   */
  private String domain;

  private JLabel serverSelectLabel;
  private JLabel serverHostLabel;
  private JLabel serverPortLabel;
  private JLabel linkSecurityLabel;
  private JButton newServerButton;
  private JTextField serverHostField;
  private JTextField serverPortField;
  private JComboBox serverNameCombo;
  private JComboBox serverProtocolsCombo;
  private JComboBox linkSecurityCombo;

  public JPanel getServerPanel()
  {
    instantiateFields();
    layoutServerPanel();
    
    getLog().println( "got " + serverNamePrefix + " server panel" );
    return
      UiLayoutUtilities.addTitledBorder(
        serverPanel,
        serverNameLabelString,
        TitledBorder.LEFT );
  }
  
  public void initFields(
    String name,
    String newDomain,
    boolean newServerExists )
  {
    String newServerName = name;
    domain = newDomain;
    
    setTextColor( Color.black );
    
    if ( newServerName.equals(
      EmailUtil.getInstance().getNoServerName() ) )
    {
      // Use any default values and display them
      resetToDefaults();
      getLog().println( "no server selected; defaults used" );
    }
    else if ( newServerName.equals( newServerHint ) )
    {
      setTextColor( Color.red );
      resetToDefaults();
      getLog().println( "new server selected; defaults used" );
    }
    else if ( !newServerExists
        && !( newServerName.equals( serverName ) ) )
    {
      // We're displaying the domain's email server
      newServerName = domain;
      
      /**
       * Initialize the server values to defaults
       * because we're going to use the user's domain
       * name instead.
       */
      resetToDefaults( domain );
      getLog().println( "unable to find " + newServerName );
      getLog().println( "set server to " + domain );
    }
    
    // Save provided values into our attribute fields
    serverName = newServerName;
    
    initDialogFields( serverName );
  }
  
  /**
   * Initiate values for the advanced server panel
   * based on the existing server name.
   */
  public void initAdvancedFields()
  {
    // Only fill in missing values if advanced panel exists.
    if ( showAdvancedInfo )
    {
      String hostName = getHostName();
      String protocol = GetTextField.getText( serverProtocolsCombo );
      String port = GetTextField.getText( serverPortField );
      String linkSecurity = GetTextField.getText( linkSecurityCombo );
      
      if ( port.length() <= 0 )
      {
        port = defaultPort;
      }
      
      getLog().println( "       host name: " + hostName );
      getLog().println( "        protocol: " + protocol );
      getLog().println( "            port: " + port );
      getLog().println( "   link security: " + linkSecurity );
      
      serverHostField.setText( hostName );
      serverProtocolsCombo.setSelectedItem( protocol );
      serverPortField.setText( port );
      linkSecurityCombo.setSelectedItem( linkSecurity );
    }
  }
  
  public void setEnabledFields( boolean enabled )
  {
    serverHostField.setEnabled( enabled );
    serverPortField.setEnabled( enabled );
    newServerButton.setEnabled( enabled );
    serverProtocolsCombo.setEnabled( enabled );
    linkSecurityCombo.setEnabled( enabled );
    serverNameCombo.setEnabled( enabled );
    getLog().println( "enabled server fields: " + enabled );
  }
  
  /**
   * Get the first server text field; used in initialization
   * @return the first server text field
   */
  public JTextField getFirstTextField()
  {
    JTextField textField = null;
    if ( serverNameCombo != null )
    {
      ComboBoxEditor editor = serverNameCombo.getEditor();
      textField = (JTextField) editor.getEditorComponent();
    }
    return textField;
  }
  
  /**
   * Get the name combo box from this dialog.
   * @return the name combo box
   */
  public JComboBox getNameComboBox()
  {
    return serverNameCombo;
  }
  
  /**
   * Get the new server button.
   * 
   * @return the new server button
   */
  public JButton getNewButton()
  {
    return newServerButton;
  }
  
  /**
   * Get the protocol combo box.
   * 
   * @return the protocol combo box
   */
  public JComboBox getProtocolComboBox()
  {
    return serverProtocolsCombo;
  }
  
  /**
   * Get the security protocol combo box.
   * 
   * @return the security protocol combo box
   */
  public JComboBox getSecurityComboBox()
  {
    return linkSecurityCombo;
  }
  
  /**
   * Get the host field.
   * @return the host field.
   */
  public JTextField getHostField()
  {
    return serverHostField;
  }
  
  /**
   * Get the port field.
   * @return the port field.
   */
  public JTextField getPortField()
  {
    return serverPortField;
  }
  
  public String getName()
  {
    serverName = GetTextField.getText( serverNameCombo );
    getLog().println( "getName: " + serverName );
    return serverName;
  }
  
  public void setName( String newName )
  {
    serverName = newName;
    if ( serverNameCombo != null )
    {
      ComboBoxEditor editor = serverNameCombo.getEditor();
      JTextComponent component =
        (JTextComponent) editor.getEditorComponent();
      component.setText( serverName );
    }
  }
  
  /**
   * Get the original server name attribute value.
   * @return the original server name attribute value
   */
  public String getOldName()
  {
    getLog().println( "getOldName: " + serverName );
    return serverName;
  }
  
  public String getHost()
  {
    serverHost = GetTextField.getText( serverHostField );
    getLog().println( "getHost: " + serverHost );
    return serverHost;
  }
  
  public void setHost( String newName )
  {
    serverHost = newName;
    if ( serverHostField != null )
    {
      serverHostField.setText( serverHost );
    }
  }
  
  public String getPort()
  {
    serverPort = GetTextField.getText( serverPortField );
    getLog().println( "getPort: " + serverPort );
    return serverPort;
  }
  
  public void setPort( String newServerPort )
  {
    serverPort = newServerPort;
    if ( serverPortField != null )
    {
      serverPortField.setText( serverPort );
    }
  }
  
  public String getProtocol()
  {
    serverProtocol = GetTextField.getText( serverProtocolsCombo );
    getLog().println( "getProtocol: " + serverProtocol );
    return serverProtocol;
  }
  
  public void setProtocol( String newProtocol )
  {
    serverProtocol = newProtocol;
    if ( serverProtocolsCombo != null )
    {
      serverProtocolsCombo.setSelectedItem( serverProtocol );
    }
  }
  
  public String getLinkSecurity()
  {
    serverLinkSecurity = GetTextField.getText( linkSecurityCombo );
    getLog().println( "getLinkSecurity: " + serverLinkSecurity );
    return serverLinkSecurity;
  }
  
  public void setLinkSecurity( String newLink )
  {
    serverLinkSecurity = newLink;
    if ( linkSecurityCombo != null )
    {
      linkSecurityCombo.setSelectedItem( serverLinkSecurity );
    }
  }
  
  /**
   * Set the list of known servers.
   * @param namesList the list of known servers
   */
  public void setServerList( List namesList )
  {
    serverNameList = namesList;
  }
  
  /**
   * Get the domain attribute.
   * @return the domain attribute
   */
  public String getDomain()
  {
    return domain;
  }
  
  /**
   * Set the focus to the specified component.
   * @param component the component to focus on
   */
  public void setFocus( JComponent component )
  {
    UiLayoutUtilities.setFocus( component );
    getLog().println( "set focus to " + component.getName() );
  }
  
  public void setTextColor( Color textColor )
  {
    ComboBoxEditor serverEditor = serverNameCombo.getEditor();
    JTextComponent serverComponent =
      (JTextComponent) serverEditor.getEditorComponent();
    serverComponent.setForeground( textColor );
  }
  
  /**
   * Position the caret at the end of the server name field
   */
  public void setCaretToEnd()
  {
    ComboBoxEditor serverEditor = serverNameCombo.getEditor();
    JTextComponent serverComponent =
      (JTextComponent) serverEditor.getEditorComponent();
    String text = GetTextField.getText( serverNameCombo );
    serverComponent.requestFocus();
    serverComponent.setCaretPosition( text.length() );
    getLog().println( "set caret to end of server name field" );
  }
  
  /**
   * Set the showAdvancedInfo flag and update the
   * layout of the server dialog.
   */
  public void showAdvancedSettings()
  {
    if ( !showAdvancedInfo )
    {
      showAdvancedInfo = true;
      layoutServerPanel();
      setFocus( getHostField() );
    }
  }
  
  public void resetToDefaults()
  {
    String NoHost = "";
    resetToDefaults( "" );
  }
  
  public void resetToDefaults( String defaultHost )
  {
    serverHost = defaultHost;
    serverPort = defaultPort;
    serverProtocol = defaultProtocol;
    serverLinkSecurity = defaultLinkSecurity;
    
    getLog().println( "reset attributes for " + serverHost );
  }
  
  public void initDialogFields( String name )
  {
    // Save so we can show it if needed.
    boolean showAdvInfoOriginally = showAdvancedInfo;
    
    // Display the new values on the panel
    serverNameCombo.setSelectedItem( name );
    getLog().println( "set serverNameCombo: " + name );
    
    serverHostField.setText( serverHost );
    getLog().println( "set host: " + serverHost );
    
    serverPortField.setText( serverPort );
    getLog().println( "set port: " + serverPort );
    
    serverProtocolsCombo.setSelectedItem( serverProtocol );
    getLog().println( "set protocol: " + serverProtocol );
    
    linkSecurityCombo.setSelectedItem( serverLinkSecurity );
    getLog().println( "set security: " + serverLinkSecurity );
    
    if ( !ServerUtil.isStandardPort(
      serverPort,
      serverProtocol,
      serverLinkSecurity ) )
    {
      showAdvancedInfo = true;
      getLog().println( "showing advanced setting" );
    }
    
    if ( ( !showAdvInfoOriginally )
      && ( showAdvancedInfo ) )
    {
      layoutServerPanel();
    }
    
    getLog().println(
      "inited " + serverNamePrefix
      + " fields for " + name );
  }
  
  protected abstract void initDefaults();
  
  protected abstract void initLabels( String prefix );
  
  protected abstract void initLists();
  
  protected abstract Log getLog();
  
  /**
   * Get the host name entered in the advanced server info panel,
   * or use the server name or the domain when no host name was entered.
   * 
   * @return the host name
   */
  private final String getHostName()
  {
    String hostName = GetTextField.getText( serverHostField );
    
    String name = GetTextField.getText( serverNameCombo );
    boolean nameOk = false;
    if ( name.indexOf( AbstractServerGui.BlankString ) == -1 )
    {
      nameOk = true;
    }
    
    if ( !name.equals(
      EmailUtil.getInstance().getNoServerName() )
      && ( ( hostName == null )
           || ( hostName.length() <= 0 ) ) )
    {
      if ( nameOk )
      {
        hostName = name;
        serverHostField.setText( hostName );
        getLog().println( "set host name to use server name: "
          + hostName );
      }
      else if ( domain.length() > 0 )
      {
        /*
         * There's no host name, so use the domain
         * as a default.
         */
        hostName = domain;
      }
    }
    
    return hostName;
  }
  
  /**
   * Create the user interface fields for the server panel.
   */
  private final void instantiateFields()
  {
    serverPanel = new JPanel();
    serverPanel.setLayout( new BorderLayout() );
    serverPanel.setBorder( UiLayoutUtilities.getMarginBorder( 6 ) );
    
    serverSelectLabel =
      new JLabel( Localize.strings().getString( "ServerSelectLabel" ) );
    serverHostLabel = new JLabel( Localize.strings().getString( "ServerHostLabel" ) );
    serverPortLabel = new JLabel( Localize.strings().getString( "ServerPortLabel" ) );
    linkSecurityLabel =
      new JLabel( Localize.strings().getString( "ServerLinkSecurityLabel" ) );
    
    serverHostField = new JTextField( 10 );
    serverHostField.setName( serverNamePrefix + "ServerHost" );
    serverHostField.setText( serverHost );
    serverHostField.setToolTipText(
      Localize.strings().getString( "ServerHostTip" ) );
    
    serverPortField = new JTextField( 4 );
    serverPortField.setName( serverNamePrefix + "ServerPort" );
    serverPortField.setText( serverPort );
    serverPortField.setToolTipText(
      Localize.strings().getString( "ServerPortTip" ) );
    
    String label =
      Localize.strings().getString( "NewServerButton" );
    String tip =
      Localize.strings().getString( "AddNextIncomingServerTip" );
    newServerButton =
      ControlUtil.getInstance().getIconTextButton( label,
        tip, "new-tiger.png" );
    newServerButton.setName( serverNamePrefix + "NewServerButton" );
    newServerButton.setDefaultCapable( true );
    
    serverProtocolsCombo =
      new JComboBox( serverProtocolsList.toArray() );
    serverProtocolsCombo.setName(
      serverNamePrefix + "ServerProtocolsCombo" );
    serverProtocolsCombo.setEditable( false );
    serverProtocolsCombo.setToolTipText(
      Localize.strings().getString( "SelectProtocolTip" ) );
    serverProtocolsCombo.setSelectedItem( serverProtocol );
    
    linkSecurityCombo =
      new JComboBox( linkSecurityList.toArray() );
    linkSecurityCombo.setName(
      serverNamePrefix + "LinkSecurityCombo" );
    linkSecurityCombo.setEditable( false );
    linkSecurityCombo.setSelectedItem( serverLinkSecurity );
    
    setServerNameCombo();
  }
  
  /**
   * Layout the server panel, including optional advanced settings.
   */
  public void layoutServerPanel()
  {
    // Start with a clean slate
    serverPanel.removeAll();
    
    GridBagControl gc = new GridBagControl( serverPanel );
    
    gc.addCentered( getBasicServerPanel() );
    if ( showAdvancedInfo )
    {
      getLog().println( "showing advanced info" );
      gc.addCentered( getAdvancedPanel() );
    }
  }
  
  /**
   * Get the basic panel for selecting or adding a new
   * server.
   * 
   * @return the basic panel for selected or adding a new
   * email server
   */
  private final JPanel getBasicServerPanel()
  {
    getLog().println( "get basic server info panel" );
    Box box = Box.createHorizontalBox();
    box.add( Box.createGlue() );
    box.add( serverSelectLabel );
    box.add( new JLabel( AbstractServerGui.BlankString ) );
    box.add( serverNameCombo );
    box.add( Box.createHorizontalStrut( 12 ) );
    box.add( newServerButton );
    box.add( Box.createGlue() );
    
    JPanel panel = new JPanel();
    panel.setLayout( new BorderLayout() );
    panel.setBorder( UiLayoutUtilities.getMarginBorder( 6 ) );
    panel.add( box, BorderLayout.CENTER );
    
    return panel;
  }
  
  /**
   * Get the panel containing server details.
   * 
   * @return the panel containing server details
   */
  private final JPanel getAdvancedPanel()
  {
    getLog().println( "get advanced server info panel" );
    
    // Put in the host name if new or none
    serverHost = getHostName();
    serverHostField.setText( serverHost );
    
    // Put in the protocol if it changed while we were away
    serverProtocolsCombo.setSelectedItem( serverProtocol );
    
    Box box = Box.createHorizontalBox();
    
    box.add( serverHostLabel );
    box.add( new JLabel( AbstractServerGui.BlankString ) );
    box.add( serverHostField );
    box.add( Box.createHorizontalStrut( 12 ) );
    box.add( serverProtocolsCombo );
    box.add( Box.createHorizontalStrut( 12 ) );
    
    box.add( serverPortLabel );
    box.add( new JLabel( AbstractServerGui.BlankString ) );
    box.add( serverPortField );
    box.add( Box.createHorizontalStrut( 12 ) );
    
    box.add( linkSecurityLabel );
    box.add( new JLabel( AbstractServerGui.BlankString ) );
    box.add( linkSecurityCombo );
    
    box.add( Box.createGlue() );
    
    JPanel panel = new JPanel();
    panel.setLayout( new BorderLayout() );
    panel.setBorder( UiLayoutUtilities.getMarginBorder( 6 ) );
    panel.add( box, BorderLayout.CENTER );
    
    return panel;
  }
  
  /**
   * Create the server name combo box.
   */
  private final void setServerNameCombo()
  {
    if ( ( serverNameList != null )
      && ( serverNameList.size() > 0 ) )
    {
      newServerButton.setToolTipText( newNextServerTip );
    }
    else
    {
      serverNameList = new Vector();
      newServerButton.setToolTipText( newFirstServerTip );
    }
    
    serverNameCombo
      = new JComboBox( serverNameList.toArray() );
    serverNameCombo.setName(
      serverNamePrefix + "ServerNameCombo" );
    serverNameCombo.setEditable( true );
    serverNameCombo.setToolTipText(
      Localize.strings().getString( "SelectServerTip" ) );
    
    /*
     * If no server name was provided,
     * use the first in the list.
     */
    if ( ( serverNameList != null )
      && ( !serverNameList.isEmpty() )
      && ( ( serverName == null )
        || ( serverName.length() <= 0 ) ) )
    {
      serverName = (String) serverNameList.get( 0 );
      
      getLog().println(
        "default server name to: " + serverName );
    }
    
    if ( ( serverName != null )
      && ( serverName.length() > 0 ) )
    {
      serverNameCombo.setSelectedItem( serverName );
      getLog().println( "set serverNameCombo: " + serverName );
    }
  }
  
  /**
   * Init the values we store for the dialog fields
   * at construction time.
   */
  private final void initValues()
  {
    defaultPort = "";
    defaultProtocol = "";
    defaultLinkSecurity = "";
    serverNamePrefix = "";
    serverNameLabelString = "";
    newFirstServerTip = "";
    newNextServerTip = "";
    showAdvancedInfo = true;
    serverName = "";
    serverHost = "";
    serverPort = "";
    serverProtocol = "";
    serverLinkSecurity = "";
    domain = "";
  }
  
  /**
   * Construct an initialized server panel.
   * @param newHint the string we use to indicate that
   * the user chose to type in a new server
   */
  public AbstractServerGui( String newHint )
  {
    super();
    
    initValues();
    
    newServerHint = newHint;
  }
}
