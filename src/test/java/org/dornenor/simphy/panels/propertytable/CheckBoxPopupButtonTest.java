/*
 * Checks that CheckBoxPopupButton reports each item a user toggles to its listener, as the item's
 * index and new state, while setCheckedStates changes items without any report and leaves alone
 * items past the end of the given array.
 */
package org.dornenor.simphy.panels.propertytable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;

import org.junit.jupiter.api.Test;

class CheckBoxPopupButtonTest {

	@Test
	void togglingAnItemReportsItsIndexAndStateButSettingStatesReportsNothing() {
		// With the starting states true, true, false, clicking Tools reports 2=true and clicking
		// Bodies then reports 0=false.
		CheckBoxPopupButton button = new CheckBoxPopupButton(null, null, new String[] { "Bodies", "Joints", "Tools" },
				new boolean[] { true, true, false });
		final List<String> reports = new ArrayList<String>();
		button.setSelectionListener(new CheckBoxPopupButton.SelectionListener() {
			@Override
			public void itemToggled(int index, boolean state) {
				reports.add(index + "=" + state);
			}

			@Override
			public void popupShown() {
			}

			@Override
			public void popupHidden() {
			}
		});
		JCheckBoxMenuItem tools = (JCheckBoxMenuItem) button.popup.getComponent(2);
		tools.doClick();
		JCheckBoxMenuItem bodies = (JCheckBoxMenuItem) button.popup.getComponent(0);
		bodies.doClick();
		assertEquals(List.of("2=true", "0=false"), reports);

		// Only two states are given for the three items. Bodies goes back to true and Joints turns
		// false, Tools keeps its state, and the report list stays at two entries.
		button.setCheckedStates(new boolean[] { true, false });
		assertEquals(2, reports.size());
		assertEquals(true, bodies.isSelected());
		assertEquals(false, ((JCheckBoxMenuItem) button.popup.getComponent(1)).isSelected());
		assertEquals(true, tools.isSelected(), "a missing state leaves the item as it is");
	}
}
