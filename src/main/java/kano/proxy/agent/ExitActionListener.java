/*
 * Action handler that asks the controller to confirm exit, the same step the window-close handler
 * takes.
 */
package kano.proxy.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitActionListener
implements ActionListener {
    private ProxyAgentController o;

    ExitActionListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void actionPerformed(ActionEvent e) {
        this.o.confirmExit();
    }
}
