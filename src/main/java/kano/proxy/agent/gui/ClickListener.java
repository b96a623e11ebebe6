/*
 * Mouse handler attached to each list cell: any click first selects that cell in the owning list,
 * then a right click opens its context menu and a double click fires the list's DIRECT_SELECTION
 * property change.
 */
package kano.proxy.agent.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

final class ClickListener extends MouseAdapter {
    
    private EntryListPanel owner = null;
    
    ClickListener(EntryListPanel owner) {
        super();
        this.owner = owner;
    }
        
    @Override
    public final void mouseClicked(MouseEvent evt) {
        
        ServerEntryPanel s = (ServerEntryPanel) evt.getSource();
        // A cell missing from cells gives indexOf -1, which setSelectedIndex accepts as clearing
        // the selection.
        owner.setSelectedIndex(owner.cells.indexOf(s));

        if (SwingUtilities.isRightMouseButton(evt)) {
            owner.showContextMenu(s, evt);
        } else if (evt.getClickCount() > 1) {
            owner.firePropertyChange("DIRECT_SELECTION", false, true);
        }
        
    }
        
    @Override
    public final void mouseEntered(MouseEvent evt) {
        super.mouseEntered(evt);
    }
        
    @Override
    public final void mouseExited(MouseEvent evt) {
        super.mouseExited(evt);
    }
    
}
