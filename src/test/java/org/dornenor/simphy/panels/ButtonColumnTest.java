/*
 * Checks that ButtonColumn turns a table column into buttons. Pressing one must call the given
 * action with the table as source and the model row as its command text, and must end editing. The
 * table is sorted, so view rows and model rows differ.
 */
package org.dornenor.simphy.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.junit.jupiter.api.Test;

class ButtonColumnTest {

	@Test
	void pressingARowButtonReportsTheModelRowOfTheSortedTable() {
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "b", "Delete" }, { "a", "Delete" } },
				new Object[] { "name", "action" });
		JTable table = new JTable(model);
		TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
		// Sorting column 0 in ascending order puts "a" (model row 1) at view row 0 and "b" (model
		// row 0) at view row 1.
		sorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
		table.setRowSorter(sorter);
		List<ActionEvent> events = new ArrayList<>();
		new ButtonColumn(table, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				events.add(e);
			}
		}, 1);

		// view row 0 shows "a", which is model row 1
		table.editCellAt(0, 1);
		// Editing the cell puts ButtonColumn's editor in place: a button labelled with the cell's
		// value.
		JButton button = (JButton) table.getEditorComponent();
		assertEquals("Delete", button.getText());
		// doClick(0) presses the button without any visible pause.
		button.doClick(0);

		assertEquals(1, events.size());
		assertSame(table, events.get(0).getSource());
		// The command holds the model row as text, "1", not the view row 0, so the action can
		// reach the right row even after sorting.
		assertEquals("1", events.get(0).getActionCommand());
		// After the press, the table must no longer be in edit mode.
		assertFalse(table.isEditing());
	}
}
