/*
 * Action handler that shows the controller's main window through its showWindow step.
 */
package kano.proxy.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ShowActionListener
implements ActionListener {
    private ProxyAgentController o;

    ShowActionListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void actionPerformed(ActionEvent e) {
        this.o.showWindow();
    }
}
