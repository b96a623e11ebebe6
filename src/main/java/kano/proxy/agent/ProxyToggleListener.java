/*
 * Keeps the proxy fields in step with the use-proxy checkbox, enabling them when it is selected
 * and disabling them when it is cleared.
 */
package kano.proxy.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProxyToggleListener
implements ActionListener {
    private ProxyAgentController o;

    ProxyToggleListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void actionPerformed(ActionEvent e) {
        if (this.o.useProxyCheckBox.isSelected()) {
            this.o.enableProxyFields();
        } else {
            this.o.disableProxyFields();
        }
    }
}
