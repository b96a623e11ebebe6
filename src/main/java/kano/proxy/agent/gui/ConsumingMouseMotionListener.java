package kano.proxy.agent.gui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Motion counterpart of ConsumingMouseListener. It is stateless, so InputBlocker can share one
 * instance across all blocked windows.
 */
final class ConsumingMouseMotionListener extends MouseMotionAdapter {
	/**
	 * Consumes the mouse event and does nothing else.
	 * @param     event The mouse event argument.
	 */
	public final void mouseMoved(final MouseEvent event) {
		event.consume();
	} // End of mouseMoved().

	/**
	 * Consumes the mouse event and does nothing else.
	 * @param     event The mouse event argument.
	 */
	public final void mouseDragged(final MouseEvent event) {
		event.consume();
	} // End of mouseDragged().
} // End of class ConsumingMouseMotionListener.
