/*
 * Mouse handler that switches the controller to the guest view on a click with any mouse button.
 */
package kano.proxy.agent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class GuestViewMouseListener
extends MouseAdapter {
    private ProxyAgentController o;

    GuestViewMouseListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void mouseClicked(MouseEvent e) {
        ProxyAgentController.showGuestView(this.o);
    }
}
