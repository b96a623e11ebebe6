/*
 * Menu action that fires the list's DIRECT_SELECTION property change from false to true, the same
 * event a double click on a cell fires.
 */
package kano.proxy.agent.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConnectAction implements ActionListener {
    
    private EntryListPanel owner = null;
    
    ConnectAction(EntryListPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        owner.firePropertyChange("DIRECT_SELECTION", false, true);   
    }
    
}
