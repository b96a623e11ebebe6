package kano.proxy.agent.gui;

import java.awt.Cursor;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

/**
 * This class uses an input blocking technique to make a part of the graphical
 * user interface to be unavailable for the user.
 */
public final class InputBlocker {

	/**
	 * block() and unblock() need the component inside a displayed RootPaneContainer, such as a
	 * JFrame. Otherwise the ancestor is null or the cast fails, and the call throws.
	 */
	private static Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	private static Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	/**
	 * unblock() must remove these exact instances, so they are kept as shared constants rather
	 * than created per call.
	 */
	private static final MouseAdapter mouseBlocker = new ConsumingMouseListener();

	/** A canned mouse motion listener to consume all mouse motion events and does nothing else. */
	private static final MouseMotionAdapter motionBlocker = new ConsumingMouseMotionListener();

	/** A canned key listener to consume all key events. */
	private static final KeyEventDispatcher keyBlocker = new ConsumingKeyDispatcher();

	/**
	 * Private constructor, this class contains static methods only.
	 */
	private InputBlocker() {
		super();
	}

	/**
	 * Blocks all key and mouse events from reaching the argument component.
	 * Call method unblock() to unblock the component again.
	 * 
	 * @param     component The component to block.
	 * @throws    NullPointerException If the argument is null.
	 */
	public static void block(final JComponent component) {
		((RootPaneContainer) component.getTopLevelAncestor()).getGlassPane().setCursor(waitCursor);
		((RootPaneContainer) component.getTopLevelAncestor()).getGlassPane().addMouseListener(mouseBlocker);
		((RootPaneContainer) component.getTopLevelAncestor()).getGlassPane().addMouseMotionListener(motionBlocker);
		((RootPaneContainer) component.getTopLevelAncestor()).getGlassPane().setVisible(true);
		((RootPaneContainer) component.getTopLevelAncestor()).getGlassPane().requestFocus();
		// Registered with the global focus manager, so while it is installed every key event is
		// swallowed in every window, not only this one.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyBlocker);
	} // End of block().

	/**
	 * Unblocks all key and mouse events from reaching the argument component.
	 * Use this method after the call to block().
	 * 
	 * @param     component The component to unblock.
	 * @throws    NullPointerException If the argument is null.
	 */
	public static void unblock(final JComponent component) {
		((RootPaneContainer) component.getTopLevelAncestor()).getGlassPane().setCursor(defaultCursor);
		((RootPaneContainer) component.getTopLevelAncestor()).getGlassPane().removeMouseListener(mouseBlocker);
		((RootPaneContainer) component.getTopLevelAncestor()).getGlassPane().removeMouseMotionListener(motionBlocker);
		// There is one shared dispatcher, so unblocking any component re-enables keys for every
		// window still blocked.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyBlocker);
		((RootPaneContainer) component.getTopLevelAncestor()).getGlassPane().setVisible(false);
	} // End of unblock().
}
