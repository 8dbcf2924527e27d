/*
 * Gives scripts typed access to a text field's text, editable flag, column count and action, each
 * read or written by attribute name through the Gui engine.
 */
package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gui.AttributeRegistry;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.PropertyHelper;

/**
 * A single-line text field (also the base of combo boxes and password fields).
 */
public class TextField extends Widget implements Actionable {

	public TextField(Gui gui, Object component) {
		super(gui, component);
	}

	public void setText(String text) {
		gui.setString(component, "text", text);
	}

	public String getText() {
		return gui.getString(component, "text");
	}

	public void setEditable(boolean editable) {
		gui.setBoolean(component, "editable", editable);
	}

	public boolean isEditable() {
		return gui.getBoolean(component, "editable");
	}

	public void setColumns(int columns) {
		gui.setInteger(component, "columns", columns);
	}

	public int getColumns() {
		return gui.getInteger(component, "columns");
	}

	@Override
	public void setAction(String method) {
		// Unlike the other setters, the action goes through PropertyHelper, using the registry
		// attribute found for "action" rather than a plain named setter on gui.
		AttributeRegistry.Attribute action = PropertyHelper.findProperty(component, "action");
		PropertyHelper.setProperty(component, action, method, true);
	}

	@Override
	public String getAction() {
		// Reads the action back as method text instead of as a plain string attribute.
		return gui.getMethodText(component, "action");
	}
}
