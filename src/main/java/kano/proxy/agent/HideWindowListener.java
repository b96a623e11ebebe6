/*
 * Action handler that hides the controller's frame without disposing it, so it can be shown again
 * later.
 */
package kano.proxy.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HideWindowListener
implements ActionListener {
    private ProxyAgentController o;

    HideWindowListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void actionPerformed(ActionEvent e) {
        this.o.frame.setVisible(false);
    }
}
