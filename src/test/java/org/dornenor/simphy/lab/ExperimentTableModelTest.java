/*
 * Checks the experiment table model without its window: columns defined by name, header, formula
 * and number format, formula cells recomputed on edit, row numbers kept through additions and
 * removals, CSV export and import including short lines, and lastIndexOf on the list of doubles.
 * The program is started once before the tests.
 */
package org.dornenor.simphy.lab;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.dornenor.simphy.RunningProgram;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExperimentTableModelTest {

	@BeforeAll
	static void startProgram() throws Exception {
		RunningProgram.start();
	}

	/** A = row number, B typed in, C = A*B. */
	static ExperimentTableModel table(int rows) {
		// The four arrays give one entry per column: names A, B, C; headers n, L, nL; formulas N,
		// none, A*B; formats none, #.##, #.##. N fills each row with its one-based number, and B,
		// having no formula, is the only column open to input.
		ExperimentTableModel model = new ExperimentTableModel(rows, 3);
		model.defineColumns(new String[] {"A", "B", "C"}, new String[] {"n", "L", "nL"},
				new String[] {"N", null, "A*B"}, new String[] {null, "#.##", "#.##"});
		return model;
	}

	@Test
	void editingAnInputCellRecomputesTheFormulasOfItsRow() {
		ExperimentTableModel model = table(3);
		// B has no formula, so it takes input; C is computed and cannot be edited.
		assertTrue(model.isCellEditable(0, 1));
		assertFalse(model.isCellEditable(0, 2));

		// Row index 1 is the second row, so its A is 2 and its C is 2 * 4 = 8.
		model.setValueAt(4.0, 1, 1);
		assertEquals(2.0, model.getValueAt(1, 0));
		assertEquals(8.0, model.getValueAt(1, 2));
		// an empty cell shows as blank and its formula gives NaN
		assertNull(model.getValueAt(0, 2));
		assertEquals("L", model.getColumnName(1));
	}

	@Test
	void addedAndRemovedRowsKeepTheRowNumbersInOrder() {
		ExperimentTableModel model = table(5);
		model.addRow();
		// After addRow there are 6 rows, indices 0 to 5; removing 4 and 1 leaves 4, index 9 is out
		// of range and ignored, and the row numbers close up to 1 through 4.
		model.removeRows(4, 1, 9);
		assertEquals(4, model.getRowCount());
		assertArrayEquals(new double[] {1, 2, 3, 4}, model.getColumn(0).getValues());
		// A negative index leaves the rows as they were.
		model.removeRow(-1);
		assertEquals(4, model.getRowCount());
	}

	@Test
	void csvRoundTripKeepsUnitsAndValues() throws Exception {
		ExperimentTableModel model = table(2);
		model.setValueAt(1.5, 0, 1);
		model.setValueAt(2.5, 1, 1);

		ExperimentTableModel copy = new ExperimentTableModel(1, 1);
		// The extra line "7,x," adds a third row whose B cell is not a number and reads as NaN and
		// whose C cell is empty; the header nL is kept as the column name.
		copy.loadCsv(model.toCsv() + "\n7,x,");
		assertEquals(3, copy.getColumnCount());
		assertEquals(3, copy.getRowCount());
		assertEquals("nL", copy.getColumnName(2));
		assertArrayEquals(new double[] {1.5, 2.5, Double.NaN}, copy.getColumn(1).getValues());
		// getFiniteValues drops the third row's empty C, leaving 1 * 1.5 and 2 * 2.5 from the
		// exported formula values.
		assertArrayEquals(new double[] {1.5, 5}, copy.getColumn(2).getFiniteValues());
		// Loaded columns carry no formula, so even C becomes editable.
		assertTrue(copy.isCellEditable(0, 2));
	}

	@Test
	void newColumnsGetTheirNameAsHeaderAndFormulasOverAllColumns() {
		ExperimentTableModel model = table(2);
		Variable d = new Variable("D", 2);
		// In row index 1 with B = 3: A = 2, C = 6 and D = C + 1 = 7.
		d.setFormula("C+1");
		List<Variable> columns = new java.util.ArrayList<>(model.getColumns());
		columns.add(d);
		// setColumns replaces the column list, and the new column's name becomes its header.
		model.setColumns(columns);
		model.setValueAt(3.0, 1, 1);
		assertEquals("D", model.getColumnName(3));
		assertEquals(7.0, model.getValueAt(1, 3));
	}

	@Test
	void lastIndexOfFindsAStoredFractionOrNegativeValue() {
		DoubleArrayList values = DoubleArrayList.of(-1.5, 2.25, -1.5, 0);
		// -1.5 is stored at indices 0 and 2; lastIndexOf gives the later one, matching the stored
		// double exactly.
		assertEquals(2, values.lastIndexOf(-1.5));
	}

	@Test
	void csvLineShorterThanTheHeaderLeavesItsLaterCellsEmpty() throws Exception {
		ExperimentTableModel model = new ExperimentTableModel(1, 1);
		// Every full line ends with a comma; the line "1" sets only t = 1 and leaves x and v as
		// NaN.
		model.loadCsv("t,x,v,\n0,1,2,\n1\n2,5,6,");
		assertEquals(3, model.getRowCount());
		assertArrayEquals(new double[] {1, Double.NaN, 5}, model.getColumn(1).getValues());
		assertArrayEquals(new double[] {2, Double.NaN, 6}, model.getColumn(2).getValues());
	}
}
