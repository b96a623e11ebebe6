/*
 * Text-less button whose image-button UI paints only a centred icon, with no opaque background
 * behind it.
 */
package kano.proxy.agent.gui;

import javax.swing.Icon;
import javax.swing.JButton;

public final class ImageButton extends JButton {

	public ImageButton() {
		this(null);

		initUi();
	}

	public ImageButton(Icon icon) {
		super(null, icon);

		initUi();
	}

	private void initUi() {

		setOpaque(false);

		setUI(new KProxyImageButtonUI());
	}
}
