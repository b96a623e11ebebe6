/*
 * Paints a button as only its icon, centred in its bounds. The alternate icon is chosen from the
 * model state, checking disabled first, then pressed-and-armed, then rollover. A selected state
 * prefers the pressed icon.
 */
package kano.proxy.agent.gui;

import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicToggleButtonUI;

public class KProxyImageButtonUI extends BasicToggleButtonUI {
  
	public void paint(Graphics g, JComponent c) {

		AbstractButton button = (AbstractButton) c;
		ButtonModel model = button.getModel();
	
		Icon icon = button.getIcon();

		// Without a default icon nothing is painted, even if alternate icons are set.
		if (icon == null) {
			return;
		}

		Icon tmpIcon = null;

		if (model.isSelected()) {
			tmpIcon = button.getPressedIcon();
			if(tmpIcon != null) {
				icon = tmpIcon;
			}
		}

		// A disabled selected button tries the disabled-selected icon, then the pressed icon, then
		// the disabled icon. If all are null, the earlier choice is kept.
		if (!model.isEnabled()) {
			if (model.isSelected()) {
		    	tmpIcon = button.getDisabledSelectedIcon();
		    	if(tmpIcon == null) {
		    		tmpIcon = button.getPressedIcon();
		    	}
			}
			
			if (tmpIcon == null) {
				tmpIcon = button.getDisabledIcon();
			}
		} else if (model.isPressed() && model.isArmed()) {
		    tmpIcon = button.getPressedIcon();
		    if (tmpIcon != null) {
		    	// revert back to 0 offset
		    	clearTextShiftOffset();
		    }
		  } else if (button.isRolloverEnabled() && model.isRollover()) {
		    
			  if (model.isSelected()) {
			    tmpIcon = button.getRolloverSelectedIcon();
			    if (tmpIcon == null) {
			    	tmpIcon = button.getPressedIcon();
			    }
			  } 
			  
			  if (tmpIcon == null) {
			    tmpIcon = button.getRolloverIcon();
			  }
		  }

		  if (tmpIcon != null) {
		    icon = tmpIcon;
		  } 
	  
		  // Centring uses integer halves. For example, a 30-wide button and a 16-wide icon give x
		  // = 15 - 8 = 7.
		  icon.paintIcon(c, g, 
			c.getWidth() / 2 - icon.getIconWidth() / 2, 
			c.getHeight() / 2 - icon.getIconHeight() / 2);
	}
}
