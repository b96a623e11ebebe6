/*
 * Builds one row of a server list: a status icon on the left, the server name in the centre, and a
 * country flag with a country-name tooltip on the right. The status icon reflects connected,
 * banned and premium state and is recomputed on each setState call. The icon's mouse listener
 * reads the package-visible fields to select the server and react to clicks.
 */
package kano.proxy.agent.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kano.proxy.agent.ProxyAgentController;
import kano.proxy.agent.ProxyServer;

public class ServerEntryPanel extends JPanel {

	JLabel iconLabel = new JLabel();

	private JLabel nameLabel = new JLabel();
	
	private JLabel flagLabel = new JLabel();
	
	ProxyServer server = null;

	/**
	 * Shared status icons. The mouse listener compares the label's icon to offIcon by reference,
	 * so these instances must be reused rather than recreated.
	 */
	public static final Icon offIcon = new ImageIcon(ServerEntryPanel.class.
		getResource("/resources/server_off.png"));
	
	public static final Icon bannedIcon = new ImageIcon(ServerEntryPanel.class.
			getResource("/resources/banned.png"));

	public static final Icon onIcon = new ImageIcon(ServerEntryPanel.class.
		getResource("/resources/server_on.png"));

	private static final Color selectedBackground = new Color(235, 235, 235);
	
	private boolean connected = false;
	
	EntryListPanel list = null;

	public ServerEntryPanel(ProxyServer server, EntryListPanel list) {
		super();
		
		setOpaque(false);
		
		this.server = server;
		
		this.list = list;

		setLayout(new BorderLayout());

		setBorder(BorderFactory.createEmptyBorder(0,10,0,10));
		
		iconLabel.setPreferredSize(new Dimension(30, 25));
		flagLabel.setPreferredSize(new Dimension(30, 25));

		nameLabel.setFont(new Font(ProxyAgentController.fontName, Font.BOLD, 14));

        nameLabel.setBorder(BorderFactory.createEmptyBorder(3,10,3,0));

		nameLabel.setText(server.name);
		
		flagLabel.setIcon(flagIcon(server.country));
		
		flagLabel.setToolTipText(CountryNames.getInstance().lookup(server.country));

		add(iconLabel, BorderLayout.WEST);  
		add(nameLabel, BorderLayout.CENTER);
		add(flagLabel, BorderLayout.EAST);

		// The initial icon is set with connected still false, so a new row shows either banned or
		// idle.
		updateIcon();

		// Only the status icon receives clicks, not the name or flag.
		iconLabel.addMouseListener(new ServerEntryMouseListener(this));

	}
	
	private void updateIcon() {
		// Connected takes priority over banned. Otherwise the idle icon shows, with a tooltip
		// chosen by the premium flag.
		if ( connected ) {
			iconLabel.setIcon(onIcon);			
			iconLabel.setToolTipText("Connected");
		}
		else if(server.banned) {
			iconLabel.setIcon(bannedIcon);			
			iconLabel.setToolTipText("Server marked as banned");
		}
		else {
			iconLabel.setIcon(offIcon);
			
			if(!server.premium) {
				iconLabel.setToolTipText("Connect to public server");
			}
			else {
				iconLabel.setToolTipText("Connect to PRO server");
			}
		}
	}
	
	public final void setState(boolean selected, boolean connected) {
		this.connected = connected;
		
		updateIcon();
		
		// Unselected rows turn transparent, so the selected background colour appears only while
		// selected.
		if(selected) {
			setOpaque(true);
		    setBackground(selectedBackground);
		}
		else {
			setOpaque(false);
		}
	}

	private Icon flagIcon(String name) {
		try {
			// The path is built from the country code. For example, code fr on a premium server
			// gives /resources/fr_flag_pro.png. A missing resource yields a null URL, which the
			// ImageIcon constructor rejects, so the US flag is used instead.
			Icon icon = new ImageIcon(getClass().getResource("/resources/" + name +
				"_flag" + (server.premium ? "_pro":"") + ".png"));

			return icon;
		}catch(Exception e) {
			return new ImageIcon(getClass().getResource("/resources/us_flag.png"));
		}
	}
	
	public final ProxyServer getServer() {
		return server;
	}
}
