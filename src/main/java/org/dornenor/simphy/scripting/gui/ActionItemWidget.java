/*
 * Base for widgets that carry an "action" handler: the handler text is written with PropertyHelper
 * using the component's "action" attribute and read back through Gui.getMethodText. The mnemonic
 * is kept as an integer attribute.
 */
package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gui.AttributeRegistry;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.PropertyHelper;

public class ActionItemWidget extends ItemWidget implements Actionable {

	public ActionItemWidget(Gui gui, Object component) {
		super(gui, component);
	}

	@Override
	public void setAction(String text) {
		final AttributeRegistry.Attribute actionAttribute = PropertyHelper.findProperty(component, "action");
		PropertyHelper.setProperty(component, actionAttribute, text, true);
	}

	@Override
	public String getAction() {
		// The looked-up attribute is discarded; only getMethodText supplies the value.
		PropertyHelper.findProperty(component, "action");
		return gui.getMethodText(component, "action");
	}
	
	public void setMnemonic(int key) {
		super.gui.setInteger(component, "mnemonic", key);
	}

}
