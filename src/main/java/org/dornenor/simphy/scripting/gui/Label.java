/*
 * Item widget that adds a mnemonic key, stored as the integer "mnemonic" attribute.
 */
package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gui.Gui;

public class Label extends ItemWidget {

	public Label(Gui gui, Object component) {
		super(gui, component);
	}
	
	public void setMnemonic(int key) {
		super.gui.setInteger(component, "mnemonic", key);
	}
	

}
