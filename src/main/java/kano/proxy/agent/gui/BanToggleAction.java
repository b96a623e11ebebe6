/*
 * Context-menu action that flips the banned flag on one entry's server and redraws the owning
 * list.
 */
package kano.proxy.agent.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BanToggleAction implements ActionListener {
    
    private EntryListPanel owner = null;
    private final ServerEntryPanel entry;
    
    BanToggleAction(EntryListPanel owner, ServerEntryPanel entry) {
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        
        entry.getServer().banned = !entry.getServer().banned;
        // Assigned directly, skipping the bounds check and extra refresh of setSelectedIndex.
        owner.selectedIndex = owner.focusedIndex;
        owner.refreshCells();
        
    }
    
}
