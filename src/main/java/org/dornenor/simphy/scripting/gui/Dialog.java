/*
 * Panel wrapper for a dialog's window attributes. The icon and close handler are set with
 * PropertyHelper.setProperty, using the attribute found by name. Text and the boolean flags go
 * straight to Gui setters. getIcon returns the name of the Image stored under "icon", or null when
 * there is none, and getOnClose reads the handler text via getMethodText.
 */
package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.gui.AttributeRegistry;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.PropertyHelper;

public class Dialog extends Panel {

	public Dialog(Gui gui, Object component) {
		super(gui, component);
	}

	public void setIcon(String url) {
		AttributeRegistry.Attribute iconAttribute = PropertyHelper.findProperty(super.component, "icon");
		PropertyHelper.setProperty(super.component, iconAttribute, url, true);
	}

	public String getIcon() {
		Image image = super.gui.getIcon(super.component, "icon");
		if (image == null)
			return null;
		return image.getName();
	}

	public void setText(String text) {
		super.gui.setString(super.component, "text", text);
	}

	public String getText() {
		return super.gui.getString(super.component, "text");
	}

	/**
	 * Writes through gui.setModal rather than setBoolean; isModal reads the "modal" boolean back.
	 */
	public void setModal(boolean modal) {
		super.gui.setModal(super.component, modal);
	}

	public boolean isModal() {
		return super.gui.getBoolean(super.component, "modal");
	}

	public void setResizable(boolean resizable) {
		super.gui.setBoolean(super.component, "resizable", resizable);
	}

	public boolean isResizable() {
		return super.gui.getBoolean(super.component, "resizable");
	}

	public void setClosable(boolean closable) {
		super.gui.setBoolean(super.component, "closable", closable);
	}

	public boolean isClosable() {
		return super.gui.getBoolean(super.component, "closable");
	}

	public void setMaximizable(boolean maximizable) {
		super.gui.setBoolean(super.component, "maximizable", maximizable);
	}

	public boolean isMaximizable() {
		return super.gui.getBoolean(super.component, "maximizable");
	}

	public void setIconifiable(boolean iconifiable) {
		super.gui.setBoolean(super.component, "iconifiable", iconifiable);
	}

	public boolean isIconifiable() {
		return super.gui.getBoolean(super.component, "iconifiable");
	}

	public void setOnClose(String onclose) {
		AttributeRegistry.Attribute closeAttribute = PropertyHelper.findProperty(super.component, "close");
		PropertyHelper.setProperty(super.component, closeAttribute, onclose, true);

	}

	public String getOnClose() {
		// The looked-up attribute is discarded; the handler text comes from getMethodText.
		PropertyHelper.findProperty(super.component, "close");
		return super.gui.getMethodText(super.component, "close");
	}

}
