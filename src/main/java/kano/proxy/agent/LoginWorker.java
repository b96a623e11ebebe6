/*
 * Logs in off the event thread: the background step copies the typed username and password into
 * the controller, rechecks the login through the update manager and saves settings, keeping any
 * exception for done. On the event thread, done reports a failure, refreshes the view, puts focus
 * on the username field if it is empty or else on the password field, and finally unblocks the
 * content panel.
 */
package kano.proxy.agent;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import kano.proxy.agent.gui.InputBlocker;

final class LoginWorker
extends SwingWorker {
    private ProxyAgentController o;
    /**
     * Written by doInBackground and read by done; null means every login step completed.
     */
    private Exception exception = null;

    LoginWorker(ProxyAgentController o) {
        this.o = o;
    }

    protected final Object doInBackground() {
        try {
            this.o.login = this.o.usernameField.getText();
            this.o.password = this.o.passwordField.getText();
            this.o.updateManager.checkLogin();
            this.o.showLogin = true;
            ProxyAgentController.saveSettings(this.o, false);
        }
        catch (Exception e) {
            this.exception = e;
        }
        return null;
    }

    protected final void done() {
        try {
            if (this.exception != null) {
                Exception e = this.exception;
                e.printStackTrace();
                // A message containing LOGIN_ERROR is treated as rejected credentials and clears
                // the stored password; any other failure is reported as a connection problem
                // through both a notification and a dialog.
                if (e.getMessage().contains("LOGIN_ERROR")) {
                    this.o.password = "";
                    JOptionPane.showMessageDialog(this.o.frame, "Invalid Login/Password", "Login error", JOptionPane.WARNING_MESSAGE);
                } else {
                    ProxyAgentController.getInstance().showMessage("KProxy Agent: Unable to connect to KProxy Server", "Please, check your KProxy Agent configuration.\nIf you can't fix the problem, please, check the KProxy forum or send an email to support@vendor.example, we will help you to make it work.", true);
                    JOptionPane.showMessageDialog(this.o.frame, "Unable to connect to KProxy Server", "Login error", JOptionPane.WARNING_MESSAGE);
                }
            }
            this.o.refreshView();
            if (this.o.usernameField.getText().length() == 0) {
                this.o.usernameField.requestFocus();
            } else {
                this.o.passwordField.requestFocus();
            }
        }
        finally {
            InputBlocker.unblock(this.o.contentPanel);
        }
    }
}
