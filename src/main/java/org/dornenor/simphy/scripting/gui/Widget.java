package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.PropertyHelper;
import org.dornenor.simphy.scripting.Widgets;

/**
 * The script-side view of one in-canvas widget: gui is the engine holding it and component the
 * widget itself. Subclasses add what their widget class offers.
 */
public class Widget {

	protected Gui gui;
	public Object component;

	public Widget(Gui gui, Object component) {
		this.gui = gui;
		this.component = component;
	}

	public String getName() {
		return gui.getString(component, "name");
	}

	/** Renames through the property path, which keeps names unique and widget variables current. */
	public void setName(String name) {
		PropertyHelper.setProperty(component, "name", name);
	}

	public boolean isVisible() {
		return gui.getBoolean(component, "visible");
	}

	public void setVisible(boolean visible) {
		gui.setBoolean(component, "visible", visible);
	}

	public boolean isEnabled() {
		return gui.getBoolean(component, "enabled");
	}

	public void setEnabled(boolean enabled) {
		gui.setBoolean(component, "enabled", enabled);
	}

	public String getTooltip() {
		return gui.getString(component, "tooltip");
	}

	public void setTooltip(String tooltip) {
		gui.setString(component, "tooltip", tooltip);
	}

	/** A CSS colour text; null or empty restores the theme colour. */
	public void setForeground(String color) {
		gui.setColor(component, "foreground", color == null || color.isEmpty() ? null : Color.parseCSSColor(color));
	}

	public String getForeground() {
		Color c = Gui.getColor(component, "foreground");
		return c == null ? null : c.toString();
	}

	public void setBackground(String color) {
		gui.setColor(component, "background", color == null || color.isEmpty() ? null : Color.parseCSSColor(color));
	}

	public String getBackground() {
		Color c = Gui.getColor(component, "background");
		return c == null ? null : c.toString();
	}

	/** Sets the background image by name; null or empty removes it. */
	public void setBackgroundImage(String image) {
		gui.setIcon(component, "bgimage", image == null || image.isEmpty() ? null : new Image(image));
	}

	public String getBackgroundImage() {
		Image img = gui.getIcon(component, "bgimage");
		return img == null ? null : img.getName();
	}

	/** The container holding this widget, or null. */
	public Widget getParent() {
		Object parent = gui.getParent(component);
		return parent == null ? null : Widgets.getWrappedWidget(parent);
	}

	@Override
	public String toString() {
		return Gui.toString(component);
	}
}
