/*
 * A singleton Swing controller for a local proxy agent: it loads settings and a server list from
 * classpath properties or encrypted files under resources/, builds the configuration window, and
 * docks into the system tray or a TrayServer. The constructor runs a fixed sequence: load
 * properties, build the frame, merge the loaded servers into the EntryListPanel, pick a server,
 * then decide whether the window stays visible. refreshView rebuilds the center area for one of
 * four states: login form, guest, free, or pro. Edits are written back through writeFiles. The
 * static helpers take the controller as an argument and change its package-visible fields.
 */
package kano.proxy.agent;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import kano.proxy.agent.error.AgentException;
import kano.proxy.agent.gui.InputBlocker;
import kano.proxy.agent.gui.EntryListPanel;
import kano.proxy.agent.gui.ImagePanel;
import kano.proxy.agent.gui.KProxyButtonUI;
import kano.proxy.agent.gui.RoundButton;
import kano.proxy.agent.gui.RoundPasswordField;
import kano.proxy.agent.gui.RoundTextField;
import kano.proxy.agent.gui.ServerEntryPanel;
import kano.proxy.agent.http.HttpClient;
import kano.proxy.agent.tray.TrayListener;
import kano.proxy.agent.tray.TrayServer;

public final class ProxyAgentController
  implements TrayListener
{

  /**
   * Version string shown in the About panel and returned by getVersion.
   */
  String version = "2.0.4";

  /**
   * Eagerly created when the class initializes, so the first getInstance call builds the whole
   * window and can end the process through System.exit if startup fails.
   */
  private static ProxyAgentController instance = new ProxyAgentController();
  String proxyHost = null;
  /**
   * -1 means no upstream port; callers check proxyPort > 0 before showing it.
   */
  int proxyPort = -1;
  /**
   * The value "*testuser" marks the guest account throughout the class; refreshView calls
   * login.equals, so login must be non-null before any view is built.
   */
  String login = null;
  String password = null;
  TrayIcon trayIcon = null;
  JFrame frame = null;
  JTextField hostField = null;
  JTextField proxyPortField = null;
  JTextField usernameField = null;
  JTextField passwordField = null;
  JButton loginButton = null;
  JCheckBox useProxyCheckBox = null;
  EntryListPanel serverListPanel = null;
  private List<ProxyServer> servers = new ArrayList<>();
  JTextField kproxyPortField = null;
  /**
   * Local listening port, 4444 unless kproxy_port overrides it; the tray server listens on the
   * next port.
   */
  int kproxyPort = 4444;
  public static String fontName = "Arial";
  /**
   * Recomputed by selectServer from the non-banned premium entries; refreshView uses it to choose
   * between the free and pro views.
   */
  private boolean hasProServers = false;
  /**
   * Read from the "trayserver" property; when true, a TrayServer replaces the system tray icon.
   */
  private boolean useTrayServer = false;
  JPanel proxyConfigPanel = null;
  TrayServer trayServer = null;
  UpdateManager updateManager = null;
  String appName = null;
  String visitUrl = null;
  String email = null;
  private String updateUrl = null;
  private String newServers = null;
  long lastNotification = 0L;
  ImagePanel contentPanel = null;
  /**
   * false makes refreshView show the login form; true shows the guest, free or pro status view.
   */
  public boolean showLogin = true;
  private JPanel centerPanel = null;
  /**
   * Set by loadProperties to the hex MAC address, or to "NONE", and sent along in getCredentials.
   */
  private String macAddress = "";

  public static ProxyAgentController getInstance()
  {
    return instance;
  }

  /**
   * Order matters: loadProperties must run before the frame is built, because it supplies appName
   * for titles, the proxy fields, useTrayServer and kproxyPort. An AgentException shows its own
   * message, and any other exception shows a generic one; both exit with status 1.
   */
  private ProxyAgentController()
  {
    try {
      loadProperties();
      this.frame = new JFrame(this.appName + " Agent Configuration");

      List<java.awt.Image> imageList = new ArrayList<>();
      // The same image is added twice, so the icon list holds two entries of one picture.
      java.awt.Image image = Toolkit.getDefaultToolkit().getImage("resources/kpagent.png");
      imageList.add(image);
      image = Toolkit.getDefaultToolkit().getImage("resources/kpagent.png");
      imageList.add(image);
      this.frame.setIconImages(imageList);

      this.frame.getContentPane().setLayout(new BorderLayout());
      Container c = this.frame.getContentPane();

      ImagePanel p = new ImagePanel();
      p.setLayout(new BorderLayout());

      JPanel mainPanel = new JPanel();
      mainPanel.setOpaque(false);
      mainPanel.setLayout(new BorderLayout());

      JPanel headerSpacer = new JPanel();
      headerSpacer.setOpaque(false);
      // Empty 560x93 spacer that pushes the list and the center content below the top of the
      // background panel.
      headerSpacer.setPreferredSize(new Dimension(560, 93));

      mainPanel.add(headerSpacer, "North");
      JPanel centerPanel = new JPanel();
      centerPanel.setOpaque(false);
      centerPanel.setLayout(new BorderLayout());
      this.centerPanel = centerPanel;
      mainPanel.add(centerPanel, "Center");

      JPanel serverListHolder = new JPanel();
      serverListHolder.setOpaque(false);
      serverListHolder.setLayout(new BorderLayout());

      EntryListPanel serverList = new EntryListPanel();
      // Only the "DIRECT_SELECTION" property change of the list is routed to ConfigListener.
      serverList.addPropertyChangeListener("DIRECT_SELECTION", new ConfigListener(this));
      serverListHolder.add(serverList);
      this.serverListPanel = serverList;

      serverListHolder.setPreferredSize(new Dimension(250, 235));
      serverListHolder.setBorder(new LineBorder(Color.GRAY));
      mainPanel.add(serverListHolder, "East");

      JPanel panel = new JPanel();

      panel.setLayout(new GridBagLayout());

      GridBagConstraints cs = new GridBagConstraints();

      cs.gridx = 0;
      cs.gridy = 0;
      cs.weightx = 1.0D;
      cs.gridwidth = 2;
      cs.insets = new Insets(0, 10, 0, 10);
      cs.fill = GridBagConstraints.HORIZONTAL;
      // The checkbox state decides in showProxyConfiguration whether the host and port fields are
      // applied or the proxy is cleared.
      this.useProxyCheckBox = new JCheckBox("Use proxy for internet connection");
      this.useProxyCheckBox.addActionListener(new ProxyToggleListener(this));
      panel.add(this.useProxyCheckBox, cs);

      cs = new GridBagConstraints();

      cs.gridx = 0;
      cs.gridy = 1;
      cs.weightx = 0.0D;
      cs.insets = new Insets(0, 30, 0, 10);
      cs.fill = GridBagConstraints.HORIZONTAL;
      JLabel l = new JLabel("Host:");
      l.setPreferredSize(new Dimension(55, 30));
      l.setHorizontalAlignment(SwingConstants.LEFT);
      panel.add(l, cs);

      cs = new GridBagConstraints();

      cs.gridx = 1;
      cs.gridy = 1;
      cs.weightx = 1.0D;
      cs.insets = new Insets(0, 0, 0, 10);
      cs.fill = GridBagConstraints.HORIZONTAL;
      this.hostField = new JTextField();
      panel.add(this.hostField, cs);

      cs = new GridBagConstraints();

      cs.gridx = 0;
      cs.gridy = 2;
      cs.weightx = 0.0D;
      cs.insets = new Insets(0, 30, 0, 10);
      cs.fill = GridBagConstraints.HORIZONTAL;
      l = new JLabel("Port:");
      l.setPreferredSize(new Dimension(55, 30));
      l.setHorizontalAlignment(SwingConstants.LEFT);
      panel.add(l, cs);

      cs = new GridBagConstraints();

      cs.gridx = 1;
      cs.gridy = 2;
      cs.weightx = 1.0D;
      cs.insets = new Insets(0, 0, 0, 10);
      cs.fill = GridBagConstraints.HORIZONTAL;
      this.proxyPortField = new JTextField();
      panel.add(this.proxyPortField, cs);

      // This panel is never added to the frame; it is kept and shown as the body of the Proxy
      // configuration dialog, so every dialog reuses the same field instances.
      panel.setPreferredSize(new Dimension(300, 125));
      this.proxyConfigPanel = panel;

      p.add(mainPanel, "Center");

      JPanel hidePanel = new JPanel();
      hidePanel.setOpaque(false);

      hidePanel.setPreferredSize(new Dimension(250, 40));
      hidePanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      JButton hideBtn = new RoundButton("Hide");
      hideBtn.setPreferredSize(new Dimension(90, 35));
      hidePanel.add(hideBtn);
      hideBtn.addActionListener(new HideWindowListener(this));

      JPanel configurationPanel = new JPanel();
      configurationPanel.setOpaque(false);
      configurationPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
      JButton settingsBtn = new RoundButton("Proxy configuration");
      settingsBtn.setPreferredSize(new Dimension(180, 38));
      settingsBtn.addActionListener(new ProxyConfigurationListener(this));
      configurationPanel.add(settingsBtn);
      configurationPanel.setBorder(new EmptyBorder(0, 0, 0, 75));

      JPanel bottomPanel = new JPanel();
      bottomPanel.setOpaque(false);

      bottomPanel.setLayout(new BorderLayout());

      bottomPanel.add(configurationPanel, "Center");
      bottomPanel.add(hidePanel, "East");
      p.add(bottomPanel, "South");
      JPanel menuPanel = new JPanel();
      menuPanel.setOpaque(false);
      menuPanel.setLayout(new BorderLayout());
      JMenuBar mb = new JMenuBar();
      mb.setOpaque(false);
      mb.setBorder(null);
      // The bar is laid out right to left. File is added again later, which moves it behind the
      // spacer and Help, because Container.add first removes a component from its current parent.
      mb.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
      JMenu m = new JMenu("File");
      m.setFont(new Font(fontName, Font.PLAIN, 16));
      m.setForeground(new Color(129, 129, 129));
      mb.add(m);
      JMenuItem mi = new JMenuItem("Configure port...");
      mi.addActionListener(new PortConfigListener(this));
      m.add(mi);

      mi = new JMenuItem("Exit");
      mi.addActionListener(new ExitMenuListener(this));
      m.add(mi);
      JMenu helpMenu = new JMenu("Help");
      helpMenu.setFont(new Font(fontName, Font.PLAIN, 16));
      helpMenu.setForeground(new Color(129, 129, 129));
      mi = new JMenuItem("About " + this.appName + " Agent...");
      mi.addActionListener(new AboutActionListener(this));
      helpMenu.add(mi);
      mb.add(new JLabel("   "));
      mb.add(helpMenu);
      mb.add(m);
      menuPanel.add(mb);
      p.add(menuPanel, "North");
      this.contentPanel = p;
      c.add(p, "Center");
      this.frame.setResizable(false);

      this.frame.pack();
      this.frame.setLocation(100, 100);
      // Closing the window does nothing by itself; WindowCloseListener decides whether to hide or
      // confirm exit.
      this.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      this.frame.addWindowListener(new WindowCloseListener(this));

      // With the default port 4444 the tray server uses 4445. In this branch trayIcon stays null,
      // so hideToTray relies on the tray server being connected.
      if (this.useTrayServer) {
        this.trayServer = new TrayServer(this.kproxyPort + 1, this);
        this.trayServer.start();
      }
      else if (SystemTray.isSupported()) {
        SystemTray tray = SystemTray.getSystemTray();

        java.awt.Image im = Toolkit.getDefaultToolkit().getImage("resources/kpagent2.png");

        ExitActionListener exitListener = new ExitActionListener(this);

        PopupMenu popup = new PopupMenu();
        MenuItem configureItem = new MenuItem("Configure");
        configureItem.addActionListener(new ShowActionListener(this));
        popup.add(configureItem);
        MenuItem exitItem = new MenuItem("Exit");
        exitItem.addActionListener(exitListener);
        popup.add(exitItem);
        this.trayIcon = new TrayIcon(im, this.appName + " Agent", popup);
        this.trayIcon.setImageAutoSize(true);

        this.trayIcon.addMouseListener(new LeftClickListener(this));
        try {
          tray.add(this.trayIcon);
        } catch (AWTException e) {
          System.err.println("TrayIcon could not be added.");
          this.trayIcon = null;
        }
      }

      // These JOptionPane button labels are set globally, so they apply to every dialog the
      // process shows.
      UIManager.put("OptionPane.cancelButtonText", "Cancel");
      UIManager.put("OptionPane.noButtonText", "No");
      UIManager.put("OptionPane.okButtonText", "Ok");
      UIManager.put("OptionPane.yesButtonText", "Yes");

      // Prefill the proxy fields from properties or the detected system proxy; without a host, the
      // fields start disabled and the checkbox unticked.
      if (this.proxyHost != null) {
        this.hostField.setText(this.proxyHost);
        if (this.proxyPort > 0) {
          this.proxyPortField.setText(String.valueOf(this.proxyPort));
        }
        enableProxyFields();
      }
      else {
        disableProxyFields();
      }

      // Throws AgentException when no servers were loaded, which lands in the catch below and ends
      // the process.
      updateServers();

      // null means there is no earlier choice to keep, so a server is picked at random; this also
      // runs refreshView and sets hasProServers.
      selectServer(null);

      // Not forced: a missing login or password keeps the window visible; otherwise the window is
      // hidden to the tray when possible.
      saveChanges(false);

      if (this.trayIcon != null) {
        showMessage("KProxy Agent", "KProxy Agent started!", false);
      }
      this.updateManager = new UpdateManager();
      refreshView();
    } catch (AgentException ae) {
      ae.printStackTrace();
      JOptionPane.showMessageDialog(this.frame, ae.getMessage(), this.appName + " Agent", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    } catch (Exception ex) {
      ex.printStackTrace();
      JOptionPane.showMessageDialog(this.frame, "Unexpected error", this.appName + " Agent", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
  }

  /**
   * Without force, an empty or null login or password shows the window so the user can log in; the
   * guest state has an empty password, so it always lands here. Otherwise the window is hidden
   * when hideToTray succeeds. When hiding fails it is shown, and only then does a forced save
   * report success.
   */
  private void saveChanges(boolean force)
  {
    if ((!force) && ((this.login == null) || (this.login.length() == 0) || 
      (this.password == null) || (this.password.length() == 0)))
    {
      showWindow();
    } else if (!hideToTray()) {
      showWindow();
      if (force)
        JOptionPane.showMessageDialog(this.frame, "Changes successfully saved", "KProxy Agent", JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * The three classpath resources are loaded into one Properties, so later files override keys
   * from earlier ones. If any of them fails, for example a missing resource yields a null stream,
   * the encrypted .dat files are read into the same object. A failure reading proxyagent.dat, or
   * any later exception such as a missing servers key in parseServers, reaches the silent outer
   * catch, and the remaining keys keep their defaults.
   */
  private void loadProperties()
  {
    try
    {
      Properties p = new Properties();
      try {
        try (InputStream in = getClass().getResourceAsStream("/proxyagent.properties")) { p.load(in); }
        try (InputStream in = getClass().getResourceAsStream("/conf.properties")) { p.load(in); }
        try (InputStream in = getClass().getResourceAsStream("/user.properties")) { p.load(in); }
      } catch (Exception ex) {
        try (CipherFileInputStream in = new CipherFileInputStream("resources/proxyagent.dat")) { p.load(in); }
        try {
          try (CipherFileInputStream in = new CipherFileInputStream("resources/conf.dat")) { p.load(in); }
          try (CipherFileInputStream in = new CipherFileInputStream("resources/user.dat")) { p.load(in); }
        } catch (Exception exx) {
          Logger.getLogger(getClass().getName()).log(Level.INFO, "Error cargando properties", exx);
        }

      }

      Logger.getLogger(getClass().getName()).finer("Servers: " + p.getProperty("servers"));

      parseServers(p.getProperty("servers"));

      // A non-numeric kproxy_port is ignored, and the default 4444 stays.
      String s = p.getProperty("kproxy_port");
      if (s != null) {
        try {
          this.kproxyPort = Integer.parseInt(s);
        } catch (Exception ex) {
        }
      }

      this.proxyHost = p.getProperty("proxy_host");

      s = p.getProperty("proxy_port");
      if (s != null) {
        try {
          this.proxyPort = Integer.parseInt(s);
        } catch (Exception ex) {
        }
      }

      this.login = p.getProperty("login");
      this.password = p.getProperty("password");

      this.appName = p.getProperty("name");
      this.visitUrl = p.getProperty("visiturl");
      this.email = p.getProperty("email");

      this.updateUrl = p.getProperty("update");
      this.newServers = p.getProperty("newservers");
      Logger.getLogger(getClass().getName()).info("Update: " + this.updateUrl);
      Logger.getLogger(getClass().getName()).info("New Servers: " + this.newServers);
      s = p.getProperty("trayserver");
      if (s != null)
        this.useTrayServer = Boolean.parseBoolean(s);
    }
    catch (Exception e) {
    }
    if ((this.proxyHost == null) || (this.proxyHost.length() == 0)) {
      try {
        String p = HttpClient.getSystemProxy();
        Logger.getLogger(getClass().getName()).log(
          java.util.logging.Level.INFO, "Proxy server read: " + p);
        String[] parts = p.split(":");
        InetAddress ia = InetAddress.getByName(parts[0]);
        int port = Integer.parseInt(parts[1]);
        if ((ia.getHostAddress().equals("127.0.0.1")) && (port == this.kproxyPort)) {
          Logger.getLogger(getClass().getName()).log(
            Level.INFO, "Proxy address is the KProxy Agent address");
          throw new Exception("Proxy address is the KProxy Agent address");
        }

        this.proxyHost = parts[0];
        this.proxyPort = port;
      } catch (Exception ex) {
        Logger.getLogger(getClass().getName()).info("No proxy settings applied");
      }

    }
    try
    {
      // The MAC comes from the interface that owns the local host address, with each byte written
      // as two uppercase hex digits; bytes 0x0A, 0x1B give "0A1B". A missing interface, a null
      // hardware address or an empty result all fall back to "NONE".
      InetAddress ip = InetAddress.getLocalHost();

      NetworkInterface network = NetworkInterface.getByInetAddress(ip);

      byte[] mac = network.getHardwareAddress();

      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < mac.length; i++) {
        sb.append(String.format("%02X", mac[i]));
      }
      this.macAddress = sb.toString();
      if (this.macAddress.trim().length() == 0)
        throw new Exception();
    }
    catch (Exception ex) {
      this.macAddress = "NONE";
    }
    Logger.getLogger(getClass().getName()).info("MAC: " + this.macAddress);
  }

  /**
   * The window is shown first so the dialog has a visible parent. OK ends the process with status
   * 0, and Cancel leaves everything as it was.
   */
  final void confirmExit()
  {
    showWindow();
    int i = JOptionPane.showConfirmDialog(this.frame, "Exit KProxy Agent?", "Confirm Exit", JOptionPane.OK_CANCEL_OPTION);

    if (i == JOptionPane.OK_OPTION)
      System.exit(0);
  }

  /**
   * Hides the frame only when something can restore it: an installed tray icon or a connected tray
   * server. The return value tells callers whether it was hidden.
   */
  final boolean hideToTray()
  {
    boolean tray = false;
    if (this.trayIcon != null) {
      this.frame.setVisible(false);
      tray = true;
    } else if ((this.trayServer != null) && (this.trayServer.isConnected())) {
      this.frame.setVisible(false);
      tray = true;
    }
    return tray;
  }

  private void setBackgroundImage(java.awt.Image image)
  {
    try {
      this.contentPanel.setImage(image);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears and rebuilds the center panel on every call, checked in this order: login form when
   * showLogin is false, guest view for "*testuser", free view when no premium server is available,
   * else pro view. Each state also swaps the background image. Building the login form replaces
   * usernameField, passwordField and loginButton with new instances.
   */
  final void refreshView() {
    this.centerPanel.removeAll();
    JPanel mainPanel;
    JPanel innerPanel;
    if (!this.showLogin)
    {
      mainPanel = this.centerPanel;

      innerPanel = new JPanel();
      innerPanel.setOpaque(false);

      innerPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 45, 10));
      innerPanel.setLayout(new GridBagLayout());
      GridBagConstraints cs = new GridBagConstraints();
      JPanel panel;
      JLabel loginLabel;
      RoundButton b;
      cs.gridx = 0;
      cs.gridy = 0;
      cs.weightx = 1.0D;

      cs.insets = new Insets(10, 20, 5, 10);
      cs.fill = GridBagConstraints.HORIZONTAL;
      JLabel l = new JLabel("Username:");
      l.setPreferredSize(new Dimension(65, 40));
      l.setHorizontalAlignment(SwingConstants.LEFT);
      l.setFont(new Font(fontName, Font.BOLD, 14));
      l.setForeground(Color.WHITE);
      innerPanel.add(l, cs);

      cs = new GridBagConstraints();

      cs.gridx = 0;
      cs.gridy = 1;
      cs.weightx = 1.0D;
      cs.insets = new Insets(0, 10, 5, 10);
      cs.fill = GridBagConstraints.HORIZONTAL;
      this.usernameField = new RoundTextField(25);
      this.usernameField.setFont(new Font(fontName, Font.BOLD, 14));
      // The guest marker is shown as an empty username, not as its literal value.
      this.usernameField.setText(this.login.equals("*testuser") ? "" : this.login);
      this.usernameField.addActionListener(new LoginFieldsListener(this));
      innerPanel.add(this.usernameField, cs);

      cs = new GridBagConstraints();

      cs.gridx = 0;
      cs.gridy = 2;
      cs.weightx = 0.0D;

      cs.insets = new Insets(10, 20, 5, 10);
      cs.fill = GridBagConstraints.HORIZONTAL;
      l = new JLabel("Password:");
      l.setPreferredSize(new Dimension(65, 40));
      l.setHorizontalAlignment(SwingConstants.LEFT);
      l.setFont(new Font(fontName, Font.BOLD, 14));
      l.setForeground(Color.WHITE);
      innerPanel.add(l, cs);

      cs = new GridBagConstraints();

      cs.gridx = 0;
      cs.gridy = 3;
      cs.weightx = 1.0D;
      cs.insets = new Insets(0, 10, 10, 10);
      cs.fill = GridBagConstraints.HORIZONTAL;
      this.passwordField = new RoundPasswordField(25);
      this.passwordField.setFont(new Font(fontName, Font.BOLD, 14));
      this.passwordField.setText(this.password);
      this.passwordField.addActionListener(new PasswordEnterListener(this));
      innerPanel.add(this.passwordField, cs);

      cs = new GridBagConstraints();

      cs.gridx = 0;
      cs.gridy = 4;
      cs.weightx = 1.0D;
      cs.weighty = 1.0D;
      cs.insets = new Insets(0, 15, 10, 10);
      cs.fill = GridBagConstraints.BOTH;
      panel = new JPanel();
      panel.setOpaque(false);

      panel.setLayout(new BorderLayout());

      // Clickable text styled as a link; clicks go to GuestViewMouseListener.
      loginLabel = new JLabel("<html><u><bold>GO BACK</u></bold></html>");
      loginLabel.setForeground(new Color(214, 181, 110));
      loginLabel.setFont(new Font(fontName, Font.BOLD, 13));
      loginLabel.setHorizontalAlignment(SwingConstants.LEFT);
      loginLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      b = new RoundButton("Login");
      loginLabel.addMouseListener(new GuestViewMouseListener(this));

      panel.add(loginLabel, "West");
      b.addActionListener(new LoginActionListener(this));
      b.setPreferredSize(new Dimension(80, 30));

      panel.add(b, "East");

      this.loginButton = b;

      innerPanel.add(panel, cs);
      panel.setPreferredSize(new Dimension(300, 30));

      mainPanel.add(innerPanel, "Center");
      setBackgroundImage(Toolkit.getDefaultToolkit().getImage("resources/fondo.jpg"));
    }
    else if (this.login.equals("*testuser"))
    {
      mainPanel = this.centerPanel;

      innerPanel = new JPanel();
      innerPanel.setOpaque(false);

      innerPanel.setBorder(BorderFactory.createEmptyBorder(30, 30, 70, 20));
      innerPanel.setLayout(new BorderLayout());
      JPanel panel = createFreeUserPanel();
      innerPanel.add(panel, "North");

      panel = new JPanel();
      panel.setOpaque(false);
      panel.setLayout(new BorderLayout());

      RoundButton loginButton = new RoundButton();
      loginButton.setText("Login to your Account");
      ((KProxyButtonUI)loginButton.getUI()).setFillColor(new Color(214, 181, 110));
      loginButton.setPreferredSize(new Dimension(200, 30));
      panel.add(loginButton, "West");
      // The negative left inset moves the button 4 pixels left to line it up with the status row
      // above.
      panel.setBorder(new EmptyBorder(0, -4, 45, 0));
      loginButton.addActionListener(new LoginFormActionListener(this));

      innerPanel.add(panel, "Center");

      panel = createEmptyPanel();
      innerPanel.add(panel, "South");

      innerPanel.setPreferredSize(new Dimension(300, 100));

      mainPanel.add(innerPanel, "Center");
      setBackgroundImage(Toolkit.getDefaultToolkit().getImage("resources/fondo01.jpg"));
    } else if (!this.hasProServers) {
      mainPanel = this.centerPanel;

      innerPanel = new JPanel();
      innerPanel.setOpaque(false);

      innerPanel.setBorder(BorderFactory.createEmptyBorder(30, 30, 70, 20));
      innerPanel.setLayout(new BorderLayout());
      JPanel panel = createFreeUserPanel();
      innerPanel.add(panel, "North");

      panel = createProUserPanel();
      panel.setBorder(new EmptyBorder(0, 0, 48, 0));
      innerPanel.add(panel, "Center");

      panel = createEmptyPanel();
      innerPanel.add(panel, "South");

      innerPanel.setPreferredSize(new Dimension(300, 100));

      mainPanel.add(innerPanel, "Center");
      setBackgroundImage(Toolkit.getDefaultToolkit().getImage("resources/fondo02.jpg"));
    }
    else {
      mainPanel = this.centerPanel;

      innerPanel = new JPanel();
      innerPanel.setOpaque(false);

      innerPanel.setBorder(BorderFactory.createEmptyBorder(30, 30, 70, 20));
      innerPanel.setLayout(new BorderLayout());
      JPanel panel = createProUserPanel();
      innerPanel.add(panel, "North");

      innerPanel.setPreferredSize(new Dimension(300, 100));

      mainPanel.add(innerPanel, "Center");
      setBackgroundImage(Toolkit.getDefaultToolkit().getImage("resources/fondo_pro.jpg"));
    }
    // Needed after removeAll and add so the layout is recomputed for the new child components.
    this.centerPanel.revalidate();
  }

  /**
   * Transparent filler for the South slot of the guest and free views.
   */
  private static JPanel createEmptyPanel()
  {
    JPanel panel = new JPanel();
    panel.setOpaque(false);
    return panel;
  }

  public final String getVersion() {
    return this.version;
  }

  /**
   * Status row for free users: a red warning label on the left and a "GET PRO" link on the right
   * wired to GetProMouseListener.
   */
  private JPanel createFreeUserPanel() {
    JPanel statePanel = new JPanel();
    statePanel.setOpaque(false);

    statePanel.setLayout(new BorderLayout());

    JLabel l = new JLabel("Free user");
    l.setForeground(Color.RED);
    l.setFont(new Font(fontName, Font.BOLD, 16));
    l.setIcon(new ImageIcon(ServerEntryPanel.class.getResource("/resources/warning.png")));
    l.setHorizontalAlignment(SwingConstants.LEFT);
    statePanel.add(l, "West");

    l = new JLabel("<html><u><bold>GET PRO</u></bold></html>");
    l.setForeground(new Color(214, 181, 110));
    l.setFont(new Font(fontName, Font.BOLD, 13));
    l.setHorizontalAlignment(SwingConstants.RIGHT);
    l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    l.addMouseListener(new GetProMouseListener(this));
    statePanel.add(l, "East");

    statePanel.setPreferredSize(new Dimension(300, 40));
    return statePanel;
  }

  /**
   * Status row showing the logged-in name with a Logout link wired to LogoutMouseListener.
   */
  private JPanel createProUserPanel()
  {
    JPanel statePanel = new JPanel();
    statePanel.setOpaque(false);

    statePanel.setLayout(new BorderLayout());

    JLabel l = new JLabel(this.login);
    l.setForeground(new Color(214, 181, 110));
    l.setFont(new Font(fontName, Font.BOLD, 16));
    l.setHorizontalAlignment(SwingConstants.LEFT);
    statePanel.add(l, "West");

    l = new JLabel("<html><u><bold>Logout</u></bold></html>");
    l.setForeground(new Color(150, 138, 112));
    l.setFont(new Font(fontName, Font.BOLD, 13));
    l.setHorizontalAlignment(SwingConstants.RIGHT);
    l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    l.addMouseListener(new LogoutMouseListener(this));
    statePanel.add(l, "East");

    statePanel.setPreferredSize(new Dimension(300, 40));
    return statePanel;
  }

  /**
   * The update manager is resumed only after both files were written. A failure is shown as a
   * warning dialog and is not rethrown, so callers cannot tell whether the save worked.
   */
  private void saveAll(boolean exit)
  {
    try
    {
      writeFiles(exit);
      this.updateManager.resume();
    } catch (Exception ex) {
      ex.printStackTrace();
      JOptionPane.showMessageDialog(this.frame, ex.getMessage(), "Error saving data", JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * Synchronized on the controller, so it never overlaps importServers, which also rewrites
   * proxyagent.dat. user.dat receives proxy_host and proxy_port only when a host is set, plus
   * login, password and kproxy_port, with a null login written as "null". proxyagent.dat is
   * rewritten with the servers key alone. Any failure, including one from saveChanges, becomes one
   * exception with a fixed message and loses its cause.
   */
  final synchronized void writeFiles(boolean exit) throws Exception {
    try {
      CipherFileOutputStream fos = new CipherFileOutputStream("resources/user.dat");
      StringBuffer sb = new StringBuffer();

      if (this.proxyHost != null) {
        sb.append("proxy_host=");
        sb.append(this.proxyHost);
        sb.append("\n");

        sb.append("proxy_port=");
        sb.append(this.proxyPort);
        sb.append("\n");
      }

      sb.append("login=");
      sb.append(this.login);
      sb.append("\n");

      sb.append("password=");
      sb.append(this.password);
      sb.append("\n");

      sb.append("kproxy_port=");
      sb.append(this.kproxyPort);

      fos.write(sb.toString().getBytes());
      fos.close();

      fos = new CipherFileOutputStream("resources/proxyagent.dat");
      sb = new StringBuffer();
      sb.append("servers=");
      sb.append(serializeServers());
      sb.append("\n");

      fos.write(sb.toString().getBytes());
      fos.close();

      // Only an exiting save goes on to the forced saveChanges, which hides the window or confirms
      // the save.
      if (!exit)
        return;
      saveChanges(true);
    } catch (Exception ex) {
      throw new Exception("Can't save file proxyagent.dat");
    }
  }

  /**
   * Every entry is followed by "@", so two servers give "A@B@" and an empty list gives "". The
   * trailing separator is harmless because String.split drops trailing empty strings in
   * parseServers.
   */
  private String serializeServers() {
    List<ProxyServer> lista = this.serverListPanel.getItems();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < lista.size(); i++) {
      sb.append(lista.get(i).serialize());
      sb.append("@");
    }
    return sb.toString();
  }

  /**
   * Replaces the pending server list; a null string fails on split. Premium servers are inserted
   * at the front, so their relative order is reversed: input P1@F1@P2 yields [P2, P1, F1].
   */
  private void parseServers(String str) {
    this.servers.clear();
    String[] items = str.split("@");
    for (int i = 0; i < items.length; i++) {
      ProxyServer server = ProxyServer.parse(items[i]);
      if (server.premium)
        this.servers.add(0, server);
      else
        this.servers.add(server);
    }
  }

  /**
   * AgentException must be unchecked, since it is thrown without a throws clause. It returns true
   * only when an entry was removed or added; a rename alone does not count. The panel items are
   * then sorted by ProxyServer's natural order.
   */
  private boolean updateServers() {
    if (this.servers.size() == 0) {
      throw new AgentException(this.appName + 
        " servers not loaded. Please, reinstall your " + this.appName + 
        " Agent or contact with support@proxyagent.example");
    }

    boolean proxyChanged = false;

    if (removeUnlistedServers()) {
      proxyChanged = true;
    }

    for (int i = 0; i < this.servers.size(); i++) {
      if (mergeServer(this.servers.get(i))) {
        proxyChanged = true;
      }
    }
    Collections.sort(this.serverListPanel.getItems());
    return proxyChanged;
  }

  /**
   * Walks backwards so removing an entry does not skip the next one. Entries match by host only,
   * so a host missing from the new list is dropped.
   */
  private boolean removeUnlistedServers()
  {
    boolean ret = false;
    List<ProxyServer> lista = this.serverListPanel.getItems();
    for (int i = lista.size() - 1; i >= 0; i--) {
      ProxyServer server = lista.get(i);
      boolean exists = false;
      for (int j = 0; j < this.servers.size(); j++) {
        ProxyServer newServer = this.servers.get(j);
        if (newServer.host.equals(server.host)) {
          exists = true;
          break;
        }
      }
      if (!exists) {
        lista.remove(server);
        ret = true;
      }
    }
    return ret;
  }

  /**
   * The focused server is captured before the merge so it can be reselected afterwards. The file
   * is rewritten only when updateServers reports a change: existing keys are loaded, servers is
   * replaced, and the file is stored again. An empty list throws AgentException.
   */
  public final synchronized void importServers(String list) throws IOException {
    ProxyServer focused = this.serverListPanel.getFocused();
    parseServers(list);
    if (updateServers()) {
      String serverList = serializeServers();
      Properties p = new Properties();
      try (CipherFileInputStream in = new CipherFileInputStream("resources/proxyagent.dat")) { p.load(in); }
      p.setProperty("servers", serverList);
      try (CipherFileOutputStream out = new CipherFileOutputStream("resources/proxyagent.dat")) { p.store(out, null); }
      // Reselects by host; if the focused host is gone or banned, selectServer picks a random
      // server instead.
      selectServer(focused);
    }
  }

  /**
   * An existing host keeps its entry and its other fields, and only its name is updated; an
   * unknown host is appended and later put in place by the sort in updateServers.
   */
  private boolean mergeServer(ProxyServer newServer) {
    List<ProxyServer> lista = this.serverListPanel.getItems();
    boolean exists = false;
    for (int i = 0; i < lista.size(); i++) {
      ProxyServer server = lista.get(i);
      if (server.host.equals(newServer.host)) {
        server.name = newServer.name;
        exists = true;
        break;
      }
    }

    if (!exists) {
      lista.add(newServer);
      return true;
    }

    return false;
  }

  /**
   * Banned servers are never candidates. Premium candidates are pushed to the front, so the first
   * premiumCount candidates are exactly the premium ones. hasProServers is set before refreshView
   * runs at the end, so the view matches the new selection.
   */
  private void selectServer(ProxyServer selected) {
    List<ProxyServer> serverList = this.serverListPanel.getItems();
    boolean exists = false;

    List<ProxyServer> candidates = new ArrayList<>();
    int premiumCount = 0;
    for (int i = 0; i < serverList.size(); i++) {
      ProxyServer sp = serverList.get(i);
      if (!sp.banned) {
        if (sp.premium) {
          premiumCount++;
          candidates.add(0, sp);
        }
        else {
          candidates.add(sp);
        }

        // The panel's own instance replaces the argument, so later calls work on the listed object
        // and not on a stale copy.
        if ((selected != null) && (selected.host.equals(sp.host))) {
          exists = true;
          selected = sp;
        }
      }
    }

    this.hasProServers = (premiumCount > 0);
    this.serverListPanel.rebuildCells();

    // With every server banned, the first entry is selected even though it is banned.
    if (candidates.size() == 0) {
      this.serverListPanel.setSelectedIndex(0);
      this.serverListPanel.setFocused(this.serverListPanel.getSelected());
    } else if (exists) {
      this.serverListPanel.setSelected(selected);
      this.serverListPanel.setFocused(selected);
    }
    else {
      // Pick randomly among the premium servers when there are any, else among all
      int maxValue = premiumCount > 0 ? premiumCount : candidates.size();
      // With candidates [P2, P1, F1, F2] and premiumCount 2, ran is 0 or 1, so only a premium
      // server can be chosen; with no premium servers, any of the candidates can be.
      int ran = (int)(Math.random() * maxValue);
      this.serverListPanel.setSelected(candidates.get(ran));
      this.serverListPanel.setFocused(candidates.get(ran));
    }
    refreshView();
  }

  /**
   * Ticking the checkbox here as well keeps the checkbox state matching the enabled state of the
   * fields.
   */
  final void enableProxyFields() {
    this.hostField.setEnabled(true);
    this.proxyPortField.setEnabled(true);
    this.hostField.setBackground(Color.WHITE);
    this.proxyPortField.setBackground(Color.WHITE);
    this.useProxyCheckBox.setSelected(true);
  }

  final void disableProxyFields() {
    this.hostField.setEnabled(false);
    this.proxyPortField.setEnabled(false);
    this.hostField.setBackground(new Color(14737632));
    this.proxyPortField.setBackground(new Color(14737632));
    this.useProxyCheckBox.setSelected(false);
  }

  /**
   * Host of the focused entry in the server list, which may differ from the selected one.
   */
  public final String getCurrentServerHost() {
    return this.serverListPanel.getFocused().host;
  }

  public final String getProxyHost() {
    return this.proxyHost;
  }

  public final int getProxyPort() {
    return this.proxyPort;
  }

  public final int getKproxyPort() {
    return this.kproxyPort;
  }

  public final String getLogin() {
    return this.login;
  }

  public final String getPassword() {
    return this.password;
  }

  // Login, password and this machine's MAC address in one string
  public final String getCredentials() {
    // Format "login#password___KPA_MAC___mac"; a guest on a machine without a readable MAC gives
    // "*testuser#___KPA_MAC___NONE".
    return this.login + "#" + this.password + "___KPA_MAC___" + this.macAddress;
  }

  public final String getUpdateUrl() {
    return this.updateUrl;
  }

  public final String getNewServers()
  {
    return this.newServers;
  }

  public final UpdateManager getUpdateManager() {
    return this.updateManager;
  }

  /**
   * Posted to the event dispatch thread, so workers and the tray server can call it from any
   * thread.
   */
  public final void showMessage(String title, String msg, boolean isError) {
    SwingUtilities.invokeLater(new NotificationTask(this, isError, title, msg));
  }

  /**
   * TrayListener callback that brings the window back.
   */
  @Override
  public final void show()
  {
    showWindow();
  }

  /**
   * TrayListener callback that goes through the same confirmation as the menu.
   */
  @Override
  public final void exit()
  {
    confirmExit();
  }

  /**
   * Restores the window on the event dispatch thread, so it can be called from any thread.
   */
  final void showWindow()
  {
    SwingUtilities.invokeLater(new RestoreWindowTask(this));
  }

  /**
   * Close handling: if the window cannot be hidden to a tray, closing it is treated as a request
   * to exit.
   */
  static void hideOrConfirmExit(ProxyAgentController controller)
  {
    if (!controller.hideToTray()) {
      controller.confirmExit();
    }
  }

  /**
   * Each call creates a new kproxyPortField prefilled with the current port and stores it on the
   * controller, so the latest panel's field is the one that counts.
   */
  static JPanel createPortPanel(ProxyAgentController controller)
  {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());

    GridBagConstraints cs = new GridBagConstraints();

    cs.gridx = 0;
    cs.gridy = 0;
    cs.weightx = 1.0D;
    cs.insets = new Insets(0, 10, 10, 10);
    cs.fill = GridBagConstraints.HORIZONTAL;
    cs.gridwidth = 2;
    panel.add(new JLabel("<html><body>WARNING: Do not change this unless you know<br>what are you doing</body></html>"), cs);

    cs = new GridBagConstraints();

    cs.gridx = 0;
    cs.gridy = 1;
    cs.weightx = 0.0D;
    cs.insets = new Insets(0, 10, 0, 10);
    JLabel l = new JLabel("Port:");
    l.setPreferredSize(new Dimension(55, 30));
    l.setHorizontalAlignment(SwingConstants.RIGHT);
    panel.add(l, cs);

    cs = new GridBagConstraints();

    cs.gridx = 1;
    cs.gridy = 1;
    cs.weightx = 1.0D;
    cs.insets = new Insets(0, 0, 0, 10);
    cs.fill = GridBagConstraints.HORIZONTAL;
    controller.kproxyPortField = new JTextField();
    controller.kproxyPortField.setText(String.valueOf(controller.kproxyPort));
    panel.add(controller.kproxyPortField, cs);
    return panel;
  }

  /**
   * Always passes false, so no window change or success dialog follows the write.
   */
  static void saveFiles(ProxyAgentController controller, boolean exit) throws Exception
  {
    controller.writeFiles(false);
  }

  /**
   * Read-only text built from the loaded name, version, visit URL and contact values; null
   * properties appear as "null".
   */
  static JPanel createAboutPanel(ProxyAgentController controller)
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    JTextArea area = new JTextArea();
    area.setPreferredSize(new Dimension(300, 160));
    area.setEditable(false);
    area.setText(controller.appName + " Agent\n\nVersion: " + controller.version + 
      "\n\nVisit: " + controller.visitUrl + "\nContact: " + controller.email + 
      "\n\n\u00a9 Example Software Ltd. All rights reserved");
    panel.add(area);
    return panel;
  }

  /**
   * Switches to the guest account in memory only; nothing is written until a save runs.
   */
  static void showGuestView(ProxyAgentController controller)
  {
    controller.login = "*testuser";
    controller.password = "";
    controller.showLogin = true;
    controller.refreshView();
  }

  /**
   * Input on the whole content panel is blocked before the login worker starts, so the form cannot
   * change while it runs.
   */
  static void startLogin(ProxyAgentController controller)
  {
    InputBlocker.block(controller.contentPanel);
    LoginWorker worker = new LoginWorker(controller);
    worker.execute();
  }

  /**
   * Always saves with exit false, so the window is left as it is.
   */
  static void saveSettings(ProxyAgentController controller, boolean exit)
  {
    controller.saveAll(false);
  }

  static void showGetProDialog(ProxyAgentController controller)
  {
    JLabel label = new JLabel("<html><font size=5><b><center>HOW TO GET PRO ACCESS</center></b></font><br><font size=3>PRO Access grants to you unlimited access to KProxy Agent<br>and access to PRO servers which are faster and safer<br>than public ones.<br><br>Follow the next steps to get access to the PRO service.<br><br><b>1-. Go to proxyagent.example<br>2-. Create a KProxy Account if you don't have one<br>3-. Follow the steps to purchase your PRO access<br>4-. Login into KProxy Agent to your KProxy Account</b><br><br><br></font></html>");
    label.setFont(new Font(fontName, Font.PLAIN, 10));
    JOptionPane.showMessageDialog(controller.frame, label, "GET PRO", JOptionPane.PLAIN_MESSAGE);
  }

  /**
   * Guest credentials are set before the worker starts, so the worker sees the guest account.
   */
  static void startLogout(ProxyAgentController controller)
  {
    InputBlocker.block(controller.contentPanel);
    controller.login = "*testuser";
    controller.password = "";
    ConnectWorker worker = new ConnectWorker(controller);
    worker.execute();
  }

  /**
   * The view is rebuilt first so that usernameField refers to the newly created field before it
   * requests focus.
   */
  static void showLoginForm(ProxyAgentController controller)
  {
    controller.showLogin = false;
    controller.refreshView();
    controller.usernameField.requestFocus();
  }

  /**
   * Cancel restores the fields from the saved host and port. OK applies the fields, or clears the
   * proxy to null and -1 when the checkbox is unticked. Closing the dialog returns CLOSED_OPTION,
   * which ends the loop without the Cancel reset.
   */
  static void showProxyConfiguration(ProxyAgentController controller)
  {
    JPanel panel = controller.proxyConfigPanel;
    // -2 keeps the dialog open until it is cancelled or valid settings are saved
    int option = -2;
    while (option == -2) {
      option = JOptionPane.showConfirmDialog(controller.frame, panel, "Proxy configuration", JOptionPane.OK_CANCEL_OPTION);
      if (option == JOptionPane.CANCEL_OPTION) {
        controller.hostField.setText("");
        controller.proxyPortField.setText("");
        if (controller.proxyHost != null) {
          controller.hostField.setText(controller.proxyHost);
          if (controller.proxyPort > 0) {
            controller.proxyPortField.setText(String.valueOf(controller.proxyPort));
          }
          controller.enableProxyFields();
        }
        else {
          controller.disableProxyFields();
        }
      }
      else if (option == JOptionPane.OK_OPTION) {
        String oldHost = controller.proxyHost;
        int oldPort = controller.proxyPort;
        try {
          if (controller.useProxyCheckBox.isSelected()) {
            // A blank host is accepted after trimming; only the port is validated.
            controller.proxyHost = controller.hostField.getText().trim();
            try {
              controller.proxyPort = Integer.parseInt(controller.proxyPortField.getText());
            } catch (Exception ex) {
              throw new Exception("Port must be a number");
            }
          }
          else {
            controller.proxyHost = null;
            controller.proxyPort = -1;
          }
          // saveAll reports its own errors, so only a bad port reaches the catch below. For
          // example, "abc" restores the old values, shows "Port must be a number", and reopens the
          // dialog.
          controller.saveAll(false);
        } catch (Exception ex) {
          option = -2;
          controller.proxyHost = oldHost;
          controller.proxyPort = oldPort;
          JOptionPane.showMessageDialog(controller.frame, ex.getMessage(), "Proxy settings", JOptionPane.WARNING_MESSAGE);
        }
      }
    }
  }
}
