/*
 * Checks that an IntRangeCellEditor for 0 to 10 commits typed text only when, once trimmed, it is
 * an integer inside the range, and hands back the cell's own value otherwise.
 */
package org.dornenor.simphy.panels.propertytable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class IntRangeCellEditorTest {

	/**
	 * Each call builds a fresh editor and edits row 0, column 1 with no table.
	 */
	private static Object edit(Object cellValue, String typed) {
		IntRangeCellEditor editor = new IntRangeCellEditor(0, 10);
		JTextField field = (JTextField) editor.getTableCellEditorComponent(null, cellValue, true, 0, 1);
		field.setText(typed);
		editor.stopCellEditing();
		return editor.getCellEditorValue();
	}

	@Test
	void typedIntegerInRangeIsCommitted() {
		assertEquals(7, edit(3, " 7 "));
		assertEquals(10, edit(3, "10"));
	}

	@Test
	void outOfRangeOrNonIntegerTextKeepsTheCellValue() {
		assertEquals(3, edit(3, "11"));
		assertEquals(3, edit(3, "-1"));
		assertEquals(3, edit(3, "2.5"));
		// The cell holds the string "3" yet the result is the integer 3, so the kept cell value
		// comes back as an integer.
		assertEquals(3, edit("3", "abc"));
	}
}
