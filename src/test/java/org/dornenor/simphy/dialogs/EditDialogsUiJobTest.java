/*
 * Drives the program's editing dialogs through its own commands and entry points on a single
 * running frame, started once for all tests. Each test adds its own bodies so the tests do not
 * depend on each other. A modal dialog is opened through later() so the test thread stays free,
 * found with shown(), edited and closed on the event queue, and then its call is awaited with
 * result().
 */
package org.dornenor.simphy.dialogs;

import static org.dornenor.simphy.dialogs.OpenDialogs.all;
import static org.dornenor.simphy.dialogs.OpenDialogs.answer;
import static org.dornenor.simphy.dialogs.OpenDialogs.button;
import static org.dornenor.simphy.dialogs.OpenDialogs.click;
import static org.dornenor.simphy.dialogs.OpenDialogs.later;
import static org.dornenor.simphy.dialogs.OpenDialogs.onEdt;
import static org.dornenor.simphy.dialogs.OpenDialogs.optionPane;
import static org.dornenor.simphy.dialogs.OpenDialogs.result;
import static org.dornenor.simphy.dialogs.OpenDialogs.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.util.concurrent.CompletableFuture;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.panels.BodyPanel;
import org.dornenor.simphy.panels.BodyPropertiesPanel;
import org.dornenor.simphy.panels.propertytable.PropertyPanel;
import org.dornenor.simphy.panels.propertytable.PropertyTable;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The editing dialogs of the running program: each is opened as the program opens it, edited and
 * closed, and the world shows the change.
 */
class EditDialogsUiJobTest {

	/**
	 * Shared by every test; bodies and joints added by one test stay in the world for the others.
	 */
	static SimphyFrame frame;

	@BeforeAll
	static void startProgram() throws Exception {
		frame = RunningProgram.start();
	}

	/**
	 * Builds a ball of radius 0.5 whose mass comes from its fixture, then adds it to the world on
	 * the event queue while holding the world lock.
	 */
	static SimphyBody addBall(String name) throws Exception {
		SimphyBody ball = new SimphyBody();
		ball.setName(name);
		ball.addFixture(Geometry.createCircle(0.5));
		ball.setMassData(MassType.NORMAL);
		// the world is changed on the event queue, where the canvas draws it
		onEdt(() -> {
			synchronized (WorldSimulation.LOCK) {
				frame.simulation.getWorld().addBody(ball);
			}
		});
		return ball;
	}

	/**
	 * Sends an action with the given source and command straight to the frame and waits until it
	 * has been handled.
	 */
	static void command(Object source, String id) throws Exception {
		onEdt(() -> frame.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, id)));
	}

	@Test
	void editBodyCommandSavesNameAndVelocityToTheSelectedBody() throws Exception {
		SimphyBody ball = addBall("ball");
		// Selecting the ball first is what makes the following edit command open the dialog for
		// it.
		command(ball, "selection-changed");
		command(frame, "editbody");
		BodyEditDialog dialog = shown(BodyEditDialog.class, null);
		onEdt(() -> {
			// The assertions below read these fields as the name and the x velocity.
			all(all(dialog, BodyPanel.class).get(0), JTextField.class).get(0).setText("edited ball");
			all(all(dialog, BodyPropertiesPanel.class).get(0), JTextField.class).get(0).setText("3");
		});
		click(dialog, "save");
		RunningProgram.idle();
		assertEquals("edited ball", ball.getName());
		assertEquals(3, ball.getLinearVelocity().x, 1e-9);
		assertTrue(!dialog.isShowing());
	}

	@Test
	void invalidBorderWidthKeepsTheBodyDialogOpenAndCancelChangesNothing() throws Exception {
		SimphyBody ball = addBall("kept");
		// The editing call runs on the event queue and does not return until the dialog closes, so
		// its future completes only then.
		CompletableFuture<Object> edit = later(() -> BodyEditDialog.editBody(frame, ball));
		BodyEditDialog dialog = shown(BodyEditDialog.class, null);
		onEdt(() -> {
			JTextField[] f = all(all(dialog, BodyPanel.class).get(0), JTextField.class).toArray(new JTextField[0]);
			f[0].setText("renamed");
			// The last field of the body panel, set to -1, is the value the save refuses with an
			// error message.
			f[f.length - 1].setText("-1");
		});
		// Save is pressed through later() because it opens a modal error message; running it
		// through onEdt would block the test thread until that message is answered.
		CompletableFuture<Object> save = later(() -> button(dialog, "save").doClick());
		assertEquals(JOptionPane.ERROR_MESSAGE, optionPane().getMessageType());
		answer(JOptionPane.OK_OPTION);
		// After the message is answered the click returns, and the dialog must still be open.
		result(save);
		assertTrue(dialog.isShowing(), "the dialog stays open");
		click(dialog, "cancel");
		result(edit);
		// Cancel discards the typed name, so the body keeps its own.
		assertEquals("kept", ball.getName());
	}

	@Test
	void fixtureDialogSetsTheMaterialAndTheBodyMassFollowsTheDensity() throws Exception {
		SimphyBody ball = addBall("fixture");
		BodyFixture fixture = ball.getFixture(0);
		double mass = ball.getMass().getMass();
		// The fixture dialog is an option pane; by the assertions, its first spinner is the
		// density and its second is the friction.
		CompletableFuture<Object> edit = later(() -> FixtureEditDialog.editFixture(frame, null, ball, fixture));
		JOptionPane pane = optionPane();
		onEdt(() -> {
			all(pane, JSpinner.class).get(0).setValue(fixture.getDensity() * 2);
			all(pane, JSpinner.class).get(1).setValue(0.7);
		});
		answer(JOptionPane.OK_OPTION);
		result(edit);
		assertEquals(0.7, fixture.getFriction(), 1e-9);
		// With one fixture the mass is density times area, so doubling the density doubles it. For
		// radius 0.5 the area is about 0.785, so density 1 gives 0.785 and density 2 gives 1.571.
		assertEquals(2 * mass, ball.getMass().getMass(), 1e-9);
	}

	@Test
	void fixtureDensityLeavesAMassSetByHand() throws Exception {
		SimphyBody ball = addBall("explicit");
		// Once the mass is set by hand, a density change reaches the fixture but must leave the
		// body's mass as it was.
		ball.setMassExplicit(true);
		double mass = ball.getMass().getMass();
		CompletableFuture<Object> edit = later(() -> FixtureEditDialog.editFixture(frame, null, ball, ball.getFixture(0)));
		JOptionPane pane = optionPane();
		onEdt(() -> all(pane, JSpinner.class).get(0).setValue(5.0));
		answer(JOptionPane.OK_OPTION);
		result(edit);
		assertEquals(5.0, ball.getFixture(0).getDensity(), 1e-9);
		assertEquals(mass, ball.getMass().getMass(), 1e-9);
	}

	@Test
	void editJointCommandShowsTheJointInATableWhoseEditsApplyToIt() throws Exception {
		SimphyBody a = addBall("a"), b = addBall("b");
		DistanceJoint joint = new DistanceJoint(a, b, new Vector2(0, 0), new Vector2(1, 0));
		joint.setName("rod");
		// Joints are added the same way as bodies: on the event queue, holding the world lock.
		onEdt(() -> {
			synchronized (WorldSimulation.LOCK) {
				frame.simulation.getWorld().addJoint(joint);
			}
		});
		command(joint, "selection-changed");
		command(frame, "editjoint");
		// Many windows are JDialogs, so only the one holding a property panel is taken.
		JDialog dialog = shown(JDialog.class, PropertyPanel.class);
		PropertyTable table = all(dialog, PropertyPanel.class).get(0).getTable();
		for (int i = 0; i < 3; i++)
			RunningProgram.idle();
		// Model row 1 is turned into a view row because the table's view order can differ from its
		// model; by the assertion, that row is the joint's name.
		onEdt(() -> table.editCellAt(table.convertRowIndexToView(1), 1));
		RunningProgram.idle();
		onEdt(() -> {
			((JTextComponent) table.getEditorComponent()).setText("tie rod");
			// Stopping the edit writes the typed text into the table before Apply reads it.
			table.getCellEditor().stopCellEditing();
		});
		RunningProgram.idle();
		click(dialog, "Apply");
		assertEquals("tie rod", joint.getName());
		// Apply both sets the name and closes the dialog.
		assertTrue(!dialog.isShowing());
	}
}
