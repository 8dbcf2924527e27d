/*
 * Pairs an event's source widget with its value; getValue yields null whenever the widget is null.
 */
package org.dornenor.simphy.scripting;

public class GuiEventData {

	public Object widget;
	public Object value;
	
	public GuiEventData(Object event, Object data) {
		this.widget = event;
		this.value = data;
	}
	
	public Object getSource() {
		return widget;
	}
	
	public Object getValue() {
		if (widget==null) return null;
		return value;
	}
}
