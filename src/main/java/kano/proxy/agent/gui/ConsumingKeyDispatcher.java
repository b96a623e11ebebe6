package kano.proxy.agent.gui;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

final class ConsumingKeyDispatcher implements KeyEventDispatcher {
	
	/**
	 * Consumes the key event by returning true.
	 * @param     keyEvent The key event argument.
	 */
	public final boolean dispatchKeyEvent(final KeyEvent keyEvent) {
		// Returning true tells the focus manager the event is handled, so no component receives
		// it.
		return true;
	} // End of dispatchKeyEvent().
} // End of class ConsumingKeyDispatcher.
