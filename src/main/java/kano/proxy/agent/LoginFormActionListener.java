/*
 * Action handler that asks the controller to display the login form.
 */
package kano.proxy.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LoginFormActionListener
implements ActionListener {
    private ProxyAgentController o;

    LoginFormActionListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void actionPerformed(ActionEvent e) {
        ProxyAgentController.showLoginForm(this.o);
    }
}
