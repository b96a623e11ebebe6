/*
 * Shows the about box as an information dialog over the controller's frame, using the panel the
 * controller builds and a title made from the app name.
 */
package kano.proxy.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class AboutActionListener
implements ActionListener {
    private ProxyAgentController o;

    AboutActionListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void actionPerformed(ActionEvent e) {
        JOptionPane.showMessageDialog(this.o.frame, ProxyAgentController.createAboutPanel(this.o), "About " + this.o.appName + " Agent", JOptionPane.INFORMATION_MESSAGE);
    }
}
