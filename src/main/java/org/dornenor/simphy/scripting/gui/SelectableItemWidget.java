package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gui.Gui;

/**
 * A superclass for widgets that can either be on or off.
 *
 * @see CheckBox
 */
public class SelectableItemWidget extends ActionItemWidget {

  public SelectableItemWidget(Gui gui, Object component) {
    super(gui, component);
  }

  /**
   * Sets the selection status of this widget.
   */
  public void setSelected(boolean selected) {
    // setValue(boolean) also ends up here, so both paths write the same "selected" attribute.
    gui.setBoolean(component, "selected", selected);
  }

  /**
   * Returns the selection status of this widget.
   */
  public boolean isSelected() {
    return gui.getBoolean(component, "selected");
  }

  /**
   * Sets the selection status of this widget.
   */
  public void setValue(boolean selected) {
    setSelected(selected);
  }

  /**
   * Returns the selection status as a Boolean.
   */
  public Object getValue() {
    // The result is boxed so it matches the Object-returning getValue, which Node overrides to
    // return its data.
    return Boolean.valueOf(isSelected());
  }

}
