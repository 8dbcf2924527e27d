/*
 * Drives the running program's canvas with synthetic mouse events and checks the effects in the
 * world. Before each test, the world is emptied, no tool is left active, the camera is given time
 * to stop and any selection is cleared. A test then places bodies or shapes and sends press, drag
 * and release sequences through send, which pauses after each event so the canvas's input loop can
 * act on it. Finally it polls with await until the expected selection, movement, rotation, pan or
 * cut appears. The pixel helper maps world points to canvas pixels using a private frame field
 * read by reflection.
 */
package org.dornenor.simphy.mouseactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.geom.FreePoint2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The mouse actions of the canvas in the running program: mouse events go to the canvas as the
 * windowing system sends them, and the program's own input loop turns them into selecting,
 * dragging and panning.
 */
class MouseActionsJobTest {

	/**
	 * This holds the main frame returned by RunningProgram.start, and every test shares it.
	 */
	static SimphyFrame frame;

	@BeforeAll
	static void startProgram() throws Exception {
		frame = RunningProgram.start();
	}

	@BeforeEach
	void emptyWorld() throws Exception {
		// The reset runs on the event thread, and invokeAndWait returns only after it has
		// finished, before the camera is polled.
		EventQueue.invokeAndWait(() -> {
			frame.resetTool();
			// Setting the tool to -1 means no tool from an earlier test handles the drags that
			// follow.
			frame.activeTool = -1;
			AppSettings.clearSelectedBody();
			ShapesManager.clearAll();
			frame.simulation.getWorld().removeAllBodies();
		});
		// a pan flings the view on; wait until it rests
		Vector2 last = null;
		// The offset is read every 100 ms for at most five seconds. The loop stops as soon as two
		// readings in a row are equal, or otherwise at the deadline.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			Vector2 now = frame.simulation.getCamera().getOffset().copy();
			if (now.equals(last))
				break;
			last = now;
		}
		// World point (-6, 5) lies away from every body and shape that these tests place.
		click(pixel(new Vector2(-6, 5))); // a click on empty space ends any selection
	}

	/** The pixel of the canvas that shows a world point (the inverse of the program's mapping). */
	static Point pixel(Vector2 world) throws Exception {
		// canvasSize is private, so its value is read by reflection.
		Field f = SimphyFrame.class.getDeclaredField("canvasSize");
		f.setAccessible(true);
		Dimension size = (Dimension) f.get(frame);
		Vector2 offset = frame.simulation.getCamera().getOffset();
		double scale = frame.simulation.getCamera().getScale() * RenderUtilities.PIXEL_SCALE_FACTOR;
		// The world point is shifted by the camera offset, scaled by the camera scale times
		// PIXEL_SCALE_FACTOR, and moved to the canvas centre. The result is then divided by
		// PIXEL_SCALE_FACTOR to give event coordinates. For example, with a zero offset the world
		// origin maps to half the canvas width divided by that factor.
		double x = ((world.x + offset.x) * scale + size.getWidth() * 0.5) / RenderUtilities.PIXEL_SCALE_FACTOR;
		// The y term is negated because world y grows upward while pixel y grows downward.
		double y = (-(world.y + offset.y) * scale + size.getHeight() * 0.5) / RenderUtilities.PIXEL_SCALE_FACTOR;
		// Rounding can put the point up to half a pixel off in each direction, which is why the
		// position checks below use loose tolerances.
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	static void send(int id, Point p, int modifiers, int clicks) throws Exception {
		send(id, p, modifiers, clicks, MouseEvent.BUTTON1);
	}

	static void send(int id, Point p, int modifiers, int clicks, int button) throws Exception {
		// The event is dispatched straight to the canvas on the event thread, and the call waits
		// until that dispatch has returned.
		EventQueue.invokeAndWait(() -> frame.glCanvas.dispatchEvent(new MouseEvent(frame.glCanvas, id,
				System.currentTimeMillis(), modifiers, p.x, p.y, clicks, false, button)));
		// The 60 ms pause gives the canvas's input loop time to act on this event before the next
		// one is sent.
		Thread.sleep(60); // a few frames of the canvas's input loop
	}

	/** Presses at one point, drags in steps to another and releases. */
	static void drag(Point from, Point to) throws Exception {
		drag(from, to, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
	}

	/** The same with the given button. */
	static void drag(Point from, Point to, int mask, int button) throws Exception {
		send(MouseEvent.MOUSE_MOVED, from, 0, 0);
		send(MouseEvent.MOUSE_PRESSED, from, mask, 1, button);
		for (int i = 1; i <= 5; i++) {
			// The path is split into fifths using integer division, so a 100-pixel move along x
			// steps through 20, 40, 60, 80 and 100 pixels. The last step always lands exactly on
			// to.
			Point p = new Point(from.x + (to.x - from.x) * i / 5, from.y + (to.y - from.y) * i / 5);
			// During the drag, the held button is named only in the modifier mask.
			send(MouseEvent.MOUSE_DRAGGED, p, mask, 0, MouseEvent.NOBUTTON);
		}
		// The release carries no modifier mask, since no button is still held once it happens.
		send(MouseEvent.MOUSE_RELEASED, to, 0, 1, button);
	}

	static void click(Point p) throws Exception {
		send(MouseEvent.MOUSE_MOVED, p, 0, 0);
		send(MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_DOWN_MASK, 1);
		send(MouseEvent.MOUSE_RELEASED, p, 0, 1);
		send(MouseEvent.MOUSE_CLICKED, p, 0, 1);
	}

	static void await(BooleanSupplier condition, String message) throws Exception {
		// The condition is checked first, so a condition that already holds passes at once.
		// Otherwise it is polled every 20 ms, and the assertion fails with the message once five
		// seconds have passed.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end, message);
	}

	static SimphyBody box(double x, double y) throws Exception {
		SimphyBody body = new SimphyBody();
		// This builds a 1 by 1 square with normal mass, so after the translate its centre sits at
		// (x, y).
		body.addFixture(Geometry.createRectangle(1, 1));
		body.setMassData(MassType.NORMAL);
		body.translate(x, y);
		// The body is added on the event thread, the same thread that runs the world reset.
		EventQueue.invokeAndWait(() -> frame.simulation.getWorld().addBody(body));
		return body;
	}

	@Test
	void draggingEmptySpacePansTheCamera() throws Exception {
		Vector2 before = frame.simulation.getCamera().getOffset().copy();
		Point from = pixel(new Vector2(3, 3));
		drag(from, new Point(from.x + 100, from.y));
		await(() -> frame.simulation.getCamera().getOffset().x > before.x, "the view moves with the pointer");
		// The drag was purely horizontal, so the y offset must stay exactly the same.
		assertEquals(before.y, frame.simulation.getCamera().getOffset().y, 1e-9);
	}

	@Test
	void clickingABodySelectsItAndDraggingMovesIt() throws Exception {
		SimphyBody body = box(1, 1);
		click(pixel(new Vector2(1, 1)));
		// bodyPicker is private, so it is read by reflection in order to check what it has
		// selected.
		Field bp = SimphyFrame.class.getDeclaredField("bodyPicker");
		bp.setAccessible(true);
		SelectionAction<?> picker = (SelectionAction<?>) bp.get(frame);
		await(() -> picker.getSelected() == body, "the clicked body is selected");

		drag(pixel(new Vector2(1, 1)), pixel(new Vector2(3, 2)));
		// The body counts as following the pointer once its centre is within 0.3 world units of
		// the release point.
		await(() -> body.getWorldCenter().distance(new Vector2(3, 2)) < 0.3, "the body follows the pointer");
	}

	@Test
	void rightDraggingABodyTurnsItOrWithTheRightDragPreferencePansTheView() throws Exception {
		SimphyBody body = box(1, 1);
		// The test treats debugMode as the right-drag preference: false must turn the body and
		// true must pan the view. The finally block restores the previous value for later tests.
		boolean preference = AppSettings.debugMode;
		try {
			AppSettings.debugMode = false;
			// The drag goes from (1.4, 1) to (1, 1.4), a quarter circle around the box centre at
			// (1, 1).
			drag(pixel(new Vector2(1.4, 1)), pixel(new Vector2(1, 1.4)), InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
			await(() -> Math.abs(body.getTransform().getRotationAngle()) > 0.1, "the body turns");

			AppSettings.debugMode = true;
			double angle = body.getTransform().getRotationAngle();
			Vector2 before = frame.simulation.getCamera().getOffset().copy();
			Point from = pixel(new Vector2(1, 1));
			drag(from, new Point(from.x + 100, from.y), InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
			await(() -> frame.simulation.getCamera().getOffset().x > before.x, "the view moves with the pointer");
			assertEquals(angle, body.getTransform().getRotationAngle(), 1e-9, "the body keeps its angle");
		} finally {
			AppSettings.debugMode = preference;
		}
	}

	@Test
	void handlesOfABodyPickedForResizingResizeAndRotateIt() throws Exception {
		SimphyBody body = box(1, 1);
		click(pixel(new Vector2(1, 1)));
		// The "resize-body" command is sent to the body selected by the click above.
		EventQueue.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(frame, 0, "resize-body")));
		Field f = SimphyFrame.class.getDeclaredField("handleScale");
		f.setAccessible(true);
		// handleScale is a private float, and the handle spacing used below is derived from it.
		double handle = f.getFloat(frame);

		// the middle handle of the right side pulls that side out
		drag(pixel(new Vector2(1.5, 1)), pixel(new Vector2(2.5, 1)));
		await(() -> body.createAABB().getWidth() > 1.5, "the body is wider");
		// Only the width may change, so the height stays at 1.
		assertEquals(1, body.createAABB().getHeight(), 1e-6);

		// the handle above the top rotates the body about its centre
		AABB local = body.createAABB(Transform.IDENTITY);
		// The rotation knob sits at the horizontal middle of the body's local box, 5.5 handle
		// units above its top edge. getWorldPoint then places it under the body's current
		// transform.
		Vector2 knob = body.getWorldPoint(new Vector2(0.5 * (local.getMinX() + local.getMaxX()), local.getMaxY() + 5.5 * handle));
		Vector2 centre = body.getWorldCenter().copy();
		// The knob is dragged one world unit sideways.
		drag(pixel(knob), pixel(knob.sum(1, 0)));
		await(() -> Math.abs(body.getTransform().getRotationAngle()) > 0.1, "the body turns");
		assertTrue(body.getWorldCenter().distance(centre) < 1e-6, "about its centre");
	}

	@Test
	void cuttingAMovingBodyLeavesEachPieceAtItsVelocity() throws Exception {
		SimphyBody body = box(1, 1);
		body.setName("Cut");
		body.setLinearVelocity(2, 0);
		// As the checks for "Cut_1" and "Cut_2" show, "tool-32" selects a tool that cuts a body in
		// two along a dragged line.
		EventQueue.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(frame, 0, "tool-32")));
		// The vertical line from (1, 2) to (1, 0) crosses the box centred at (1, 1).
		drag(pixel(new Vector2(1, 2)), pixel(new Vector2(1, 0)));
		await(() -> RunningProgram.body("Cut_2") != null, "the body is cut in two");
		for (String piece : new String[] { "Cut_1", "Cut_2" })
			assertEquals(new Vector2(2, 0), RunningProgram.body(piece).getLinearVelocity(), piece);
	}

	@Test
	void draggingAPointMovesTheShape() throws Exception {
		FreePoint2D point = new FreePoint2D(new Vector2(-2, 2));
		EventQueue.invokeAndWait(() -> ShapesManager.addShape(point));
		drag(pixel(new Vector2(-2, 2)), pixel(new Vector2(-4, 3)));
		await(() -> point.pt.distance(new Vector2(-4, 3)) < 0.3, "the point follows the pointer");
		// Dragging the point also makes it the selected shape.
		assertSame(point, ShapesManager.getSelectedShape());
	}
}
