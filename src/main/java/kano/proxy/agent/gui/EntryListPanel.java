/*
 * Scrollable list of proxy servers, drawn as one ServerEntryPanel cell per item over a translucent
 * grey backdrop. Callers fill the list from getItems and then call rebuildCells, which builds the
 * cells from items in order. selectedIndex and focusedIndex are independent indices, each -1 when
 * unset, and each change to them ends in refreshCells, which pushes both flags into every cell.
 * Clicks, double clicks and the context menu report back through ClickListener, ConnectAction and
 * BanToggleAction, which read and write these package-visible fields.
 */
package kano.proxy.agent.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import kano.proxy.agent.ProxyServer;

public final class EntryListPanel extends JComponent {

    private JPanel panel = null;
    private JScrollPane scrollPane = null;
    private List<ProxyServer> items = new ArrayList<>();
    /**
     * Package-visible so the listeners can map a clicked cell back to its index.
     */
    List<ServerEntryPanel> cells = new ArrayList<>();
    /**
     * Index into items of the selected row, -1 for none; it may differ from focusedIndex.
     */
    int selectedIndex = -1;
    int focusedIndex = -1;
    
    public EntryListPanel() {
        
        setOpaque(false);
        panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new VerticalLayout());

        scrollPane = new JScrollPane(panel);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.getVerticalScrollBar().setUI(new KProxyScrollBarUI());
        scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(15,15));
        // Each wheel or arrow step scrolls 20 pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        scrollPane.getVerticalScrollBar().setOpaque(false);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        
        setLayout(new BorderLayout());
        add(scrollPane);
        
        // The scroll pane and viewport must also be non-opaque, or they would paint over the
        // backdrop drawn in paintComponent.
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.getViewport().setBorder(null);
        scrollPane.setViewportBorder(null);
        
    }
    
    @Override
    public final void paintComponent(Graphics g) {
        
        Color oldColor = g.getColor();
        // Alpha 200 of 255 leaves what lies behind the list partly visible; the old color is
        // restored before the normal painting.
        g.setColor(new Color(226, 226, 226, 200));
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(oldColor);
        super.paintComponent(g);
        
    }
    
    public final void showContextMenu(ServerEntryPanel p, MouseEvent evt) {
        
        JPopupMenu menu = new JPopupMenu();
        JMenuItem item = null;
        
        // Both items appear only for a cell other than the focused one; with no focus (-1) every
        // cell gets them, and the index check comes first so cells.get never sees -1.
        if (!((focusedIndex >= 0) && (p == cells.get(focusedIndex)))) {
            (item = new JMenuItem()).setIcon(ServerEntryPanel.onIcon);
            item.setText("Connect to server");
            item.addActionListener(new ConnectAction(this));
            menu.add(item);
        }

        if (!((focusedIndex >= 0) && (p == cells.get(focusedIndex)))) {
            (item = new JMenuItem()).setIcon(ServerEntryPanel.bannedIcon);
            if (p.getServer().banned) {
                item.setText("Remove ban mark");
            } else {
                item.setText("Mark as banned");
            }
            item.addActionListener(new BanToggleAction(this, p));
            menu.add(item);
        }

        // Event coordinates are relative to the clicked cell, so the menu opens at the pointer.
        menu.show(p, evt.getX(), evt.getY());
        
    }
    
    /**
     * Returns the live list, not a copy; after changing it, call rebuildCells so the cells match.
     */
    public final List<ProxyServer> getItems() {
        return items;
    }
    
    public final ProxyServer getSelected() {
        
        if (selectedIndex == -1) {
            return null;
        } else {
            return items.get(selectedIndex);
        }
        
    }
    
    public final ProxyServer getFocused() {
        
        if (focusedIndex == -1) {
            return null;
        } else {
            return items.get(focusedIndex);
        }
        
    }
    
    public final void setSelectedIndex(int i) {
        
        // Accepts -1 through items.size()-1, where -1 clears the selection; with 3 items, 2 is
        // accepted and 3 throws.
        if (i < items.size() && i >= -1) {
            selectedIndex = i;
            refreshCells();
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
        
    }
    
    public final void setSelected(ProxyServer s) {
        // A server not in the list gives -1 and so clears the selection.
        setSelectedIndex(items.indexOf(s));
    }
    
    public final void setFocused(ProxyServer s) {
        
        // indexOf only yields -1 to size()-1, so the check below always passes; an unknown server
        // clears the focus.
        int index = items.indexOf(s);
        
        if (index < items.size() && index >= -1) {
            focusedIndex = index;
            refreshCells();
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
        
    }
    
    public final void rebuildCells() {
        
        // Old cells and their listeners are dropped before fresh ones are built.
        panel.removeAll();
        cells = new ArrayList<>();
        
        for (int i = 0; i < items.size(); i++) {
            
            try {
                ProxyServer s = items.get(i);
                ServerEntryPanel entry = new ServerEntryPanel(s, this);
                panel.add(entry);
                cells.add(entry);
                entry.addMouseListener(new ClickListener(this));
            } catch (Throwable t) {
                // A failing item is logged and skipped, and the loop goes on with the next one.
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "...", t);
            }
            
        }
        
        // Reapplies the current indices to the new cells.
        refreshCells();
        
    }
    
    public final void refreshCells() {
        
        for (int i = 0; i < cells.size(); i++) {
            ServerEntryPanel entry = cells.get(i);
            // One cell can be both selected and focused.
            entry.setState(i == selectedIndex, i == focusedIndex);
        }
        
        repaint();
        
    }
    
}
