/*
 * Handles clicks on a server row's status icon. Any click selects the row's server, a right click
 * opens the list's context menu, and other clicks may request direct selection.
 */
package kano.proxy.agent.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

final class ServerEntryMouseListener extends MouseAdapter {
	
	private ServerEntryPanel row = null;
	
	ServerEntryMouseListener(ServerEntryPanel row){
		this.row = row;
	}		
	
	public final void mouseClicked(MouseEvent e) {
		
		this.row.list.setSelected(this.row.server);
		
		if(SwingUtilities.isRightMouseButton(e)) {
			
			this.row.list.showContextMenu(this.row, e);
			
			return;
		}

		// Fires on a single click while the idle icon shows, or on any multi-click. The comparison
		// is by icon reference.
		if(this.row.iconLabel.getIcon() == ServerEntryPanel.offIcon || e.getClickCount() > 1) {

			this.row.list.firePropertyChange("DIRECT_SELECTION" , false , true);
		}
	}
	
	public final void  mouseEntered(MouseEvent e) {
		super.mouseEntered(e);
	}
	
	public final void mouseExited(MouseEvent e) {
		super.mouseExited(e);
	}
}
