/*
 * Restyles a scroll bar with icon-only arrow buttons loaded from bundled images, a single black
 * line for the track and a rounded grey thumb.
 */
package kano.proxy.agent.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class KProxyScrollBarUI extends BasicScrollBarUI{
	
    protected JButton createDecreaseButton(int orientation) {
        // Orientation is ignored, so this button always shows the up arrow, even on a horizontal
        // bar.
        ImageIcon arrowIcon = new ImageIcon(getClass().getResource("/resources/arrow_up.png"));
        return new ImageButton(arrowIcon);
    }

    protected JButton createIncreaseButton(int orientation) {
        ImageIcon arrowIcon = new ImageIcon(getClass().getResource("/resources/arrow_down.png"));
        return new ImageButton(arrowIcon);
    }
  
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
    	
    	g.setColor(Color.black);
    	
    	// Only a vertical line at the track's left edge is drawn, spanning the component's full
    	// height.
    	g.drawLine(trackBounds.x, 0, trackBounds.x, c.getHeight());
    	
    }
  
  
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {

    	Rectangle r = (Rectangle)thumbBounds.clone();
  	  
    	Graphics2D g2d = (Graphics2D)g;
  	  
    	// Translating to the thumb origin lets the fill use local coordinates. The negative
    	// translate at the end restores the shared Graphics for later painting.
    	g.translate(r.x, r.y);

    	g2d.setRenderingHint ( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

    	g.setColor(Color.LIGHT_GRAY);
    	if(c.isEnabled()) {
    		g.setColor(new Color(102, 102, 102));
    	}
  	    
  	    g2d.fillRoundRect(3, 2, r.width-5, r.height-4, 10, 10);

  	    g.translate(-r.x, -r.y);
    }
}
