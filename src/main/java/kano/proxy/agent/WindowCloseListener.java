/*
 * Sends a request to close the frame to the controller's exit confirmation.
 */
package kano.proxy.agent;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseListener
extends WindowAdapter {
    private ProxyAgentController o;

    WindowCloseListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void windowClosing(WindowEvent e) {
        this.o.confirmExit();
    }
}
