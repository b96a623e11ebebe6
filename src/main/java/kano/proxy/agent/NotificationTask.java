/*
 * Optionally restores the window, then shows a notification through the tray server when one
 * exists and through the tray icon balloon otherwise.
 */
package kano.proxy.agent;

import java.awt.TrayIcon;

final class NotificationTask
implements Runnable {
    private ProxyAgentController o;
    private final boolean restoreWindow;
    private final String title;
    private final String info;

    NotificationTask(ProxyAgentController o, boolean restoreWindow, String title, String info) {
        this.o = o;
        this.restoreWindow = restoreWindow;
        this.title = title;
        this.info = info;
    }

    public final void run() {
        if (this.restoreWindow) {
            this.o.showWindow();
        }
        long now = System.currentTimeMillis();
        // A notification within 10 seconds of the last one is dropped: a last notification at 1000
        // ms and now at 8000 ms gives 7000, so nothing is shown, though the window is still
        // restored.
        if (now - this.o.lastNotification > 10000L) {
            if (this.o.trayServer == null) {
                this.o.trayIcon.displayMessage(this.title, this.info, TrayIcon.MessageType.INFO);
            } else {
                this.o.trayServer.sendMessage(this.title, this.info);
            }
            this.o.lastNotification = now;
        }
    }
}
