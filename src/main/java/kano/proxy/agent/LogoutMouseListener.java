/*
 * Mouse handler that starts logout through the controller on a click with any mouse button.
 */
package kano.proxy.agent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class LogoutMouseListener
extends MouseAdapter {
    private ProxyAgentController o;

    LogoutMouseListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void mouseClicked(MouseEvent e) {
        ProxyAgentController.startLogout(this.o);
    }
}
