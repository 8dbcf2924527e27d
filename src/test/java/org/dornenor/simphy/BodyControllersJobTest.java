package org.dornenor.simphy;

import static org.dornenor.simphy.MainWindowDriver.answer;
import static org.dornenor.simphy.MainWindowDriver.answerNextDialog;
import static org.dornenor.simphy.MainWindowDriver.await;
import static org.dornenor.simphy.MainWindowDriver.command;
import static org.dornenor.simphy.MainWindowDriver.field;
import static org.dornenor.simphy.MainWindowDriver.frame;
import static org.dornenor.simphy.MainWindowDriver.mouse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.dornenor.simphy.dialogs.OpenDialogs;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.BodyControllerPanel;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.panels.propertytable.PickerField;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Force, torque and path controllers applied from the body's canvas popup, and the running world obeying them. */
@Timeout(120)
class BodyControllersJobTest {

	@Test
	void popupAppliesForceTorqueAndPathThatTheRunningWorldObeys() throws Exception {
		MainWindowDriver.start();
		command("stop");
		answer(JOptionPane.YES_OPTION);
		command("new");
		SimphyBody pushed = body("pushed", -4), turned = body("turned", 0), led = body("led", 4);
		command("to-origin");
		apply(pushed, "applyforce", "50", "0");
		apply(turned, "applytorque", "5", "");
		apply(led, "applypath", "4+t", "3");
		command("start");
		assertTrue(await(() -> turned.getWorldCenter().y < -1, 10000), "the world runs");
		assertTrue(pushed.getLinearVelocity().x > 2, "the force pushes its body along x");
		assertTrue(turned.getAngularVelocity() > 0, "the torque turns its body");
		assertTrue(Math.abs(led.getWorldCenter().y - 3) < 0.1, "the path holds its body on y = 3");
	}

	static SimphyBody body(String name, double x) throws Exception {
		SimphyBody b = new SimphyBody();
		b.setName(name);
		b.addFixture(Geometry.createCircle(0.5));
		b.setMassData(MassType.NORMAL);
		b.translate(x, 0);
		EventQueue.invokeAndWait(() -> frame.markBodyAdded(b));
		assertTrue(await(() -> RunningProgram.body(name) == b, 10000));
		return b;
	}

	/** Right-clicks the body, picks Actions > the item from its canvas popup and answers the controller dialog. */
	static void apply(SimphyBody body, String item, String x, String y) throws Exception {
		java.awt.Dimension size = field("canvasSize");
		org.dyn4j.geometry.Vector2 p = frame.worldToScreen(body.getWorldCenter());
		int px = (int) Math.round(p.x + size.width / 2.0), py = (int) Math.round(size.height / 2.0 - p.y);
		mouse(MouseEvent.MOUSE_MOVED, px, py, 0, 0);
		mouse(MouseEvent.MOUSE_PRESSED, px, py, InputEvent.BUTTON3_DOWN_MASK, 3);
		mouse(MouseEvent.MOUSE_RELEASED, px, py, 0, 3);
		assertTrue(await(GuiManager::isPopUpVisible, 5000), "right click on a body opens its popup");
		answerNextDialog(BodyControllerPanel.class, panel -> {
			List<PickerField> fields = OpenDialogs.all(panel, PickerField.class);
			fields.get(0).setText(x);
			fields.get(1).setText(y);
			OpenDialogs.button(SwingUtilities.getWindowAncestor(panel), Messages.lookup("button.apply")).doClick();
		});
		Point actions = popupItem(Messages.lookup("menu.context.body.actions"));
		mouse(MouseEvent.MOUSE_MOVED, actions.x, actions.y, 0, 0);
		Point at = popupItem(Messages.lookup("menu.context.body.tools." + item));
		mouse(MouseEvent.MOUSE_MOVED, at.x, at.y, 0, 0);
		mouse(MouseEvent.MOUSE_PRESSED, at.x, at.y, InputEvent.BUTTON1_DOWN_MASK, 1);
		mouse(MouseEvent.MOUSE_RELEASED, at.x, at.y, 0, 1);
		assertTrue(await(() -> frame.simulation.getControllers(body) != null && !frame.simulation.getControllers(body).isEmpty(), 10000),
				item + " adds its controller");
	}

	/** The canvas point of the middle of the open popup item with that text. */
	@SuppressWarnings("unchecked")
	static Point popupItem(String text) throws Exception {
		Point[] found = new Point[1];
		EventQueue.invokeAndWait(() -> {
			try {
				Gui gui = GuiManager.getGui();
				Field open = Gui.class.getDeclaredField("openPopups");
				Method items = Gui.class.getDeclaredMethod("popupItems", Object.class), height = Gui.class.getDeclaredMethod("itemHeight", Object.class);
				open.setAccessible(true);
				items.setAccessible(true);
				height.setAccessible(true);
				for (Object[] popup : (List<Object[]>) open.get(gui)) {
					Rectangle r = (Rectangle) popup[1];
					int y = r.y + 1;
					for (Object item : (List<Object>) items.invoke(gui, popup[0])) {
						int h = (Integer) height.invoke(gui, item);
						if (text.equals(gui.getString(item, "text")))
							found[0] = new Point((int) ((r.x + r.width / 2) / RenderUtilities.PIXEL_SCALE_FACTOR), (int) ((y + h / 2) / RenderUtilities.PIXEL_SCALE_FACTOR));
						y += h;
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		assertTrue(found[0] != null, "the popup shows " + text);
		return found[0];
	}
}
