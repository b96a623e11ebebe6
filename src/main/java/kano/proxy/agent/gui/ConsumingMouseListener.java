package kano.proxy.agent.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Consumes every press, release, click, enter and exit event. It keeps no state, so InputBlocker
 * shares one instance across every glass pane it blocks and later removes that same instance.
 */
final class ConsumingMouseListener extends MouseAdapter {
	/**
	 * Consumes the mouse event.
	 * @param     event The mouse event argument.
	 */
	public final void mouseReleased(final MouseEvent event) {
		event.consume();
	} // End of mouseReleased().

	/**
	 * Consumes the mouse event.
	 * @param     event The mouse event argument.
	 */
	public final void mousePressed(final MouseEvent event) {
		event.consume();
	} // End of mousePressed().

	/**
	 * Consumes the mouse event.
	 * @param     event The mouse event argument.
	 */
	public final void mouseExited(final MouseEvent event) {
	  event.consume();
	} // End of mouseExited().

	/**
	 * Consumes the mouse event.
	 * @param     event The mouse event argument.
	 */
	public final void mouseEntered(final MouseEvent event) {
	  event.consume();
	} // End of mouseEntered().

	/**
	 * Consumes the mouse event.
	 * @param     event The mouse event argument.
	 */
	public final void mouseClicked(final MouseEvent event) {
		event.consume();
	} // End of mouseClicked().
} // End of class ConsumingMouseListener.
