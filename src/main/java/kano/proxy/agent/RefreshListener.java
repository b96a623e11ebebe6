package kano.proxy.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RefreshListener
implements ActionListener {
    private ProxyAgentController o;

    RefreshListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void actionPerformed(ActionEvent e) {
        this.o.confirmExit();
    }
}
