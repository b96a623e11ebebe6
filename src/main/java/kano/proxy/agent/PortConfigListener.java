/*
 * Edits the agent port in a loop of OK/Cancel dialogs. A number that parses is stored on the
 * controller, saved to disk and followed by a restart notice. A parse or save error shows a
 * warning and reopens the dialog.
 */
package kano.proxy.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

final class PortConfigListener
implements ActionListener {
    private ProxyAgentController o;

    PortConfigListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void actionPerformed(ActionEvent e) {
        JPanel panel = ProxyAgentController.createPortPanel(this.o);
        // -2 matches none of the dialog's result codes and keeps the loop running; Cancel or
        // closing the dialog returns another code and ends it.
        int result = -2;
        while (result == -2) {
            if ((result = JOptionPane.showConfirmDialog(this.o.frame, panel, "Edit " + this.o.appName + " Agent port", JOptionPane.OK_CANCEL_OPTION)) == JOptionPane.OK_OPTION) {
                try {
                    this.o.kproxyPort = Integer.parseInt(this.o.kproxyPortField.getText());
                    ProxyAgentController.saveFiles(this.o, false);
                    JOptionPane.showMessageDialog(this.o.frame, "Restart " + this.o.appName + " Agent to finish the changes", this.o.appName + " Agent port configuration", JOptionPane.INFORMATION_MESSAGE);
                }
                catch (Exception exc) {
                    JOptionPane.showMessageDialog(this.o.frame, exc instanceof NumberFormatException ? "Port must be a number" : exc.getMessage(), this.o.appName + " Agent port configuration", JOptionPane.WARNING_MESSAGE);
                    // Resetting to -2 after a failure reopens the same panel, so the user can
                    // correct the entry.
                    result = -2;
                }
            }
        }
    }
}
