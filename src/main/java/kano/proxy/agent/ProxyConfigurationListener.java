/*
 * Action handler that opens the controller's proxy configuration through its static
 * showProxyConfiguration step.
 */
package kano.proxy.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProxyConfigurationListener
implements ActionListener {
    private ProxyAgentController o;

    ProxyConfigurationListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void actionPerformed(ActionEvent e) {
        ProxyAgentController.showProxyConfiguration(this.o);
    }
}
