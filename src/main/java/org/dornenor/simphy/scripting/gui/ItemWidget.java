/*
 * Wraps a Gui component with icon, alignment and text attributes. Icon and alignment are written
 * through PropertyHelper with the attribute looked up by name. Reads take different routes:
 * getIcon casts the raw property, and getAlignment reads the choice through Gui. Text goes
 * directly through Gui string accessors.
 */
package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gui.AttributeRegistry;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.PropertyHelper;

public class ItemWidget extends Widget {
	public ItemWidget(Gui gui, Object component) {
		super(gui, component);
	}

	
	//icon
	public void setIcon(String text) {
		AttributeRegistry.Attribute iconAttribute = PropertyHelper.findProperty(super.component, "icon");
		PropertyHelper.setProperty(super.component, iconAttribute, text, true);
	}
	
	public String getIcon() {
		// The stored property must be a String or null, otherwise the cast throws
		// ClassCastException.
		return (String) PropertyHelper.getProperty(super.component, "icon");
	}
	
	//alignment
	public void setAlignment(String alignment) {
		AttributeRegistry.Attribute alignmentAttribute = PropertyHelper.findProperty(super.component, "alignment");
		PropertyHelper.setProperty(super.component, alignmentAttribute, alignment, true);
	}
	
	public String getAlignment() {
		return super.gui.getChoice(super.component, "alignment");
	}
	
	//text
	public void setText(String text) {
		super.gui.setString(super.component, "text", text);
	}
	
	public String getText() {
		return super.gui.getString(super.component, "text");
	}

	/** The widget's value: selection state or text, depending on its class. */
	public Object getValue() {
		return super.gui.getValue(super.component);
	}
	
}
