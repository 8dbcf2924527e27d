/*
 * Selectable item whose "group" string and "mnemonic" integer are stored directly as Gui
 * attributes on the wrapped component.
 */
package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gui.Gui;

public class CheckBox extends SelectableItemWidget {

	public CheckBox(Gui gui, Object component) {
		super(gui, component);
	}

	public void setGroup(String group) {
		super.gui.setString(component, "group", group);
	}

	public String getGroup() {
		return super.gui.getString(component, "group");
	}
	
	@Override
	public void setMnemonic(int key) {
		super.gui.setInteger(component, "mnemonic", key);
	}

}
