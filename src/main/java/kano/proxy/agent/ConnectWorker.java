/*
 * Rechecks the login off the event thread through the update manager, marks the login view to be
 * shown and saves settings, then refreshes the view back on the event thread.
 */
package kano.proxy.agent;

import javax.swing.SwingWorker;

import kano.proxy.agent.gui.InputBlocker;

final class ConnectWorker
extends SwingWorker {
    private ProxyAgentController o;

    ConnectWorker(ProxyAgentController o) {
        this.o = o;
    }

    protected final Object doInBackground() {
        try {
            this.o.updateManager.checkLogin();
            this.o.showLogin = true;
            ProxyAgentController.saveSettings(this.o, false);
        }
        catch (Exception ex) {
            // Failures are only printed, so done still refreshes the view and unblocks input.
            ex.printStackTrace();
        }
        return null;
    }

    protected final void done() {
        try {
            this.o.refreshView();
        }
        finally {
            // Kept in finally so the content panel is unblocked even if refreshView throws.
            InputBlocker.unblock(this.o.contentPanel);
        }
    }
}
