/*
 * Drives the gesture tool of the running program with synthetic mouse events on the GL canvas and
 * checks the bodies that appear in the simulation world. The tool is chosen once through the
 * frame's action command. Each stroke is a press, a run of drags a few pixels apart and a release,
 * sent on the event thread with a short pause, so the canvas's input loop sees each step. Results
 * are awaited by polling the world's body count, and sizes are compared in world units through the
 * frame's screen-to-world mapping, within 10%.
 */
package org.dornenor.simphy.gesture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dyn4j.dynamics.Body;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Ellipse;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drawing bodies by gesture in the running program: with the gesture tool chosen, strokes go to
 * the canvas as mouse events and the program recognizes them and builds what they show.
 */
class GestureDrawingJobTest {

	static SimphyFrame frame;

	@BeforeAll
	static void startProgram() throws Exception {
		frame = RunningProgram.start();
		// Tool 31 is picked by action command, as the toolbar would pick it; the field check
		// confirms the choice took effect.
		EventQueue.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(frame, 0, "tool-31")));
		assertEquals(31, frame.activeTool);
	}

	static void send(int id, Point p, int modifiers) throws Exception {
		// Drags carry a click count of 0, and every other event carries 1.
		send(id, p, modifiers, id == MouseEvent.MOUSE_DRAGGED ? 0 : 1);
	}

	static void send(int id, Point p, int modifiers, int clicks) throws Exception {
		EventQueue.invokeAndWait(() -> frame.glCanvas.dispatchEvent(new MouseEvent(frame.glCanvas, id,
				System.currentTimeMillis(), modifiers, p.x, p.y, clicks, false, MouseEvent.BUTTON1)));
		Thread.sleep(25); // a frame of the canvas's input loop
	}

	/** Draws a stroke through the given corners, in steps of a few pixels. */
	static void stroke(Point... corners) throws Exception {
		// Each leg between corners is cut into 8 steps with integer division, e.g. (300,120) to
		// (460,280) moves 20 px a step; the first corner is added once, so the path has 8 points
		// per leg plus one.
		List<Point> path = new ArrayList<>();
		path.add(corners[0]);
		for (int c = 1; c < corners.length; c++)
			for (int i = 1; i <= 8; i++)
				path.add(new Point(corners[c - 1].x + (corners[c].x - corners[c - 1].x) * i / 8,
						corners[c - 1].y + (corners[c].y - corners[c - 1].y) * i / 8));
		// A move to the start, then a press, the drags and a release at the final point; no click
		// event is sent.
		send(MouseEvent.MOUSE_MOVED, path.get(0), 0);
		send(MouseEvent.MOUSE_PRESSED, path.get(0), InputEvent.BUTTON1_DOWN_MASK);
		for (Point p : path.subList(1, path.size()))
			send(MouseEvent.MOUSE_DRAGGED, p, InputEvent.BUTTON1_DOWN_MASK);
		send(MouseEvent.MOUSE_RELEASED, path.get(path.size() - 1), 0);
	}

	static void await(BooleanSupplier condition, String message) throws Exception {
		// Polls every 20 ms for up to 5 s; the assertion fails only once the time has run out.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end, message);
	}

	static Body drawn(int before) throws Exception {
		// The new body is taken at index before, the slot after the bodies that were already
		// there.
		await(() -> frame.simulation.getWorld().getBodyCount() == before + 1, "the stroke makes a body");
		return frame.simulation.getWorld().getBody(before);
	}

	static Vector2 world(Point p) {
		return frame.screenToWorld(new Vector2(p.x, p.y));
	}

	@Test
	void aClosedTriangleBecomesAPolygonBody() throws Exception {
		int before = frame.simulation.getWorld().getBodyCount();
		// A right triangle with both legs 160 px long; its bounding box should span the legs'
		// world length both ways, starting at a's x.
		Point a = new Point(300, 120), b = new Point(460, 280), c = new Point(300, 280);
		stroke(a, b, c, a);
		Body body = drawn(before);

		assertTrue(body.getFixture(0).getShape() instanceof Polygon);
		AABB box = body.createAABB();
		double side = world(b).x - world(a).x;
		assertEquals(side, box.getWidth(), side * 0.1);
		assertEquals(side, box.getHeight(), side * 0.1);
		assertEquals(world(a).x, box.getMinX(), side * 0.1);
	}

	@Test
	void aRoundStrokeBecomesADisc() throws Exception {
		int before = frame.simulation.getWorld().getBodyCount();
		Point centre = new Point(700, 250);
		Point[] round = new Point[25];
		// 25 points from t = 0 to 2π, so the first and last coincide and the stroke closes on an
		// 80 px circle.
		for (int i = 0; i < round.length; i++) {
			double t = 2 * Math.PI * i / (round.length - 1);
			round[i] = new Point(centre.x + (int) Math.round(80 * Math.cos(t)), centre.y + (int) Math.round(80 * Math.sin(t)));
		}
		stroke(round);
		Body body = drawn(before);

		assertTrue(body.getFixture(0).getShape() instanceof Circle);
		double radius = world(new Point(centre.x + 80, centre.y)).x - world(centre).x;
		assertEquals(radius, body.getFixture(0).getShape().getRadius(), radius * 0.1);
		// The disc's centre must lie within 10% of the radius from the stroke's centre.
		assertTrue(body.getWorldCenter().distance(world(centre)) < radius * 0.1);
	}

	@Test
	void aShortStrokeMakesNothing() throws Exception {
		int before = frame.simulation.getWorld().getBodyCount();
		// A 3 px stroke; after 200 ms there must still be no new body.
		stroke(new Point(200, 350), new Point(203, 351));
		Thread.sleep(200);
		assertEquals(before, frame.simulation.getWorld().getBodyCount());
	}

	@Test
	void anOvalStrokeBecomesAnEllipseWhereItWasDrawn() throws Exception {
		int before = frame.simulation.getWorld().getBodyCount();
		Point centre = new Point(700, 460);
		Point[] oval = new Point[25];
		for (int i = 0; i < oval.length; i++) {
			double t = 2 * Math.PI * i / (oval.length - 1);
			// A 120 by 50 px oval, closed as above; only its shape type and position are checked.
			oval[i] = new Point(centre.x + (int) Math.round(120 * Math.cos(t)), centre.y + (int) Math.round(50 * Math.sin(t)));
		}
		stroke(oval);
		Body body = drawn(before);

		assertTrue(body.getFixture(0).getShape() instanceof Ellipse);
		double rx = world(new Point(centre.x + 120, centre.y)).x - world(centre).x;
		assertTrue(body.getWorldPoint(body.getFixture(0).getShape().getCenter()).distance(world(centre)) < rx * 0.1, "the ellipse lies where it was drawn");
	}

	@Test
	void resizingAStaticBodyByItsCornerLeavesItStatic() throws Exception {
		Point centre = new Point(150, 200);
		// A 0.5-unit square of infinite mass, placed at the world point under pixel (150,200),
		// then added on the event thread.
		SimphyBody box = new SimphyBody();
		box.addFixture(Geometry.createSquare(0.5));
		box.setMassType(MassType.INFINITE);
		box.translate(world(centre));
		EventQueue.invokeAndWait(() -> frame.simulation.getWorld().addBody(box));
		for (int clicks = 1; clicks <= 2; clicks++) { // a double click picks the body for resizing
			send(MouseEvent.MOUSE_PRESSED, centre, InputEvent.BUTTON1_DOWN_MASK, clicks);
			send(MouseEvent.MOUSE_RELEASED, centre, 0, clicks);
			send(MouseEvent.MOUSE_CLICKED, centre, 0, clicks);
		}
		AABB start = box.createAABB();
		// The box's max-x, max-y corner as a pixel; the drag goes 40 px right and 40 px up on
		// screen from it.
		Point corner = RunningProgram.pixel(new Vector2(start.getMaxX(), start.getMaxY()));
		stroke(corner, new Point(corner.x + 40, corner.y - 40));
		// Waits for the width to grow past 1.2 times its start; the mass type must then still be
		// INFINITE.
		await(() -> box.createAABB().getWidth() > start.getWidth() * 1.2, "the corner handle enlarges the body");
		assertEquals(MassType.INFINITE, box.getMass().getType(), "the body stays static");
	}
}
