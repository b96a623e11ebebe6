/*
 * Transparent panel that draws one image at its top-left corner at natural size. Setting a new
 * image repaints the panel. With a null image nothing is drawn, so whatever lies beneath shows
 * through.
 */
package kano.proxy.agent.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

public final class ImagePanel extends JPanel {
	
	@SuppressWarnings("unused")
	private double alpha = 0.0;
	
	@SuppressWarnings("unused")
	private double scale = 1.0;
	
	@SuppressWarnings("unused")
	private Color background = null;
	
	@SuppressWarnings("unused")
	private Color foreground = null;
	
	private Image image = null;
	
	public ImagePanel() {
		super();
		
		setOpaque(false);
	}
	
	public final void setImage(Image image) {
		this.image = image;
		repaint();
	}
	
	protected final void paintComponent(Graphics g) {
		if(image != null) {
			g.drawImage(image, 0, 0, this);
		}
	}

}
