/*
 * Brings the frame back from hidden or minimized by clearing the iconified bit and setting normal
 * state. It makes the frame always-on-top only around toFront and the focus request, then clears
 * that flag.
 */
package kano.proxy.agent;

import java.awt.Frame;

final class RestoreWindowTask
implements Runnable {
    private ProxyAgentController o;

    RestoreWindowTask(ProxyAgentController o) {
        this.o = o;
    }

    public final void run() {
        this.o.frame.setVisible(true);
        int extendedState = this.o.frame.getExtendedState();
        extendedState &= ~Frame.ICONIFIED;
        this.o.frame.setExtendedState(extendedState);
        this.o.frame.setState(Frame.NORMAL);
        this.o.frame.setAlwaysOnTop(true);
        this.o.frame.toFront();
        this.o.frame.requestFocus();
        this.o.frame.setAlwaysOnTop(false);
    }
}
