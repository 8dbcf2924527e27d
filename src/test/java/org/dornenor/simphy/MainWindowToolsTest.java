/*
 * Checks the main window's creation and editing tools on one shared program, emptying and pausing
 * the world before each test. Tools are chosen through "tool-N" and "mechanics-N" commands,
 * toolbar buttons, popup menus and toggles, and frame.activeTool holds the chosen number, with −1
 * meaning no tool. The helpers turn world points into canvas pixels for synthetic mouse drags and
 * clicks, add balls through the canvas's own add path, and find the newest visible body. Each test
 * then polls the world's body, joint or controller counts, because the canvas applies changes
 * asynchronously.
 */
package org.dornenor.simphy;

import static org.dornenor.simphy.MainWindowDriver.await;
import static org.dornenor.simphy.MainWindowDriver.bodies;
import static org.dornenor.simphy.MainWindowDriver.command;
import static org.dornenor.simphy.MainWindowDriver.frame;
import static org.dornenor.simphy.MainWindowDriver.joints;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.dornenor.simphy.dialogs.OpenDialogs;
import org.dornenor.simphy.dynamics.controllers.ForceController;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.mouseactions.MultiSelectAction;
import org.dornenor.simphy.resources.Messages;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.PrismaticJoint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.dynamics.joint.RopeJoint;
import org.dyn4j.dynamics.joint.SpindleJoint;
import org.dyn4j.dynamics.joint.WeldJoint;
import org.dyn4j.dynamics.joint.WheelJoint;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The main window's creation tools, chosen as the toolbar and keys choose them and used by
 * dragging and clicking on the canvas.
 */
@Timeout(90) // a job that hangs the event thread fails instead of stopping the build
class MainWindowToolsTest {

	@BeforeAll
	static void startProgram() throws Exception {
		// Started once for the class; the window and its settings carry over between tests.
		MainWindowDriver.start();
	}

	@BeforeEach
	void emptyPausedWorld() throws Exception {
		// Every test counts bodies and joints from zero, so the world must be emptied before each
		// one.
		MainWindowDriver.emptyWorld();
	}

	/** The canvas pixel showing a world point. */
	static Point pixel(Vector2 world) throws Exception {
		// worldToScreen gives an offset from the canvas centre with y pointing up. Adding half the
		// width and subtracting y from half the height gives an AWT pixel with y pointing down: on
		// an 800×600 canvas, an offset of (100, 50) becomes (500, 250).
		Dimension size = MainWindowDriver.field("canvasSize");
		Vector2 v = frame.worldToScreen(world);
		return new Point((int) Math.round(v.x + size.width / 2.0), (int) Math.round(size.height / 2.0 - v.y));
	}

	static void drag(Vector2 from, Vector2 to) throws Exception {
		// Moves the mouse to the start point first, so the press begins where the pointer already
		// is.
		Point a = pixel(from), b = pixel(to);
		MainWindowDriver.mouse(MouseEvent.MOUSE_MOVED, a.x, a.y, 0, 0);
		MainWindowDriver.drag(a.x, a.y, b.x, b.y);
	}

	/**
	 * Creates a radius-0.5 ball centred at (x, y) and waits until the world really contains it
	 * before returning.
	 */
	static SimphyBody addBall(String name, double x, double y) throws Exception {
		SimphyBody b = new SimphyBody();
		b.setName(name);
		b.addFixture(Geometry.createCircle(0.5));
		b.setMassData(MassType.NORMAL);
		b.translate(x, y);
		// added on the event queue, where the canvas applies it to the world
		EventQueue.invokeAndWait(() -> frame.markBodyAdded(b));
		assertTrue(await(() -> frame.simulation.getWorld().containsBody(b), 10000));
		return b;
	}

	/**
	 * Returns the last visible body in world order, skipping invisible ones; it returns null when
	 * the world has none.
	 */
	static SimphyBody newest() {
		Body last = null;
		for (Body b : frame.simulation.getWorld().getBodies()) {
			last = ((SimphyBody) b).isVisible() ? b : last;
		}
		return (SimphyBody) last;
	}

	@Test
	void eachBodyToolMakesItsBodyFromADrag() throws Exception {
		// The insertion order is kept, so n counts the bodies made so far. A null class means only
		// that some body appears, with no shape check.
		Map<Integer, Class<?>> tools = new LinkedHashMap<>();
		tools.put(4, Circle.class); // disc
		tools.put(5, null); // ring
		tools.put(6, Rectangle.class); // block
		tools.put(7, Segment.class); // rod
		tools.put(8, null); // gear
		tools.put(9, null); // wall
		tools.put(23, null); // slice
		tools.put(24, null); // oval
		tools.put(30, null); // capsule
		int n = 0;
		for (Map.Entry<Integer, Class<?>> tool : tools.entrySet()) {
			command("tool-" + tool.getKey());
			assertEquals(tool.getKey().intValue(), frame.activeTool);
			// The same 3×2 drag, from (−2, −1) to (1, 1), is used for every tool.
			drag(new Vector2(-2, -1), new Vector2(1, 1));
			// Each tool adds exactly one body, so after the k-th tool the world holds k bodies.
			int expected = ++n;
			assertTrue(await(() -> bodies() == expected, 10000), "tool " + tool.getKey() + " makes a body");
			if (tool.getValue() != null) {
				assertTrue(tool.getValue().isInstance(newest().getFixture(0).getShape()), "tool " + tool.getKey());
			}
		}
		assertTrue(frame.canUndo(), "each body is in the history");
	}

	@Test
	void freehandFromTheCanvasPopupAndTheSwingMenuDrawsABodyAlongTheDrag() throws Exception {
		String freehand = Messages.lookup("shape.name.freehand");
		// The popup's first component is the add menu, and its last entry is the submenu that
		// holds the freehand item.
		JMenu add = (JMenu) frame.canvasPopup.getComponent(0);
		JMenu more = (JMenu) add.getMenuComponent(add.getMenuComponentCount() - 1);
		// Route 1 clicks through the popup by pixel; route 2 clicks the Swing menu item directly.
		// The world is not emptied between them, so route n makes the n-th body.
		for (int n = 1; n <= 2; n++) {
			if (n == 1) {
				RunningProgram.popupItem(200, 150, Messages.lookup("menu.context.main.addobject"), Messages.lookup("menu.context.main.misc"));
				int[] at = RunningProgram.itemCentre(freehand);
				MainWindowDriver.mouse(MouseEvent.MOUSE_MOVED, at[0], at[1], 0, 0);
				MainWindowDriver.click(at[0], at[1]);
			} else {
				for (Component c : more.getMenuComponents()) {
					if (c instanceof JMenuItem && freehand.equals(((JMenuItem) c).getText())) {
						EventQueue.invokeAndWait(((JMenuItem) c)::doClick);
					}
				}
			}
			assertEquals(26, frame.activeTool, "route " + n + " chooses the freehand tool");
			// an arch from (-2, 0) over (0, 2) to (2, 0)
			Point a = pixel(new Vector2(-2, 0));
			MainWindowDriver.mouse(MouseEvent.MOUSE_MOVED, a.x, a.y, 0, 0);
			MainWindowDriver.mouse(MouseEvent.MOUSE_PRESSED, a.x, a.y, InputEvent.BUTTON1_DOWN_MASK, 1);
			// t takes the values 0.25, 0.5, 0.75 and 1, which are exact in binary, so there are
			// four drag points. For example, t = 0.5 gives (0, 2), the top of the arch.
			for (double t = 0.25; t <= 1; t += 0.25) {
				Point p = pixel(new Vector2(-2 * Math.cos(Math.PI * t), 2 * Math.sin(Math.PI * t)));
				MainWindowDriver.mouse(MouseEvent.MOUSE_DRAGGED, p.x, p.y, InputEvent.BUTTON1_DOWN_MASK, 1);
			}
			Point b = pixel(new Vector2(2, 0));
			MainWindowDriver.mouse(MouseEvent.MOUSE_RELEASED, b.x, b.y, 0, 1);
			int expected = n;
			assertTrue(await(() -> bodies() == expected, 10000), "route " + n + ": the drag makes a body");
			AABB box = newest().createAABB();
			// A straight stroke would not reach above 1.8, so the box must span beyond ±1.8 in x,
			// reach above 1.8 and stay above −0.5.
			assertTrue(box.getMinX() < -1.8 && box.getMaxX() > 1.8 && box.getMaxY() > 1.8 && box.getMinY() > -0.5, "route " + n + ": the body follows the arch, " + box);
		}
	}

	@Test
	void aShortDragMakesNoBody() throws Exception {
		command("tool-6");
		Point a = pixel(new Vector2());
		// A one-pixel drag with the block tool.
		MainWindowDriver.drag(a.x, a.y, a.x + 1, a.y);
		// A few frames are drawn so any body would have been added before the count.
		RunningProgram.frames(3);
		assertEquals(0, bodies());
	}

	@Test
	void eachJointToolJoinsTheBodiesUnderTheDrag() throws Exception {
		Map<Integer, Class<?>> tools = new LinkedHashMap<>();
		tools.put(11, DistanceJoint.class);
		tools.put(13, null); // spring
		tools.put(14, RopeJoint.class);
		tools.put(15, PrismaticJoint.class);
		tools.put(27, WheelJoint.class);
		int n = 0;
		for (Map.Entry<Integer, Class<?>> tool : tools.entrySet()) {
			// Each pair sits 4 units above the previous one (y = 0, 4, 8…), so a later drag never
			// touches an earlier pair.
			SimphyBody a = addBall("a" + n, -3, 4 * n);
			SimphyBody b = addBall("b" + n, 3, 4 * n);
			command("tool-" + tool.getKey());
			drag(a.getWorldCenter(), b.getWorldCenter());
			int expected = ++n;
			assertTrue(await(() -> joints() == expected, 10000), "tool " + tool.getKey() + " makes a joint");
			// The newest joint is at index expected − 1.
			Joint j = frame.simulation.getWorld().getJoint(expected - 1);
			// Either body order is accepted.
			assertTrue(j.getBody1() == a && j.getBody2() == b || j.getBody1() == b && j.getBody2() == a, "tool " + tool.getKey());
			if (tool.getValue() != null) {
				assertTrue(tool.getValue().isInstance(j), "tool " + tool.getKey() + " makes " + tool.getValue());
			}
		}
	}

	@Test
	void aDiscHungOnTheToolbarPulleyOfAGluedDiscRollsDownItsBelt() throws Exception {
		SimphyBody a = RunningProgram.ball("A", 0.25, 0), b = RunningProgram.ball("B", 0.25, 0);
		EventQueue.invokeAndWait(() -> {
			a.translate(0, 2);
			// Infinite mass fixes A in place while B hangs below it.
			a.setMassData(MassType.INFINITE);
			b.translate(0, -1);
		});
		EventQueue.invokeAndWait(OpenDialogs.button(frame.getContentPane(), "mechanics-17")::doClick);
		assertEquals(17, frame.activeTool, "the toolbar chooses the pulley tool");
		drag(new Vector2(0.245, 2), new Vector2(0.245, -1)); // along the right edges
		assertTrue(await(() -> joints() == 1, 10000), "the drag joins the discs by a belt");
		double r = Math.abs(((SpindleJoint) frame.simulation.getWorld().getJoint(0)).getRadius2()); // B's belt radius
		MainWindowDriver.key(KeyEvent.VK_SPACE);
		double[] s = new double[4];
		// Six readings from 0.25 s to 1.5 s; s keeps the last one for the fall-rate check after
		// the loop.
		for (double next = 0.25; next <= 1.5; next += 0.25) {
			double reading = next;
			assertTrue(await(() -> frame.simulation.getTime() >= reading, 20000), "the world runs");
			// Time and velocities are read together on the event thread, so all four values come
			// from the same step.
			EventQueue.invokeAndWait(() -> {
				s[0] = frame.simulation.getTime();
				s[1] = b.getLinearVelocity().getMagnitude();
				s[2] = b.getAngularVelocity();
				s[3] = a.getAngularVelocity();
			});
			// Rolling without slipping on the belt means |v| = |ω| r, held to within 2 %.
			assertEquals(s[1], Math.abs(s[2]) * r, s[1] * 0.02, "at " + s[0] + " s B rolls down the belt, |v| = |w| r");
			assertTrue(Math.abs(s[2]) < 100 && Math.abs(s[3]) < 100, "at " + s[0] + " s no disc spins up: " + s[2] + ", " + s[3]);
		}
		double g = frame.simulation.getWorld().getGravity().getMagnitude();
		// The expected acceleration from rest is g / (1 + I/(m r²)). For a uniform disc, I = m
		// r²/2 gives 2g/3, about 6.5 for g = 9.8, checked against v/t within 0.3.
		assertEquals(g / (1 + b.getInertia() / (b.getMassValue() * r * r)), s[1] / s[0], 0.3, "B falls like a yo-yo, near 2g/3");
	}

	@Test
	void hingeAndWeldToolsPinABodyWhereItIsClicked() throws Exception {
		SimphyBody a = addBall("a", 0, 0);
		command("tool-12");
		// Clicks on the ball's centre after moving the pointer there, as for the weld below.
		Point p = pixel(a.getWorldCenter());
		MainWindowDriver.mouse(MouseEvent.MOUSE_MOVED, p.x, p.y, 0, 0);
		MainWindowDriver.click(p.x, p.y);
		assertTrue(await(() -> joints() == 1, 10000), "a hinge is made");
		assertTrue(frame.simulation.getWorld().getJoint(0) instanceof RevoluteJoint);

		SimphyBody b = addBall("b", 5, 0);
		command("tool-25");
		Point q = pixel(b.getWorldCenter());
		MainWindowDriver.mouse(MouseEvent.MOUSE_MOVED, q.x, q.y, 0, 0);
		MainWindowDriver.click(q.x, q.y);
		assertTrue(await(() -> joints() == 2, 10000), "a weld is made");
		assertTrue(frame.simulation.getWorld().getJoint(1) instanceof WeldJoint);

		command("tool-12");
		// (−6, −6) is away from both balls, which sit at (0, 0) and (5, 0).
		Point empty = pixel(new Vector2(-6, -6));
		MainWindowDriver.click(empty.x, empty.y);
		RunningProgram.frames(3);
		assertEquals(2, joints(), "a click on empty space joins nothing");
	}

	@Test
	void forceToolAppliesAForceControllerAndImpulseToolPushes() throws Exception {
		SimphyBody a = addBall("a", 0, 0);
		command("tool-18");
		drag(a.getWorldCenter(), new Vector2(3, 0));
		// Polls until the ball has a non-empty controller list, then checks that its first entry
		// is a ForceController.
		assertTrue(await(() -> frame.simulation.getControllers(a) != null && !frame.simulation.getControllers(a).isEmpty(), 10000),
				"a force controller is added");
		assertTrue(frame.simulation.getControllers(a).get(0) instanceof ForceController);

		SimphyBody b = addBall("b", 0, 5);
		command("tool-19");
		drag(b.getWorldCenter(), new Vector2(3, 5));
		// The drag goes toward +x, so the impulse must leave a negative x velocity, and the ball
		// must be awake.
		assertTrue(await(() -> b.getLinearVelocity().x < 0, 10000), "an impulse pushes against the drag");
		assertFalse(b.isAsleep());
	}

	@Test
	void escapeAndTheMoveToolCancelTheTool() throws Exception {
		command("tool-6");
		MainWindowDriver.key(KeyEvent.VK_ESCAPE);
		assertEquals(-1, frame.activeTool, "escape cancels the tool");
		command("tool-6");
		command("tool-move");
		assertEquals(-1, frame.activeTool, "so does the move tool");
		// With no tool chosen, this drag must add nothing.
		drag(new Vector2(-2, -1), new Vector2(1, 1));
		assertEquals(0, bodies(), "with no tool a drag makes nothing");
	}

	@Test
	void aBoxDragSelectsBodiesThatAreThenGroupedAndCopied() throws Exception {
		SimphyBody a = addBall("a", -1, 0);
		SimphyBody b = addBall("b", 1, 0);
		addBall("outside", 6, 0);
		// The box from (−3, −2) to (3, 2) holds a at (−1, 0) and b at (1, 0) but not the ball at
		// (6, 0); the drag is made with Ctrl held.
		Point from = pixel(new Vector2(-3, -2)), to = pixel(new Vector2(3, 2));
		MainWindowDriver.drag(from.x, from.y, to.x, to.y, java.awt.event.InputEvent.CTRL_DOWN_MASK);
		MultiSelectAction group = MainWindowDriver.field("selectionGroup");
		assertTrue(group.isActive() && group.getSelectedBodies().size() == 2
				&& group.getSelectedBodies().contains(a) && group.getSelectedBodies().contains(b), "the box selects the two bodies inside");

		command("group");
		assertEquals(1, frame.simulation.getComBodies().size(), "the selection becomes one centre-of-mass body");
		command("copy");
		command("paste");
		// Three bodies plus the two pasted copies make five.
		assertTrue(await(() -> bodies() == 5, 10000), "the two selected bodies are pasted");
	}

	@Test
	void gravityToggleAndTheBodysFrameView() throws Exception {
		// on records whether gravity is on now; toggling twice must bring it back.
		boolean on = !frame.simulation.getWorld().getGravity().isZero();
		command("custom-gravity");
		assertEquals(on, frame.simulation.getWorld().getGravity().isZero(), "the toggle switches gravity");
		command("custom-gravity");
		assertEquals(on, !frame.simulation.getWorld().getGravity().isZero());

		SimphyBody a = addBall("a", 2, 3);
		// Opens the popup for ball a, which the pop_camera command that follows acts on.
		EventQueue.invokeAndWait(() -> frame.showBodyPopup(a, frame.glCanvas, 10, 10));
		command("pop_camera");
		EventQueue.invokeAndWait(() -> org.dornenor.simphy.gui.GuiManager.getGui().closeup());
		assertTrue(frame.camera.getCameraBody() == a, "the view follows the body");
		MainWindowDriver.key(KeyEvent.VK_ESCAPE);
		assertTrue(frame.camera.getCameraBody() == null, "escape goes back to the ground frame");
	}
	@Test
	void deleteToolRemovesTheBodiesMostlyInsideItsBox() throws Exception {
		// The box spans x from −1 to 3. The ball at 0 (−0.5 to 0.5) lies wholly inside it, while
		// the ball at 3 (2.5 to 3.5) is half outside.
		addBall("inside", 0, 0);
		addBall("half out", 3, 0);
		javax.swing.JToggleButton delete = MainWindowDriver.field("deleteToggle");
		EventQueue.invokeAndWait(delete::doClick);
		// The delete toggle sets tool number 0.
		assertEquals(0, frame.activeTool, "the delete tool is on");
		drag(new Vector2(-1, -1), new Vector2(3, 1));
		assertTrue(await(() -> bodies() == 1, 10000), "the body inside the box is removed");
		assertTrue(RunningProgram.body("half out") != null, "a body half outside stays");
	}

	@Test
	void customAxisToggleChoosesTheAxisTool() throws Exception {
		boolean on = AppSettings.hasSelection();
		command("custom-axis");
		RunningProgram.idle();
		assertEquals(!on, AppSettings.hasSelection());
		// When the axis selection turns on, tool 36 is chosen; when it turns off, no tool is
		// chosen.
		assertEquals(on ? -1 : 36, frame.activeTool);
		command("custom-axis");
		RunningProgram.idle();
		assertEquals(on, AppSettings.hasSelection());
	}
	@Test
	void everyToolbarToolIsChosenWithItsHint() throws Exception {
		for (int n = 1; n <= 37; n++) {
			// For example, 28, 29 and 31 to 36 are skipped.
			if (n == 7 || n > 27 && n != 30 && n != 37) {
				continue; // numbers the mechanics toolbar does not offer
			}
			String hint = org.dornenor.simphy.resources.Messages.lookup("toolbar.info.tglEditBody" + n);
			command("mechanics-" + n);
			assertEquals(n, frame.activeTool);
			// Each tool's hint is looked up as toolbar.info.tglEditBody plus its number; escape
			// then clears the tool before the next one.
			assertTrue(await(() -> toastShowing(hint), 5000), "tool " + n + " shows its hint");
			MainWindowDriver.key(KeyEvent.VK_ESCAPE);
		}
	}

	@Test
	void aToolHintStaysForItsDisplayTime() throws Exception {
		String hint = Messages.lookup("toolbar.info.tglEditBody1");
		long start = System.currentTimeMillis();
		command("mechanics-1");
		// Sleeps until 5 s after a start time taken before the command, so the time the command
		// takes counts; max keeps the sleep from being negative.
		Thread.sleep(Math.max(0, start + 5000 - System.currentTimeMillis()));
		assertTrue(toastShowing(hint), "an 8 s hint still shows after 5 s");
		MainWindowDriver.key(KeyEvent.VK_ESCAPE);
	}

	/**
	 * Scans every showing ToastWindow, takes its first JLabel and checks all the labels beside it
	 * for the text. String.valueOf turns a null label text into "null". It returns false when no
	 * toast matches.
	 */
	static boolean toastShowing(String text) {
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			if (w instanceof org.dornenor.simphy.controls.ToastWindow && w.isShowing()) {
				javax.swing.JLabel label = MainWindowDriver.find((java.awt.Container) w, javax.swing.JLabel.class);
				for (java.awt.Component c : ((javax.swing.JComponent) label.getParent()).getComponents()) {
					if (c instanceof javax.swing.JLabel && String.valueOf(((javax.swing.JLabel) c).getText()).contains(text)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
