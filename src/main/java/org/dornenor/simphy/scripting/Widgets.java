/*
 * Turns raw widget objects of the Gui engine into script wrapper objects, choosing the wrapper
 * class from the engine's class name for that widget. Lookup, desktop access and additions all
 * pass through getWrappedWidget, so each call builds a new wrapper around the same underlying
 * component. The engine sits in a static field that setGui must fill before get, getDesktop or add
 * are used, and every wrapper is given that engine. The instance itself is created on first
 * request.
 */
package org.dornenor.simphy.scripting;

import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.scripting.gui.ActionItemWidget;
import org.dornenor.simphy.scripting.gui.Button;
import org.dornenor.simphy.scripting.gui.CheckBox;
import org.dornenor.simphy.scripting.gui.ComboBox;
import org.dornenor.simphy.scripting.gui.Desktop;
import org.dornenor.simphy.scripting.gui.Dialog;
import org.dornenor.simphy.scripting.gui.ItemWidget;
import org.dornenor.simphy.scripting.gui.Label;
import org.dornenor.simphy.scripting.gui.Menu;
import org.dornenor.simphy.scripting.gui.MenuBar;
import org.dornenor.simphy.scripting.gui.Node;
import org.dornenor.simphy.scripting.gui.Panel;
import org.dornenor.simphy.scripting.gui.PasswordField;
import org.dornenor.simphy.scripting.gui.ProgressBar;
import org.dornenor.simphy.scripting.gui.SelectableItemWidget;
import org.dornenor.simphy.scripting.gui.SpinBox;
import org.dornenor.simphy.scripting.gui.SplitPane;
import org.dornenor.simphy.scripting.gui.TextField;
import org.dornenor.simphy.scripting.gui.Widget;

/**
 * The script global "Widgets": finds, adds and removes in-canvas widgets and hands them to
 * scripts wrapped in the scripting.gui classes.
 */
public class Widgets {

	private static Widgets instance;

	/** The engine the widgets live in. */
	public static Gui gui;

	private Widgets() {
	}

	public static Widgets getInstance() {
		if (instance == null)
			instance = new Widgets();
		return instance;
	}

	public void setGui(Gui gui) {
		// Writes the static field, so the engine is shared by every caller and by the static
		// getWrappedWidget.
		Widgets.gui = gui;
	}

	/** The script wrapper matching the widget's class; null for null. */
	public static Widget getWrappedWidget(Object component) {
		if (component == null)
			return null;
		String widgetClass = Gui.getClass(component);
		// Several classes share a wrapper: toggle buttons use Button, sliders use ProgressBar,
		// text areas use TextField, and choice, item and tab use ItemWidget; any class not listed
		// falls back to the plain Widget.
		switch (widgetClass) {
		case "button":
		case "togglebutton":
			return new Button(gui, component);
		case "checkbox":
			return new CheckBox(gui, component);
		case "combobox":
			return new ComboBox(gui, component);
		case "label":
			return new Label(gui, component);
		case "menu":
			return new Menu(gui, component);
		case "menubar":
			return new MenuBar(gui, component);
		case "node":
			return new Node(gui, component);
		case "panel":
			return new Panel(gui, component);
		case "dialog":
			return new Dialog(gui, component);
		case "desktop":
			return new Desktop(gui, component);
		case "progressbar":
		case "slider":
			return new ProgressBar(gui, component);
		case "spinbox":
			return new SpinBox(gui, component);
		case "splitpane":
			return new SplitPane(gui, component);
		case "passwordfield":
			return new PasswordField(gui, component);
		case "textfield":
		case "textarea":
			return new TextField(gui, component);
		case "menuitem":
			return new ActionItemWidget(gui, component);
		case "checkboxmenuitem":
			return new SelectableItemWidget(gui, component);
		case "choice":
		case "item":
		case "tab":
			return new ItemWidget(gui, component);
		default:
			return new Widget(gui, component);
		}
	}

	/** The widget with that name, or null. */
	public Widget get(String name) {
		return getWrappedWidget(gui.find(name));
	}

	public Widget getDesktop() {
		return getWrappedWidget(gui.getDesktop());
	}

	/** Adds a new widget of a class ("button", "slider", "dialog", ...) to the desktop. */
	public Widget add(String type) {
		// The component returned by GuiManager is wrapped as is; if it is null, the result is
		// null.
		return getWrappedWidget(GuiManager.addNewWidget(gui.getDesktop(), type));
	}

	/** Adds a new widget of a class to a container widget. */
	public Widget add(String type, Widget host) {
		// host must not be null, since its component is read directly.
		return getWrappedWidget(GuiManager.addNewWidget(host.component, type));
	}

	public boolean remove(Widget widget) {
		// A null widget gives false without calling GuiManager.
		return widget != null && GuiManager.removeWidget(widget.component);
	}
}
