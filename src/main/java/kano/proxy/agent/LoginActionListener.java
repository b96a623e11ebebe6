/*
 * Action handler that starts the login flow through the controller's static startLogin step,
 * passing the controller in.
 */
package kano.proxy.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LoginActionListener
implements ActionListener {
    private ProxyAgentController o;

    LoginActionListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void actionPerformed(ActionEvent e) {
        ProxyAgentController.startLogin(this.o);
    }
}
