/*
 * Mouse handler that opens the controller's get-pro dialog on a click with any mouse button.
 */
package kano.proxy.agent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class GetProMouseListener
extends MouseAdapter {
    private ProxyAgentController o;

    GetProMouseListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void mouseClicked(MouseEvent e) {
        ProxyAgentController.showGetProDialog(this.o);
    }
}
