/*
 * Checks that the deprecated hide() on the button leaves the button visible, while setVisible
 * still hides and shows it.
 */
package org.dornenor.simphy.controls;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class ControlButtonTest {

	@Test
	@SuppressWarnings("deprecation")
	void hideClosesOnlyThePopupWhileSetVisibleStillHidesTheButton() {
		ControlButton button = new ControlButton(null, JPanel.class, "Settings", new ImageIcon());
		button.hide();
		assertTrue(button.isVisible(), "hide() leaves the button on its toolbar");
		button.setVisible(false);
		assertFalse(button.isVisible());
		button.setVisible(true);
		assertTrue(button.isVisible());
	}
}
