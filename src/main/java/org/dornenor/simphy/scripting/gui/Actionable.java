/*
 * Lets script code set and read a widget's action handler as text.
 */
package org.dornenor.simphy.scripting.gui;

public interface Actionable {
	void setAction(String method);

	String getAction();
}
