/*
 * Panel with a one-pixel top border in Color.darker() of its initial background, and a background
 * from ColorUtilities.darken with factor 0.98.
 */
package org.dornenor.simphy.controls;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.dornenor.simphy.utilities.ColorUtilities;

public class TintedPanel extends JPanel {
	private static final long serialVersionUID = -7759531973168244255L;

	public TintedPanel() {
		// Set border and background color
		Color backgroundColor = getBackground();
		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, backgroundColor.darker()));
		setBackground(ColorUtilities.darken(backgroundColor, 0.98f));
	}
}
