/*
 * Callback that the relays invoke once their copy loop ends, whether normally or by error.
 */
package kano.proxy.http;

public interface CloseListener {
	void onClose();
}
