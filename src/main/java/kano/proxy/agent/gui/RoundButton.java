/*
 * Button painted by the rounded gradient UI and transparent outside its shape. Its empty
 * paintBorder leaves only the UI's own outline.
 */
package kano.proxy.agent.gui;

import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JButton;

public final class RoundButton extends JButton {

	public RoundButton() {
		this(null, null);
	}
	
	public RoundButton(String text) {
		this(text, null);
	}
	
	private RoundButton(String text, Icon icon) {
		super(text, icon);
		
		initUi();
	}
	
	private void initUi() {
		
		setOpaque(false);
		
		setUI(new KProxyButtonUI());
	}
	
	public final void paintBorder(Graphics g) {
		
	}
}
