/*
 * Runs the experiment table inside the live program. A shared setup adds a falling ball, graphs
 * it, lets the world run a simulated second and exports the graph's record to the table; each test
 * then works on that same table, and some change it for the tests after them by adding or deleting
 * columns or setting a cell to 42. A click that opens a dialog runs through later, which returns a
 * future; the test finds the shown dialog, drives it on the event queue, and then waits on the
 * future with result.
 */
package org.dornenor.simphy.lab;

import static org.dornenor.simphy.dialogs.OpenDialogs.all;
import static org.dornenor.simphy.dialogs.OpenDialogs.button;
import static org.dornenor.simphy.dialogs.OpenDialogs.click;
import static org.dornenor.simphy.dialogs.OpenDialogs.later;
import static org.dornenor.simphy.dialogs.OpenDialogs.onEdt;
import static org.dornenor.simphy.dialogs.OpenDialogs.result;
import static org.dornenor.simphy.dialogs.OpenDialogs.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.xml.SimulationParser;
import org.dornenor.simphy.xml.SimulationSerializer;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gui.Grapher;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.scripting.console.DragonConsole;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The experiment table of the running program: a body's graph records its variables while the
 * world steps and exports them to the table, whose cells, columns, plot and file the user edits.
 */
class ExperimentUiJobTest {

	/**
	 * The window and the table shared by every test, set up once by the method below.
	 */
	static SimphyFrame frame;
	static LabTable lab;

	@BeforeAll
	static void recordAFallingBall() throws Exception {
		frame = RunningProgram.start();
		SimphyBody ball = new SimphyBody();
		ball.setName("falling");
		ball.addFixture(Geometry.createCircle(0.5));
		ball.setMassData(MassType.NORMAL);
		// the world is changed and read on the event queue, where the canvas steps it
		onEdt(() -> {
			synchronized (WorldSimulation.LOCK) {
				frame.simulation.getWorld().addBody(ball);
			}
		});
		Grapher graph = result(later(() -> GuiManager.addGraphWidget(ball)));
		onEdt(() -> frame.applyPauseState(false, false));
		double start = frame.simulation.getTime();
		// Polls every 50 ms until one simulated second has passed or 20 seconds of wall time are
		// spent; the assertion after it tells the two cases apart.
		for (long end = System.currentTimeMillis() + 20000; frame.simulation.getTime() < start + 1 && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		assertTrue(frame.simulation.getTime() >= start + 1, "the world steps");
		// The export button is found by name in the graph's widget and passed to the graph's own
		// click handler.
		onEdt(() -> graph.button_clicked(GuiManager.getGui().find(graph.getGuiWidget(), "btn_export")));
		RunningProgram.idle();
		lab = LabTable.getInstance();
	}

	@Test
	void exportedRecordingFillsTheTableWithTheBodyFalling() {
		ExperimentTableModel model = lab.getModel();
		// Exporting must show the table and select its toggle in the toolbar.
		assertTrue(lab.isShowing() && frame.tableToggle.isSelected());
		assertTrue(model.getRowCount() > 2, "rows were recorded");
		int last = model.getRowCount() - 1;
		// Column 0 must rise over the rows and column 1 must fall, as the time and the height of a
		// falling body do.
		assertTrue(model.getColumn(0).getValue(last) > model.getColumn(0).getValue(0), "time goes on");
		assertTrue(model.getColumn(1).getValue(last) < model.getColumn(1).getValue(0), "the ball falls");
	}

	@Test
	void addedColumnWithAFormulaIsComputedAndPlotted() throws Exception {
		CompletableFuture<Object> settings = later(() -> button(lab, "table-settings").doClick());
		TableGraphDialog dialog = shown(TableGraphDialog.class, null);
		// Each row of the dialog's first JTable describes one table column, so the added row at
		// index n is the new column.
		click(dialog, "add-row");
		int n = lab.getModel().getColumnCount();
		// The new column gets the name "twice" in column 1 and the formula "2*B" in column 2, and
		// of the range checkboxes only the second, column B, is left checked.
		onEdt(() -> {
			javax.swing.JTable columns = all(dialog, javax.swing.JTable.class).get(0);
			columns.setValueAt("twice", n, 1);
			columns.setValueAt("2*B", n, 2);
			// the range list offers the columns the dialog opened with
			for (JCheckBox plotted : all(dialog.rangeList, JCheckBox.class))
				plotted.setSelected(plotted == all(dialog.rangeList, JCheckBox.class).get(1));
		});
		click(dialog, "apply");
		click(dialog, "cancel");
		result(settings);
		ExperimentTableModel model = lab.getModel();
		assertEquals(n + 1, model.getColumnCount());
		// The new column at index n must hold twice column B in row 0.
		assertEquals(2 * model.getColumn(1).getValue(0), model.getColumn(n).getValue(0), 1e-9);
		// The chart's series are keyed by column header.
		assertTrue(lab.chart.getSeriesMap().containsKey(model.getColumn(1).getHeader()), "the checked column is plotted");
	}

	@Test
	void deletedColumnLeavesTheChosenColumnsPlotted() throws Exception {
		ExperimentTableModel model = lab.getModel();
		int n = model.getColumnCount();
		// x is the header of the last column, which is chosen below as the x-axis.
		String x = model.getColumn(n - 1).getHeader();
		CompletableFuture<Object> settings = later(() -> button(lab, "table-settings").doClick());
		TableGraphDialog dialog = shown(TableGraphDialog.class, null);
		onEdt(() -> {
			// The last column becomes the domain and the only plotted range, while the row
			// selected for deletion is the one before it, so the chosen column survives.
			dialog.domainCombo.setSelectedIndex(n - 1);
			for (JCheckBox plotted : all(dialog.rangeList, JCheckBox.class))
				plotted.setSelected(plotted == all(dialog.rangeList, JCheckBox.class).get(n - 1));
			dialog.table.setRowSelectionInterval(n - 2, n - 2);
		});
		click(dialog, "delete-row");
		click(dialog, "apply");
		result(settings);
		// After the deletion the chosen column must still title the x-axis and be plotted.
		assertEquals(x, lab.chart.getXAxisTitle());
		assertTrue(lab.chart.getSeriesMap().containsKey(x), "the checked column is plotted");
	}

	@Test
	void cellTypedInTheTableChangesTheValue() throws Exception {
		onEdt(() -> {
			// The cell is edited as a user does: editing starts, the editor's text is set, and
			// stopping the edit commits 42 to row 0 of column 1.
			lab.table.editCellAt(0, 1);
			((javax.swing.text.JTextComponent) lab.table.getEditorComponent()).setText("42");
			lab.table.getCellEditor().stopCellEditing();
		});
		assertEquals(42, lab.getModel().getColumn(1).getValue(0), 1e-9);
	}

	@Test
	void exportWritesTheTableAsCsvToTheChosenFile(@TempDir Path dir) throws Exception {
		File file = dir.resolve("table.csv").toFile();
		CompletableFuture<Object> export = later(() -> button(lab, "export").doClick());
		// The file chooser is found inside the JDialog that the export click shows.
		JFileChooser chooser = all(shown(javax.swing.JDialog.class, JFileChooser.class), JFileChooser.class).get(0);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			// approveSelection with the file set stands in for the user confirming the choice.
			chooser.approveSelection();
		});
		result(export);
		// The written file must equal the model's toCsv string.
		assertEquals(lab.getModel().toCsv(), Files.readString(file.toPath()));
	}

	@Test
	void savedSimulationKeepsTheShownTable() throws Exception {
		ExperimentTableModel model = lab.getModel();
		String xml = result(later(() -> SimulationSerializer.serialize(frame.simulation)));
		// The saved XML is parsed back with applyPreferences off, and the finally block turns it
		// back on even when loading fails.
		SimulationParser.applyPreferences = false;
		WorldSimulation opened;
		try {
			opened = SimulationParser.loadString(xml);
		} finally {
			SimulationParser.applyPreferences = true;
		}
		// Each table column must come back as one entry of labs, in the same order, with the same
		// name and the same last value.
		assertEquals(model.getColumnCount(), opened.labs.size());
		for (int c = 0; c < model.getColumnCount(); c++) {
			assertEquals(model.getColumn(c).getName(), opened.labs.get(c).getName());
			assertEquals(model.getColumn(c).getValue(model.getRowCount() - 1), opened.labs.get(c).getValue(model.getRowCount() - 1), 1e-9);
		}
	}

	@Test
	void applyClosesTheSettingsDialogAndReturnsToTheTable() throws Exception {
		CompletableFuture<Object> settings = later(() -> button(lab, "table-settings").doClick());
		TableGraphDialog dialog = shown(TableGraphDialog.class, null);
		click(dialog, "apply");
		result(settings);
		assertTrue(!dialog.isShowing());
	}

	@Test
	void meanOfADraggedColumnIsTheMeanOfItsOwnCells() throws Exception {
		ExperimentTableModel model = lab.getModel();
		// last is the index of the rightmost column and rows the number of rows.
		int last = model.getColumnCount() - 1, rows = model.getRowCount();
		double sum = 0;
		for (int r = 0; r < rows; r++)
			sum += model.getColumn(0).getValue(r);
		// The console reports cells as [row,column] in model columns, so the time column is still
		// column 0 after being dragged to the right.
		String line = "Mean of cells from [0,0] to [" + (rows - 1) + ",0] is : " + sum / rows;
		try {
			// the time column is dragged to the right end and its cells are selected there
			onEdt(() -> {
				lab.table.moveColumn(0, last);
				lab.table.setColumnSelectionInterval(last, last);
				lab.table.setRowSelectionInterval(0, rows - 1);
			});
			// The mean is chosen from the table's popup menu, and its line is awaited in the
			// console dialog that opens.
			click(lab.popupMenu, "pop-mean");
			DragonConsole console = all(shown(JDialog.class, DragonConsole.class), DragonConsole.class).get(0);
			RunningProgram.until(() -> console.getText().contains(line), line + " in " + console.getText());
		} finally {
			// The column is moved back and the selection cleared so later tests see model column 0
			// at view column 0.
			onEdt(() -> {
				lab.table.moveColumn(last, 0);
				lab.table.clearSelection();
			});
		}
	}
}
