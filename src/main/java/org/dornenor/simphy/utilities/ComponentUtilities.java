package org.dornenor.simphy.utilities;

import java.awt.Component;
import java.awt.Window;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

/**
 * 
 * Class for fetching values from Swing components
 * 
 * 
 */
public class ComponentUtilities {

	/**
	 * Commits the current edit and returns the field's value as a double.
	 * 
	 * @param textField
	 * @return the field's numeric value
	 */
	public final static double getDoubleValue(JFormattedTextField textField) {
		try {
			// A parse failure is only printed, and getValue then returns the last committed value.
			// If nothing was ever committed, the cast fails with NullPointerException.
			textField.commitEdit();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ((Number) textField.getValue()).doubleValue();
	}

	public final static int getIntValue(JFormattedTextField textField) {
		try {
			textField.commitEdit();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// intValue truncates, so 2.7 gives 2.
		return ((Number) textField.getValue()).intValue();
	}

	/**
	 * Returns the nearest Window among the parents of a Swing component, or
	 * its window ancestor if no parent is a Window.
	 * 
	 * @param c
	 * @return parent window for given component.
	 */
	public final static Window findParentWindow(Component c) {
		// Taken before the loop because c is reassigned while walking up the parents.
		Window w = SwingUtilities.getWindowAncestor(c);

		
		System.out.println("aprent for is " + w);

		while (c != null) {
			c = c.getParent();
			if (c instanceof Window) {
				return (Window) c;
			}
		}
		
		System.out.println("aprent for is " + w);
		return w;

	}

}
