/*
 * Top-level container widget that adds nothing to ContainerWidget.
 */
package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gui.Gui;

public class Desktop extends ContainerWidget {
	
     public Desktop(Gui gui,Object component) {
		super(gui,component);
	}
     
}
