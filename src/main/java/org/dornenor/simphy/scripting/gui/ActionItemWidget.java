package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gui.AttributeRegistry;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.PropertyHelper;

/**
 * Widget whose "action" attribute holds method text, set through PropertyHelper and read back as
 * text.
 */
public class ActionItemWidget extends ItemWidget implements Actionable {

	public ActionItemWidget(Gui gui, Object component) {
		super(gui, component);
	}

	@Override
	public void setAction(String text) {
		final AttributeRegistry.Attribute attthis = PropertyHelper.findProperty(component, "action");
		PropertyHelper.setProperty(component, attthis, text, true);
	}

	@Override
	public String getAction() {
		PropertyHelper.findProperty(component, "action");
		final String text = gui.getMethodText(component, "action");

		return text;
	}
	
	/**
	 * Stores the key code in the component's "mnemonic" integer attribute.
	 */
	public void setMnemonic(int key) {
		super.gui.setInteger(component, "mnemonic", key);
	}

}
