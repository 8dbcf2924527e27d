/*
 * Checks a button that stands for a group of tools, each given by one icon, tooltip and command.
 * Choosing a tool shows its icon and tooltip, selects the button and fires that tool's command
 * with the button as source; later plain clicks fire the tool that is shown.
 */
package org.dornenor.simphy.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

class ControlSliderTest {

	@Test
	void choosingFromAGroupShowsThatToolAndFiresItsCommand() {
		Icon circle = new ImageIcon();
		Icon line = new ImageIcon();
		final List<ActionEvent> events = new ArrayList<ActionEvent>();
		ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				events.add(e);
			}
		};
		// The three arrays are read at the same index, so choose(2) takes the third entry of each.
		// The listener records every event in order.
		ControlSlider group = new ControlSlider(null, new Icon[] { circle, null, line }, new String[] { "Circle", null, "Line" },
				new String[] { "geom-circle", null, "geom-line" }, listener);
		assertSame(circle, group.getIcon(), "the first tool is shown at first");

		group.choose(2);
		assertSame(line, group.getIcon());
		assertEquals("Line", group.getToolTipText());
		assertTrue(group.isSelected());
		// Choosing fires exactly one event.
		assertEquals(1, events.size());
		assertEquals("geom-line", events.get(0).getActionCommand());
		assertSame(group, events.get(0).getSource());

		// a plain click fires the tool now shown
		group.doClick();
		// The click adds a second event, and it carries the command of the tool chosen earlier.
		assertEquals("geom-line", events.get(1).getActionCommand());
	}
}
