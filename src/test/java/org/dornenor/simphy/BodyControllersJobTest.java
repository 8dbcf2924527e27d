/*
 * Drives the running program as a user would, through a body's right-click popup that adds force,
 * torque and path controllers. The world is then run, and each body's motion is checked against
 * the values typed into the controller dialog. apply does the clicks and registers the dialog
 * answer before picking the menu item, since the item opens a modal dialog that blocks the event
 * thread until answered. A second test opens the value controller dialog directly and checks its
 * Scale field.
 */
package org.dornenor.simphy;

import static org.dornenor.simphy.MainWindowDriver.answerNextDialog;
import static org.dornenor.simphy.MainWindowDriver.await;
import static org.dornenor.simphy.MainWindowDriver.command;
import static org.dornenor.simphy.MainWindowDriver.frame;
import static org.dornenor.simphy.MainWindowDriver.mouse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.SwingUtilities;

import org.dornenor.simphy.dialogs.OpenDialogs;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.BodyControllerDialog;
import org.dornenor.simphy.dynamics.controllers.BodyControllerPanel;
import org.dornenor.simphy.dynamics.controllers.ValuePropertiesController;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.panels.ValuePropertiesPanel;
import org.dornenor.simphy.panels.propertytable.PickerField;
import org.dornenor.simphy.resources.Messages;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Force, torque and path controllers applied from the body's canvas popup, and the running world obeying them. */
@Timeout(120)
class BodyControllersJobTest {

	@Test
	void popupAppliesForceTorqueAndPathThatTheRunningWorldObeys() throws Exception {
		MainWindowDriver.startEmpty();
		SimphyBody pushed = RunningProgram.ball("pushed", 0.5, -4), turned = RunningProgram.ball("turned", 0.5, 0), led = RunningProgram.ball("led", 0.5, 4);
		command("to-origin");
		// The popup clicks use pixel positions worked out from world centres, so the camera must
		// stop moving before apply runs.
		RunningProgram.until(() -> !frame.simulation.getCamera().isActionActive(), "the view moves to fit the bodies"); // in half a second
		apply(pushed, "applyforce", "-50", "0");
		// Torque takes one value, so the second field is left empty.
		apply(turned, "applytorque", "2", "");
		// The path's x follows 4+t while its y stays at 3.
		apply(led, "applypath", "4+t", "3");
		command("start");
		// Waiting for the middle ball to fall below y = -1 makes sure time has passed under
		// gravity before the run is stopped.
		assertTrue(await(() -> turned.getWorldCenter().y < -1, 10000), "the world runs");
		command("stop");
		RunningProgram.frames(2);
		double t = frame.simulation.getTime(); // from rest at time 0
		// From rest, m·v/t is the mean force along x; with F = -50, m·v/t + 50 must lie within 1
		// of zero.
		assertTrue(Math.abs(pushed.getMassValue() * pushed.getLinearVelocity().x / t + 50) < 1, "the force pushes its body away along -x with F = m a");
		// Likewise, I·ω/t gives the mean torque, 2 N·m to within 0.04.
		assertTrue(Math.abs(turned.getInertia() * turned.getAngularVelocity() / t - 2) < 0.04, "the torque gives I alpha = 2 N m");
		// Gravity acts on this ball too, so staying near y = 3 shows the path controller holds it
		// there.
		assertTrue(Math.abs(led.getWorldCenter().y - 3) < 0.1, "the path holds its body on y = 3");
	}

	@Test
	void theValueControllersScaleRowScalesItsBody() throws Exception {
		MainWindowDriver.startEmpty();
		SimphyBody ball = RunningProgram.ball("scaled", 0.5, 0);
		ValuePropertiesController values = new ValuePropertiesController(ball);
		answerNextDialog(ValuePropertiesPanel.class, panel -> {
			// The ninth picker field, at index 8, is the Scale row.
			OpenDialogs.all(panel, PickerField.class).get(8).setText("2"); // Scale
			OpenDialogs.button(SwingUtilities.getWindowAncestor(panel), Messages.lookup("button.apply")).doClick();
		});
		// The dialog is modal, so it is opened later on the event thread, leaving the test thread
		// free to wait.
		SwingUtilities.invokeLater(() -> BodyControllerDialog.edit(frame, values));
		// The body's scale reaching 2 in x shows that Apply reached the body.
		assertTrue(await(() -> ball.getScaleV().x == 2, 10000), "the Scale expression scales the body");
	}

	/** Right-clicks the body, picks Actions > the item from its canvas popup and answers the controller dialog. */
	static void apply(SimphyBody body, String item, String x, String y) throws Exception {
		Point p = RunningProgram.pixel(body.getWorldCenter());
		int px = p.x, py = p.y;
		mouse(MouseEvent.MOUSE_MOVED, px, py, 0, 0);
		// A press with the third button's mask and button number 3 is the right click that opens
		// the popup.
		mouse(MouseEvent.MOUSE_PRESSED, px, py, InputEvent.BUTTON3_DOWN_MASK, 3);
		mouse(MouseEvent.MOUSE_RELEASED, px, py, 0, 3);
		assertTrue(await(GuiManager::isPopUpVisible, 5000), "right click on a body opens its popup");
		// The answer is queued before the item is clicked, because the click opens a modal dialog.
		answerNextDialog(BodyControllerPanel.class, panel -> {
			List<PickerField> fields = OpenDialogs.all(panel, PickerField.class);
			fields.get(0).setText(x);
			fields.get(1).setText(y);
			OpenDialogs.button(SwingUtilities.getWindowAncestor(panel), Messages.lookup("button.apply")).doClick();
		});
		// Hovering over Actions opens its submenu, so the item inside it gets a visible position
		// to click.
		int[] actions = RunningProgram.itemCentre(Messages.lookup("menu.context.body.actions"));
		mouse(MouseEvent.MOUSE_MOVED, actions[0], actions[1], 0, 0);
		int[] at = RunningProgram.itemCentre(Messages.lookup("menu.context.body.tools." + item));
		mouse(MouseEvent.MOUSE_MOVED, at[0], at[1], 0, 0);
		mouse(MouseEvent.MOUSE_PRESSED, at[0], at[1], InputEvent.BUTTON1_DOWN_MASK, 1);
		mouse(MouseEvent.MOUSE_RELEASED, at[0], at[1], 0, 1);
		// A controller list for the body that exists and is non-empty shows that the answered
		// dialog added the controller.
		assertTrue(await(() -> frame.simulation.getControllers(body) != null && !frame.simulation.getControllers(body).isEmpty(), 10000),
				item + " adds its controller");
	}
}
