/*
 * Runs the main window's simulation controls, snapshots, undo history and editing commands against
 * one started program, each test on a fresh, empty and paused world. Bodies are added through add
 * and selected by a selection-changed command with the body as its source. They are then changed
 * by commands, keys or popups sent through MainWindowDriver. The canvas changes the world on the
 * event queue, so most results are awaited rather than read at once. Where a command asks a
 * question, the answer is queued before the command, because the modal dialog blocks until it is
 * answered.
 */
package org.dornenor.simphy;

import static org.dornenor.simphy.MainWindowDriver.answer;
import static org.dornenor.simphy.MainWindowDriver.await;
import static org.dornenor.simphy.MainWindowDriver.bodies;
import static org.dornenor.simphy.RunningProgram.body;
import static org.dornenor.simphy.MainWindowDriver.command;
import static org.dornenor.simphy.MainWindowDriver.field;
import static org.dornenor.simphy.MainWindowDriver.frame;
import static org.dornenor.simphy.RunningProgram.frames;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;

import javax.swing.JMenu;
import javax.swing.JOptionPane;

import org.dornenor.simphy.dynamics.SimphyBody;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The main window's simulation control, snapshot, history and editing jobs, driven by the
 * commands its menus, keys, toolbars and popups send.
 */
@Timeout(90) // a job that hangs the event thread fails instead of stopping the build
class MainWindowEditTest {

	/**
	 * The program starts once for the whole class, and every test reuses its window.
	 */
	@BeforeAll
	static void startProgram() throws Exception {
		MainWindowDriver.start();
	}

	/**
	 * Each test begins on a new, empty world that must also be paused.
	 */
	@BeforeEach
	void emptyPausedWorld() throws Exception {
		MainWindowDriver.emptyWorld();
		assertTrue(frame.isPaused());
	}

	/** Adds a body as the tools do and waits until the frame has put it in the world. */
	static SimphyBody add(String name, org.dyn4j.geometry.Convex shape, double x, double y) throws Exception {
		// The body is built, given normal mass from its fixture and moved before it reaches the
		// frame, so it arrives at (x, y).
		SimphyBody b = new SimphyBody();
		b.setName(name);
		b.addFixture(shape);
		b.setMassData(MassType.NORMAL);
		b.translate(x, y);
		// added on the event queue, where the canvas applies it to the world
		EventQueue.invokeAndWait(() -> frame.markBodyAdded(b));
		// A lookup by name returning this very instance shows the frame has put it in the world.
		assertTrue(await(() -> body(name) == b, 10000));
		return b;
	}

	static void select(SimphyBody b) throws Exception {
		// The body goes as the source of the selection-changed command.
		command(b, "selection-changed");
	}

	/**
	 * A snapshot is taken before the run, so restart has a world with the ball at y = 10 to go
	 * back to.
	 */
	@Test
	void runPauseStepAndRestartFromTheLatestSnapshot() throws Exception {
		SimphyBody ball = add("ball", Geometry.createCircle(0.5), 0, 10);
		command("snapshotTake");
		command("start");
		assertFalse(frame.isPaused());
		assertTrue(await(() -> ball.getWorldCenter().y < 9.5, 10000), "a running world falls under gravity");
		command("stop");
		assertTrue(frame.isPaused());
		double y = ball.getWorldCenter().y;
		frames(5);
		// The comparison is exact: five frames in a paused world must not move the ball at all.
		assertEquals(y, ball.getWorldCenter().y, "a paused world stands still");

		command("step");
		assertTrue(await(() -> ball.getWorldCenter().y < y, 10000), "a step moves the paused world on");
		assertTrue(frame.isPaused(), "stepping keeps it paused");

		command("restart-simulation");
		// The ball is looked up by name rather than through the old reference, since restart may
		// place a different instance.
		assertTrue(await(() -> body("ball") != null && body("ball").getWorldCenter().y == 10, 10000),
				"restart goes back to the latest snapshot");
	}

	@Test
	void eachStepRequestRunsOneStep() throws Exception {
		add("ball", Geometry.createCircle(0.5), 0, 10);
		command("step"); // the first step after a run may add one to even out the step length
		frames(3);
		// The time is read only after the first step has settled.
		double time = frame.simulation.getTime();
		command("step");
		frames(3);
		// The expected advance is the world's step frequency times the simulation zoom divided by
		// five, compared with the measured change to within 1e-9.
		double step = frame.simulation.getWorld().getSettings().getStepFrequency() * frame.simulation.zoom / 5;
		assertEquals(step, frame.simulation.getTime() - time, 1e-9, "one request runs one fifth-length step");
	}

	@Test
	void snapshotsAreTakenRestoredAndCleared() throws Exception {
		// The menu is read by reflection, and its item count before the snapshot becomes the index
		// of the new item.
		JMenu menu = field("snapshotMenu");
		int items = menu.getItemCount();
		SimphyBody ball = add("ball", Geometry.createCircle(0.5), 3, 4);
		command("snapshotTake");
		assertEquals(items + 1, menu.getItemCount());
		command(ball, "selection-changed");
		command("delete");
		assertTrue(await(() -> bodies() == 0, 10000));

		// Restore asks first, so a yes is queued before it; the menu item at index items is the
		// snapshot just taken.
		answer(JOptionPane.YES_OPTION);
		command(menu.getItem(items), "snapshotRestore");
		assertTrue(await(() -> body("ball") != null, 10000), "restoring brings the snapshot's world back");
		// The restored ball's centre is compared exactly with where it was added.
		assertEquals(new Vector2(3, 4), body("ball").getWorldCenter());

		answer(JOptionPane.YES_OPTION);
		command("snapshotClearAll");
		assertEquals(3, menu.getItemCount(), "clear all keeps only the three fixed items");
	}

	@Test
	void deleteUndoRedo() throws Exception {
		SimphyBody ball = add("ball", Geometry.createCircle(0.5), 0, 0);
		add("box", Geometry.createSquare(1), 4, 0);
		select(ball);
		command("delete");
		assertTrue(await(() -> bodies() == 1 && body("ball") == null, 10000), "delete removes the selected body only");

		command("undo");
		assertTrue(await(() -> bodies() == 2 && body("ball") != null, 10000), "undo brings it back");
		command("redo");
		assertTrue(await(() -> bodies() == 1 && body("ball") == null, 10000), "redo deletes it again");
		command("redo");
		// The await returns once the count is 1, so this only shows that the second redo brought
		// no body back.
		assertTrue(await(() -> bodies() == 1, 2000), "nothing more to redo");
	}

	@Test
	void copyPasteAndCutOfTheSelectedBody() throws Exception {
		SimphyBody box = add("box", Geometry.createRectangle(2, 1), 1, 1);
		select(box);
		command("copy");
		command("paste");
		assertTrue(await(() -> bodies() == 2, 10000), "paste adds a copy");
		// Every visible body, the original and the copy, must be named box, so paste keeps the
		// name.
		frame.simulation.getWorld().getBodies().forEach(b -> assertTrue(!((SimphyBody) b).isVisible() || "box".equals(((SimphyBody) b).getName())));

		select(box);
		command("cut");
		// The original instance itself must be gone, not merely some body.
		assertTrue(await(() -> bodies() == 1 && !frame.simulation.getWorld().containsBody(box), 10000), "cut removes it");
		command("paste");
		assertTrue(await(() -> bodies() == 2, 10000), "and a cut body can be pasted");
	}

	@Test
	void flipMirrorsTheSelectedBodyAboutItsCentre() throws Exception {
		// The centroid of (0,0), (3,0) and (0,1) is (1, 1/3); mirroring about x = 1 moves the
		// right-angle corner from x = 0 to x = 2 at y = 0.
		SimphyBody wedge = add("wedge", Geometry.createPolygon(new Vector2(0, 0), new Vector2(3, 0), new Vector2(0, 1)), 0, 0);
		Vector2 centre = wedge.getWorldCenter().copy();
		select(wedge);
		command("flip-horizontally");
		Polygon p = (Polygon) wedge.getFixture(0).getShape();
		boolean rightAngleOnTheRight = false;
		for (Vector2 v : p.getVertices()) {
			// The vertices are local, so each one goes through the body's transform before the
			// check.
			Vector2 w = wedge.getTransform().getTransformed(v);
			rightAngleOnTheRight |= Math.abs(w.x - 2) < 1e-9 && Math.abs(w.y) < 1e-9;
		}
		assertTrue(rightAngleOnTheRight, "the right angle moves from x=0 to x=2");
		assertTrue(centre.distance(wedge.getWorldCenter()) < 1e-9, "the centre stays");
		command("undo");
		// Undo leaves a body named wedge that is not the flipped instance.
		assertTrue(await(() -> body("wedge") != null && body("wedge") != wedge, 10000), "a flip can be undone");
	}

	@Test
	void flipTurnsTheVelocityOfAMovingBodyOnlyAlongTheFlippedAxis() throws Exception {
		SimphyBody box = add("box", Geometry.createRectangle(2, 1), 0, 0);
		// The velocities are set on the event queue, where the canvas also changes the world.
		EventQueue.invokeAndWait(() -> {
			box.setLinearVelocity(2, 3);
			box.setAngularVelocity(1);
		});
		select(box);
		command("flip-horizontally");
		assertEquals(-2, box.getLinearVelocity().x, 1e-9, "the x velocity is mirrored");
		assertEquals(3, box.getLinearVelocity().y, 1e-9, "the y velocity stays");
		assertEquals(-1, box.getAngularVelocity(), 1e-9, "a mirror turns the spin round");
		command("flip-vertically");
		assertEquals(-2, box.getLinearVelocity().x, 1e-9, "the x velocity stays");
		assertEquals(-3, box.getLinearVelocity().y, 1e-9, "the y velocity is mirrored");
		assertEquals(1, box.getAngularVelocity(), 1e-9, "two mirrors make a half turn, which keeps the spin");
	}

	@Test
	void popupBodyCommandsChangeTheSelectedBody() throws Exception {
		SimphyBody a = add("a", Geometry.createCircle(0.5), 0, 0);
		SimphyBody b = add("b", Geometry.createCircle(0.5), 2, 0);
		select(a);
		command("bodybringfront");
		// Bring-front and send-back are both judged against the other body's z order.
		assertTrue(a.getzOrder() > b.getzOrder());
		command("bodysendback");
		assertTrue(a.getzOrder() < b.getzOrder());

		// The popup is opened for a, the body its later commands are checked against.
		EventQueue.invokeAndWait(() -> frame.showBodyPopup(a, frame.glCanvas, 10, 10));
		command("set-mass-infinite");
		assertTrue(a.isStatic(), "the selected body gets infinite mass");
		// The command toggles, so a second call turns infinite mass off again.
		command("set-mass-infinite");
		assertFalse(a.isStatic(), "and back");

		command("pop_tracer");
		assertFalse(frame.simulation.getTracers(a).isEmpty(), "a tracer is attached");
		command("pop_fbd");
		assertTrue(a.isFbdDrawn(), "its free-body diagram is shown");
		command("scale-up");
		// This checks only that scale-up changed the radius from 0.5, not by how much.
		assertNotEquals(0.5, a.getFixture(0).getShape().getRadius(), 1e-9);
	}
	@Test
	void removeAllAsksAndEmptiesTheWorldWhichUndoRestores() throws Exception {
		add("a", Geometry.createCircle(0.5), 0, 0);
		add("b", Geometry.createCircle(0.5), 2, 0);
		// A no is queued first, so clear-all is declined and both bodies stay.
		answer(JOptionPane.NO_OPTION);
		command("clear-all_pop");
		assertEquals(2, bodies(), "declining keeps everything");
		answer(JOptionPane.YES_OPTION);
		command("clear-all_pop");
		assertTrue(await(() -> bodies() == 0, 10000), "remove all empties the world");
		command("undo");
		assertTrue(await(() -> bodies() == 2, 10000), "and can be undone");
	}

	@Test
	void resetPopupActionsOfTheClickedBody() throws Exception {
		SimphyBody a = add("a", Geometry.createCircle(0.5), 4, 5);
		// Unlike the other velocity test, these are set from the test thread.
		a.setLinearVelocity(3, 1);
		a.setAngularVelocity(2);
		EventQueue.invokeAndWait(() -> frame.showBodyPopup(a, frame.glCanvas, 10, 10));
		command("reset-pop-velocities");
		assertTrue(a.getLinearVelocity().isZero() && a.getAngularVelocity() == 0);
		command("reset-pop-position");
		// reset-pop-position moves the centre from (4, 5) to the origin.
		assertTrue(a.getWorldCenter().isZero(), "the body goes back to the origin");
	}

	@Test
	void exportJavaWritesTheWorldAsSource() throws Exception {
		add("exported", Geometry.createCircle(0.5), 0, 0);
		// Standard output goes to a UTF-8 buffer during the command and is put back in finally, so
		// a failing command still leaves System.out as it was.
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream captured = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(captured, true, "UTF-8"));
		try {
			command("export-java");
		} finally {
			System.setOut(out);
		}
		String source = captured.toString("UTF-8");
		// The captured text serves as the failure message, showing what was written.
		assertTrue(source.contains("class") && source.contains("exported"), source);
	}
	@Test
	void spaceRunsAndPausesAndRunningKeepsTheLastRunSnapshot() throws Exception {
		JMenu menu = field("snapshotMenu");
		SimphyBody ball = add("ball", Geometry.createCircle(0.5), 0, 10);
		MainWindowDriver.key(java.awt.event.KeyEvent.VK_SPACE);
		assertFalse(frame.isPaused(), "space runs the paused world");
		assertTrue(frame.simulation.isRunning(), "the simulation reports that it runs");
		assertTrue(frame.canUndo(), "running is a step in the history");
		// After the run starts, the last snapshot menu item is the one ending in Last Run
		// Simulation.
		assertTrue(menu.getItem(menu.getItemCount() - 1).getText().endsWith("Last Run Simulation"));
		assertTrue(await(() -> ball.getWorldCenter().y < 9.9, 10000));
		MainWindowDriver.key(java.awt.event.KeyEvent.VK_SPACE);
		assertTrue(frame.isPaused(), "space pauses it again");
		assertFalse(frame.simulation.isRunning(), "and that it is stopped");

		select(ball);
		MainWindowDriver.key(java.awt.event.KeyEvent.VK_DELETE);
		// The delete key does the same as the delete command.
		assertTrue(await(() -> bodies() == 0, 10000), "the delete key removes the selection");
	}
	@Test
	void arrowKeysMoveTheSelectedBodyOrElsePanTheView() throws Exception {
		SimphyBody ball = add("ball", Geometry.createCircle(0.5), 0, 0);
		select(ball);
		MainWindowDriver.key(java.awt.event.KeyEvent.VK_LEFT);
		assertTrue(ball.getWorldCenter().x < 0, "the selected body moves left");
		// The left arrow moves the body only along x; y stays exactly 0.
		assertEquals(0, ball.getWorldCenter().y, 1e-12);

		// Escape comes first, so the next arrow finds nothing selected.
		MainWindowDriver.key(java.awt.event.KeyEvent.VK_ESCAPE);
		// A copy is taken so the later comparison is with the offset as it was before the key.
		Vector2 offset = frame.simulation.getCamera().getOffset().copy();
		MainWindowDriver.key(java.awt.event.KeyEvent.VK_LEFT);
		assertNotEquals(offset, frame.simulation.getCamera().getOffset(), "with nothing selected the view pans");
	}
}
