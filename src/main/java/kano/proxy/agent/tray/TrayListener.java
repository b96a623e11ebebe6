/*
 * Callbacks invoked when the tray connection receives a show or exit command.
 */
package kano.proxy.agent.tray;

public interface TrayListener {
	
	void show();
	void exit();

}
