/*
 * Edits the ball shown in the main window's property table through the table's real cell editors,
 * a dialog and a keypad, then checks what changed on the ball. A single ball and frame are set up
 * once and shared by all tests, so one test can leave the ball renamed or with infinite mass. Rows
 * are given as model rows and turned into view rows where a group may be collapsed, and each step
 * runs on the event queue and is followed by settle so that queued follow-up events finish before
 * a check.
 */
package org.dornenor.simphy.panels.propertytable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.text.JTextComponent;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.dialogs.CategoryDialog;
import org.dornenor.simphy.dialogs.OpenDialogs;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dyn4j.collision.CategoryFilter;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The property table of the main window: a body selected in the program is shown in the table, and
 * a value edited in a cell's editor changes the body.
 */
class PropertyTableUiJobTest {

	static SimphyFrame frame;
	/**
	 * Shared by every test: one test may leave it renamed or made infinite, so no test may rely on
	 * its starting name or mass.
	 */
	static SimphyBody ball;

	@BeforeAll
	static void selectABody() throws Exception {
		frame = RunningProgram.start();
		ball = new SimphyBody();
		ball.setName("ball");
		ball.addFixture(Geometry.createCircle(0.5));
		ball.setMassData(MassType.NORMAL);
		// the world is changed on the event queue, where the canvas draws it
		EventQueue.invokeAndWait(() -> {
			synchronized (WorldSimulation.LOCK) {
				frame.simulation.getWorld().addBody(ball);
			}
		});
		// The ball is the source of a selection-changed command, which is how the property table
		// comes to show it.
		EventQueue.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(ball, ActionEvent.ACTION_PERFORMED, "selection-changed")));
		settle();
	}

	/**
	 * Three idle rounds let events posted by other events, such as an edit that ends and another
	 * that starts, run before the test goes on.
	 */
	static void settle() throws Exception {
		for (int i = 0; i < 3; i++)
			RunningProgram.idle();
	}

	/** Edits the value cell of the model row with its editor, as a user does, and ends the edit. */
	static void edit(int modelRow, Consumer<Component> type) throws Exception {
		PropertyTable table = frame.propertyTable.getTable();
		// The model row is converted to a view row because collapsed groups hide rows and shift
		// the rows beneath them.
		EventQueue.invokeAndWait(() -> table.editCellAt(table.convertRowIndexToView(modelRow), 1));
		settle();
		EventQueue.invokeAndWait(() -> {
			type.accept(table.getEditorComponent());
			if (table.isEditing()) // a combo ends the edit itself when an item is picked
				table.getCellEditor().stopCellEditing();
		});
		settle();
	}

	@Test
	void nameTypedInTheTableRenamesTheBody() throws Exception {
		// Model row 1 holds the name.
		edit(1, c -> ((JTextComponent) c).setText("renamed in table"));
		assertEquals("renamed in table", ball.getName());
	}

	@Test
	void infiniteMassTypeFromTheComboShowsInfiniteMassAndInertia() throws Exception {
		// Row 6 is the mass type. With it set to INFINITE, rows 8 and 9, expected to be mass and
		// inertia, must read "Infinity".
		edit(6, c -> ((JComboBox<?>) c).setSelectedItem("INFINITE"));
		assertEquals(MassType.INFINITE, ball.getMass().getType());
		PropertyTableModel model = frame.propertyTable.getTable().getPropertyModel();
		assertEquals("Infinity", model.getValueAt(8, 1));
		assertEquals("Infinity", model.getValueAt(9, 1));
	}

	@Test
	void doubleClickOnTheCategoryRowEditsTheCollisionGroupsOfTheBody() throws Exception {
		PropertyTable table = frame.propertyTable.getTable();
		// The view row is used here as it is, because all groups are expanded while this test
		// runs.
		Rectangle cell = table.getCellRect(21, 1, true);
		OpenDialogs.later(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
				cell.x + 2, cell.y + 2, 2, false)));
		CategoryDialog dialog = OpenDialogs.shown(CategoryDialog.class, null);
		OpenDialogs.click(dialog, "none");
		for (JCheckBox box : OpenDialogs.all(dialog, JCheckBox.class)) {
			if ("2".equals(box.getText()))
				EventQueue.invokeAndWait(box::doClick);
		}
		OpenDialogs.click(dialog, "apply");
		settle();
		assertEquals(2, ((CategoryFilter) ball.getFixture(0).getFilter()).getCategory());
		// After none and a click on box "2", the test expects category 2 with a mask of
		// Integer.MAX_VALUE.
		assertEquals(Integer.MAX_VALUE, ((CategoryFilter) ball.getFixture(0).getFilter()).getMask());
	}

	@Test
	void nameTypedBeforeStartingAnotherCellDirectlyRenamesTheBody() throws Exception {
		PropertyTable table = frame.propertyTable.getTable();
		EventQueue.invokeAndWait(() -> table.editCellAt(table.convertRowIndexToView(1), 1));
		settle();
		EventQueue.invokeAndWait(() -> {
			((JTextComponent) table.getEditorComponent()).setText("moved on");
			// as a click on another value cell does: ends this edit and starts that one at once
			table.editCellAt(table.convertRowIndexToView(23), 1);
		});
		settle();
		// The edit that started on row 23 is cancelled so that it leaves the z-order as it was.
		EventQueue.invokeAndWait(() -> {
			if (table.isEditing())
				table.getCellEditor().cancelCellEditing();
		});
		settle();
		assertEquals("moved on", ball.getName());
	}

	@Test
	void deleteKeyOfTheKeypadRemovesTextSelectedForwards() throws Exception {
		PropertyTable table = frame.propertyTable.getTable();
		EventQueue.invokeAndWait(() -> table.editCellAt(table.convertRowIndexToView(4), 1));
		settle();
		// The first arrow button of the editor opens the keypad, which is found as the dialog that
		// holds KeyButtons.
		EventQueue.invokeAndWait(() -> OpenDialogs.all(table.getEditorComponent(), BasicArrowButton.class).get(0).doClick());
		JDialog keypad = OpenDialogs.shown(JDialog.class, KeyButton.class);
		JTextField display = OpenDialogs.all(keypad, JTextField.class).get(0);
		EventQueue.invokeAndWait(() -> {
			display.setText("1234");
			// Selecting from 1 to 3 in "1234" marks "23", and delete removes it, leaving "14".
			display.select(1, 3);
			for (KeyButton key : OpenDialogs.all(keypad, KeyButton.class)) {
				if ("delete".equals(key.command))
					key.dispatchEvent(new MouseEvent(key, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 2, 2, 1, false));
			}
		});
		String left = display.getText();
		EventQueue.invokeAndWait(() -> {
			// The keypad is hidden and the edit cancelled, so that row 4 keeps its value for later
			// tests.
			keypad.setVisible(false);
			if (table.isEditing())
				table.getCellEditor().cancelCellEditing();
		});
		settle();
		assertEquals("14", left);
	}

	@Test
	void doubleClickOnTheCategoryRowBelowACollapsedGroupOpensTheCategoryDialog() throws Exception {
		PropertyTable table = frame.propertyTable.getTable();
		// Collapses the group at row 13, which moves row 21 to another view row. The finally block
		// expands it again.
		EventQueue.invokeAndWait(() -> table.getPropertyModel().toggleRule(13));
		try {
			Rectangle cell = table.getCellRect(table.convertRowIndexToView(21), 1, true);
			OpenDialogs.later(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
					cell.x + 2, cell.y + 2, 2, false)));
			OpenDialogs.click(OpenDialogs.shown(CategoryDialog.class, null), "cancel");
		} finally {
			EventQueue.invokeAndWait(() -> table.getPropertyModel().toggleRule(13));
			settle();
		}
	}

	@Test
	void anExpressionForXKeepsAnInfiniteBodyInfinite() throws Exception {
		edit(6, c -> ((JComboBox<?>) c).setSelectedItem("INFINITE"));
		// Row 14's editor is a container whose first child is the text field where the expression
		// "t" is typed.
		edit(14, c -> ((JTextComponent) ((Container) c).getComponent(0)).setText("t"));
		assertEquals(MassType.INFINITE, ball.getMass().getType());
	}

	@Test
	void anExpressionForRotationKeepsAnInfiniteBodyInfinite() throws Exception {
		edit(6, c -> ((JComboBox<?>) c).setSelectedItem("INFINITE"));
		edit(18, c -> ((JTextComponent) ((Container) c).getComponent(0)).setText("t"));
		assertEquals(MassType.INFINITE, ball.getMass().getType());
	}

	@Test
	void aDigitTypedOnTheZOrderRowSetsTheZOrder() throws Exception {
		PropertyTable table = frame.propertyTable.getTable();
		// Starting the edit with a key event for '5' puts that digit into the spinner's field.
		EventQueue.invokeAndWait(() -> table.editCellAt(table.convertRowIndexToView(23), 1,
				new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_5, '5')));
		settle();
		EventQueue.invokeAndWait(() -> {
			if (table.isEditing()) // leaving the spinner's field ends the edit too
				table.getCellEditor().stopCellEditing();
		});
		settle();
		assertEquals(5, ball.getzOrder());
	}
}
