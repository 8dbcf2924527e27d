/*
 * Button with inherited action handling, plus a "type" choice attribute read and written through
 * Gui.
 */
package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gui.Gui;

public class Button extends ActionItemWidget {

	public Button(Gui gui, Object component) {
		super(gui, component);
	}

	public void setType(String type) {
		super.gui.setChoice(component, "type", type);
	}

	public String getType() {
		return super.gui.getChoice(component, "type");
	}

}
