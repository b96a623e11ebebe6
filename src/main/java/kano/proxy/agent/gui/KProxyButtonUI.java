/*
 * Paints buttons as rounded rectangles inset five pixels on every side. The fill is a
 * white-to-fill-colour vertical gradient, with a two-pixel outline. The pressed fill is flat in
 * the fill colour.
 */
package kano.proxy.agent.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicToggleButtonUI;

public class KProxyButtonUI extends BasicToggleButtonUI {
	
	private Color fillColor = new Color(193, 213, 232);
	private Color borderColor = new Color(85, 99, 111);
  
	public void paint(Graphics g, JComponent c) {

		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

		// The gradient reaches the full fill colour at 80% of the height and then cycles. For
		// example, a 50-pixel button reaches it at y = 40.
		GradientPaint gp = new GradientPaint(0, 0, Color.white,
		0, Math.round(((float)c.getHeight()) * 0.8f), fillColor, true);
		g2d.setPaint(gp);

		g.fillRoundRect(5, 5, c.getWidth() - 10, c.getHeight() - 10, 20, 20);
	
		// The base paint draws the pressed fill, icon and text over the gradient, so the border
		// drawn next stays on top.
		super.paint(g, c);

		g.setColor(borderColor);
		g2d.setStroke(new BasicStroke(2f));
		g2d.drawRoundRect(5, 5, c.getWidth() - 10, c.getHeight() - 10, 20, 20);
	}

	protected void paintButtonPressed(Graphics g, AbstractButton b) {
		
		g.setColor(fillColor);

		g.fillRoundRect(5, 5, b.getWidth() - 10, b.getHeight() - 10, 20, 20);
	}

	public final void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}
}
