/*
 * Base for widgets that hold children. Adding and removing go through GuiManager, while counts and
 * lookups read the component's children through Gui and wrap each one with
 * Widgets.getWrappedWidget. A missing index or a widget that is not a child raises
 * ArrayIndexOutOfBoundsException.
 */
package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.scripting.Widgets;

public abstract class ContainerWidget extends Widget {


	public ContainerWidget(Gui gui, Object component) {
		super(gui, component);
	}

	public void add(Widget widget) {
		add(widget, -1);
	}

	public void add(Widget widget, int index) {
		GuiManager.addWidget(component, widget.component, index, true);
	}

	public int getComponentCount() {
		return gui.getCount(super.component);
	}

	public Widget getComponent(int index) {
		Object component = super.gui.getItem(super.component, index);
		if (component == null)
			throw new ArrayIndexOutOfBoundsException(this
					+ " does not cotain any component at index " + index);

		return Widgets.getWrappedWidget(component);
	}

	public Widget[] getComponents() {
		Object[] children = Gui.getItems(super.component);
		if (children == null)
			return new Widget[0];

		Widget[] childWidgets = new Widget[children.length];
		int i = 0;
		for (Object child : children) {
			childWidgets[i++] = Widgets.getWrappedWidget(child);
		}
		return childWidgets;
	}

	/**
	 * A null widget is ignored; a widget that is not a child of this container throws instead of
	 * being removed from elsewhere.
	 */
	public void remove(Widget widget) {
		if (widget == null)
			return;
		int index = gui.getIndexOfItem(super.component, widget.component);
		if (index < 0)
			throw new ArrayIndexOutOfBoundsException(this
					+ " does not cotain any component " + widget);
		GuiManager.removeWidget(widget.component);
	}

	public void remove(int index) throws ArrayIndexOutOfBoundsException {
		Object item = super.gui.getItem(super.component, index);
		if (item == null)
			throw new ArrayIndexOutOfBoundsException(this
					+ " does not cotain any component at index " + index);
		GuiManager.removeWidget(item);
	}

	public void removeAll() {
		GuiManager.removeAllWidgets(super.component);
	}
}
