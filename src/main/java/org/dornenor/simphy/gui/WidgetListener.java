/*
 * Callbacks for plain actions, actions carrying a value, and selection changes.
 */
package org.dornenor.simphy.gui;

/**
 * Listener for widget events.
 */
public interface WidgetListener {

  void onAction(Object widget);

  public void onActionValue(Object widget, Object value);

  public void onChange(Object widget, Object lastSelect);
}
