package org.dornenor.simphy.dialogs;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JColorChooser;

import org.dornenor.simphy.resources.Messages;

/**
 * A modal colour chooser.
 */
public final class ColorChooserDialog {

	private ColorChooserDialog() {
	}

	/**
	 * Shows a modal colour chooser over the given component.
	 *
	 * @param parent the component the dialog is shown over; may be null
	 * @param initial the colour selected at first
	 * @param alphaEnabled true to let the user choose transparency as well
	 * @return the chosen colour, or null when cancelled
	 */
	public static Color showDialog(Component parent, Color initial, boolean alphaEnabled) {
		return JColorChooser.showDialog(parent, Messages.lookup("panel.preferences.color.tooltip"), initial,
				alphaEnabled);
	}
}
