/*
 * Enter-key handler for the login form that does nothing when the username is empty, moves focus
 * to an empty password field, and otherwise clicks the login button.
 */
package kano.proxy.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LoginFieldsListener
implements ActionListener {
    private ProxyAgentController o;

    LoginFieldsListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void actionPerformed(ActionEvent e) {
        // Empty means empty after trimming, so a field of only spaces counts as missing.
        if (this.o.usernameField.getText().trim().length() == 0) {
            return;
        }
        if (this.o.passwordField.getText().trim().length() == 0) {
            this.o.passwordField.requestFocus();
            return;
        }
        this.o.loginButton.doClick();
    }
}
