/*
 * Text field drawn as a transparent pill, with an empty border that keeps text off the curved
 * ends.
 */
package kano.proxy.agent.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

public final class RoundTextField extends JTextField {

	public RoundTextField(int cols) {
		super(cols);
		
		setOpaque(false);
		
		setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
	}
	
	protected final void paintComponent(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		
		Graphics2D g2d = (Graphics2D)g;
	    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

	    g.setColor(getBackground());
	    
	    // The arc equals the height, so a 30-pixel-high field gets fully round ends. The fill
	    // comes before the text is painted on top.
	    g.fillRoundRect(0, 0, w, h, h, h);
	    
	    super.paintComponent(g);
	}
}
