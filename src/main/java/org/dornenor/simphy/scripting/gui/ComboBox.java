/*
 * Extends TextField to manage a list of "choice" child components. addItem creates a choice, uses
 * the value's string form as its text, optionally sets an icon, and keeps the original object
 * under the "data" property. getValue prefers that stored object and falls back to the text. Index
 * lookups throw ArrayIndexOutOfBoundsException when Gui.getItem returns null, and wrappers come
 * from Widgets.getWrappedWidget.
 */
package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.scripting.Widgets;

public class ComboBox extends TextField {

	public ComboBox(Gui gui, Object component) {
		super(gui, component);
	}

	public ItemWidget addItem(Object value) {
		return addItem(value, null);
	}

	public ItemWidget addItem(Object value, String icon) {
		return addItem(value, icon, -1);
	}

	public ItemWidget addItem(Object value, String icon, int index) {
		Object component = Gui.create("choice");
		// String concatenation turns a null value into the text "null".
		super.gui.setString(component, "text", value + "");
		if (icon != null)
			super.gui.setIcon(component, "icon", new Image(icon));
		super.gui.putProperty(component, "data", value);

		super.gui.add(super.component, component, index);
		// Returns a new ItemWidget wrapper rather than the one Widgets.getWrappedWidget would
		// supply, as getItem does.
		return new ItemWidget(super.gui, component);
	}

	public void removeItem(int index) throws ArrayIndexOutOfBoundsException {
		Object item = super.gui.getItem(super.component, index);
		if (item == null)
			throw new ArrayIndexOutOfBoundsException(this
					+ " does not cotain any component at index " + index);
		gui.remove(item);
	}

	public void removeAll() {
		gui.removeAll(super.component);
	}

	public Object getValue(int index) {
		ItemWidget widget = getItem(index);
		// getItem throws for a missing index, so this check only covers a null wrapper.
		if (widget == null)
			return null;

		Object value = gui.getProperty(widget.component, "data");

		if (value == null)
			value = super.gui.getString(widget.component, "text");
		return value;
	}

	public int getItemCount() {
		return gui.getCount(super.component);
	}

	public ItemWidget getItem(int index) {
		Object component = super.gui.getItem(super.component, index);
		if (component == null)
			throw new ArrayIndexOutOfBoundsException(this
					+ " does not cotain any item at index " + index);

		return (ItemWidget) Widgets.getWrappedWidget(component);
	}

	public int getSelectedIndex() {
		return super.gui.getSelectedIndex(super.component);
	}

	public void setSelectedIndex(int idx) {
		super.gui.setInteger(super.component, "selected", idx);
	}

	/**
	 * With no selection, the first item is returned; null only when there is no item at index 0.
	 */
	public ItemWidget getSelectedItem() {
		Object item = super.gui.getSelectedItem(super.component);
		if (item == null)
			item = super.gui.getItem(super.component, 0);
		if (item == null)
			return null;
		return (ItemWidget) Widgets.getWrappedWidget(item);
	}
	
	/**
	 * Returns an empty array when Gui.getItems yields null; the elements are ItemWidget wrappers
	 * in child order.
	 */
	public Widget[] getAllItems() {
		Object[] items = Gui.getItems(super.component);
		if (items == null)
			return new Widget[0];

		ItemWidget[] itemWidgets = new ItemWidget[items.length];
		int i = 0;
		for (Object item : items) {
			
			itemWidgets[i++] = (ItemWidget) Widgets.getWrappedWidget(item);
		}
		return itemWidgets;
	}

}
