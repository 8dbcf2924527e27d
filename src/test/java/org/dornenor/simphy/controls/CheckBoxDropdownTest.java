/*
 * Checks how the dropdown restores a comma-separated list of saved names: it trims the entries,
 * drops unknown ones and writes them back in the order of its name list.
 */
package org.dornenor.simphy.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CheckBoxDropdownTest {
	private static final String[] NAMES = { "gravitation", "rotation", "magnetics", "optics" };

	@Test
	void savedCategoriesComeBackInListOrder() {
		// The text holds extra spaces and reversed order, yet comes back as "rotation, optics";
		// feeding that output back in gives the same text.
		CheckBoxDropdown dropdown = new CheckBoxDropdown(NAMES, "optics,  rotation");
		assertEquals("rotation, optics", dropdown.getText());
		assertEquals("rotation, optics", new CheckBoxDropdown(NAMES, dropdown.getText()).getText());
	}

	@Test
	void missingOrUnknownNamesCheckNothing() {
		assertEquals("", new CheckBoxDropdown(NAMES, null).getText());
		assertEquals("", new CheckBoxDropdown(NAMES, "").getText());
		// "3d" is not in the list and "rot" is only part of a name, so only "magnetics" is
		// checked.
		assertEquals("magnetics", new CheckBoxDropdown(NAMES, "3d,magnetics,rot").getText());
	}
}
