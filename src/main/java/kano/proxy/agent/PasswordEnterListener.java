/*
 * Enter-key handler on the password field that clicks the login button unless the password is
 * empty after trimming, in which case nothing happens.
 */
package kano.proxy.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PasswordEnterListener
implements ActionListener {
    private ProxyAgentController o;

    PasswordEnterListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void actionPerformed(ActionEvent e) {
        if (this.o.passwordField.getText().trim().length() == 0) {
            return;
        }
        this.o.loginButton.doClick();
    }
}
