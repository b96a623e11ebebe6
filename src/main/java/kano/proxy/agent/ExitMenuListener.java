/*
 * Menu action handler that hands off to the controller's hide-or-confirm-exit step rather than
 * confirming exit directly.
 */
package kano.proxy.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitMenuListener
implements ActionListener {
    private ProxyAgentController o;

    ExitMenuListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void actionPerformed(ActionEvent e) {
        ProxyAgentController.hideOrConfirmExit(this.o);
    }
}
