package kano.proxy.agent.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * Stacks children top to bottom at full container width and preferred height. Insets are ignored,
 * and invisible children still take space.
 */
public final class VerticalLayout implements LayoutManager {
	
	

	public final void addLayoutComponent(String name, Component comp) {}

	public final void removeLayoutComponent(Component comp) {}
	
	public final Dimension preferredLayoutSize(Container parent) {
		// Width is the widest child and height is the sum: children of 100x20 and 80x30 give
		// 100x50.
		int width = 0, height = 0;
		
		Component[] cs = parent.getComponents();
		
		for (int i = 0; i < cs.length; i++) {
			Component c = cs[i];
	      	
			Dimension pref = c.getPreferredSize();
	    	
			if(width < pref.width) {
	    		width = pref.width;
			}
			
			height = height + pref.height;
	    }
		
		return new Dimension(width, height);
	}
	
	public final Dimension minimumLayoutSize(Container parent) {
	    // Loop over each component in the target container and compute,
 	    // using their minimum size, the minimum size that the target
 	    // container must have.			
		int width = 0, height = 0;
			
		Component[] cs = parent.getComponents();
		for (int i = 0; i < cs.length; i++) {
			Component c = cs[i];
			
			Dimension min = c.getMinimumSize();
			
			if(width < min.width) {
				width = min.width;
			}
			
			height = height + min.height;
		}

		return new Dimension(width, height);	    
	}
	 
	public final void layoutContainer(Container parent) {
		// reset the location of each component in the container and set their
		// heights to their preferred heights.
		int y = 0;
		
		Component[] cs = parent.getComponents();
		for (int i = 0; i < cs.length; i++) {
			Component comp = cs[i];
			
			// The child's preferred width is not used. Every child is stretched or shrunk to the
			// parent's width.
			comp.setSize(parent.getWidth(), comp.getPreferredSize().height);
	      	
			comp.setLocation(0, y);
			
		    // The next child starts directly below, with no gap.
		    y = y + comp.getHeight();
		}
	}
}
