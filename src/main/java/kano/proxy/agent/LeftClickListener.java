/*
 * Mouse handler that brings the controller's window back on a primary-button click; clicks with
 * other buttons are ignored.
 */
package kano.proxy.agent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class LeftClickListener
extends MouseAdapter {
    private ProxyAgentController o;

    LeftClickListener(ProxyAgentController o) {
        this.o = o;
    }

    public final void mouseClicked(MouseEvent me) {
        if (me.getButton() == MouseEvent.BUTTON1) {
            this.o.showWindow();
        }
    }
}
