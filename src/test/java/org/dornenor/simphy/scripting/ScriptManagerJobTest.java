/*
 * Tests the running program's script engine from outside. The frame is started once and shared by
 * every test, and most tests load a script with ScriptManager.setScript on the event queue. Some
 * then unpause the world, and each test polls or asserts script variables through eval until they
 * show the effect. After each test the frame is paused again. Canvas input goes through
 * sendUntilHeard, which keeps resending until the script records it.
 */
package org.dornenor.simphy.scripting;

import static org.dornenor.simphy.RunningProgram.body;
import static org.dornenor.simphy.RunningProgram.eval;
import static org.dornenor.simphy.RunningProgram.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.resources.Messages;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Scripts run by the running program as its script editor applies them. */
class ScriptManagerJobTest {

	/**
	 * Set once in start and used by every test to pause, unpause and send canvas events.
	 */
	static SimphyFrame frame;

	@BeforeAll
	static void start() throws Exception {
		frame = RunningProgram.start();
	}

	@AfterEach
	void pause() throws Exception {
		// The timer test counts steps it drives by hand, so the world must not keep stepping on
		// its own.
		EventQueue.invokeAndWait(() -> frame.requestPause(true));
	}

	static void run(String script) throws Exception {
		// The script is loaded on the event queue, where the frame also calls into ScriptManager.
		EventQueue.invokeAndWait(() -> ScriptManager.setScript(script, true));
	}

	static double number(String expression) {
		// A script number may come back as an Integer or a Double, so it is widened through
		// Number; "radius" yields 0.5.
		return ((Number) eval(expression)).doubleValue();
	}

	/** Sends the A key, and a right click if asked, to the canvas until the script hears them. */
	static void sendUntilHeard(boolean click, String heard, String what) throws Exception {
		// sent until heard: the canvas's first frames after the start compile the script afresh
		until(() -> {
			// invokeAndWait throws checked exceptions, which the polling lambda cannot, so they
			// are rethrown unchecked.
			try {
				EventQueue.invokeAndWait(() -> {
					long now = System.currentTimeMillis();
					// Key press and release go out 20 ms apart, as the mouse pair below does.
					frame.glCanvas.dispatchEvent(new KeyEvent(frame.glCanvas, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_A, 'a'));
					frame.glCanvas.dispatchEvent(new KeyEvent(frame.glCanvas, KeyEvent.KEY_RELEASED, now + 20, 0, KeyEvent.VK_A, 'a'));
					if (click) {
						// BUTTON3 is the right button; the press carries its down mask at (50,
						// 60), and the release carries none.
						frame.glCanvas.dispatchEvent(new MouseEvent(frame.glCanvas, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON3_DOWN_MASK, 50, 60, 1, false, MouseEvent.BUTTON3));
						frame.glCanvas.dispatchEvent(new MouseEvent(frame.glCanvas, MouseEvent.MOUSE_RELEASED, now + 20, 0, 50, 60, 1, false, MouseEvent.BUTTON3));
					}
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Comparing with Boolean.TRUE treats null or a non-boolean result as not heard yet.
			return Boolean.TRUE.equals(eval(heard));
		}, what);
	}

	@Test
	void aScriptCreatesABodySetsItsPropertiesAndRunsOnEachStep() throws Exception {
		run("var ball = World.addDisc(0.5); ball.setName('scripted'); ball.translate(0, 5);"
				+ "var radius = ball.getFixture(0).getShape().getRadius(); var steps = 0, started = 0;"
				+ "function world_onStart() { started++; }"
				+ "function world_onUpdate(t, dt) { steps++; }");
		assertEquals(0.5, number("radius"), 1e-9, "a script reads a property of what it made");
		// The count is taken while paused, so more than five steps past it shows the handler runs
		// on each step.
		double before = number("steps");

		EventQueue.invokeAndWait(() -> frame.requestPause(false));
		until(() -> body("scripted") != null && number("steps") > before + 5, "the body joins the world and the script runs each step");
		// Checked after many steps, so an exact 1 shows world_onStart did not repeat.
		assertEquals(1, number("started"), "world_onStart runs once when the simulation starts");
		// The disc was moved to y = 5, so falling below 4.9 shows gravity acts on it.
		until(() -> body("scripted").getWorldCenter().y < 4.9, "the scripted body falls under gravity");
	}

	@Test
	void aScriptIsToldOfCollisionsBetweenBodies() throws Exception {
		// The floor's top is at -29.5 and the disc's bottom at -28.3. The disc falls 1.2 onto a
		// floor whose infinite mass keeps it still. Sorting the names gives 'drop/floor' whichever
		// body is b1.
		run("var floor = World.addRectangle(20, 1); floor.setName('floor'); floor.translate(0, -30);"
				+ "floor.setMassType(Java.type('org.dyn4j.geometry.MassType').INFINITE);"
				+ "var drop = World.addDisc(0.3); drop.setName('drop'); drop.translate(0, -28);"
				+ "var hits = []; function world_onCollision(b1, b2, t, pt) { hits.push([b1.getName(), b2.getName()].sort().join('/')); }");
		EventQueue.invokeAndWait(() -> frame.requestPause(false));
		until(() -> Boolean.TRUE.equals(eval("hits.indexOf('drop/floor') >= 0")), "world_onCollision hears the disc land on the floor");
	}

	@Test
	void keysAndClicksOnTheCanvasReachTheScript() throws Exception {
		run("var keys = [], presses = [];"
				+ "function world_onKeyEvent(code, ch, text, type) { keys.push(code); }"
				+ "function world_onMouseEvent(x, y, p, count, type, button) { if (type == 501) presses.push(button); }");
		sendUntilHeard(true, "keys.indexOf(" + KeyEvent.VK_A + ") >= 0 && presses.indexOf(3) >= 0",
				"world_onKeyEvent and world_onMouseEvent hear them");
	}

	@Test
	void errorsInAScriptAreRecordedByLineAndLeaveTheProgramRunning() throws Exception {
		// The error sits on the second line, so errors must be keyed by 2.
		run("var a = 1;\nvar b = ;");
		assertTrue(ScriptManager.errors.containsKey(2), "a syntax error is kept under its line");

		// t is a number, so t.no is undefined and reading .such throws whenever world_onUpdate is
		// called.
		run("var msg; try { World.addDisc(0); } catch (e) { msg = e.getMessage(); }\n"
				+ "function world_onUpdate(t, dt) { return t.no.such; }\n"
				+ "function world_onKeyEvent() { return true; }");
		assertEquals("Radius should be greater than zero", ScriptManager.eval("msg"), "the script catches the refused disc");
		assertFalse(ScriptManager.checkFunctionActive("world_onUpdate"), "a throwing handler is not active");
		assertTrue(ScriptManager.checkFunctionActive("world_onKeyEvent"));
		assertFalse(ScriptManager.checkFunctionActive("world_onCollision"), "a missing handler is not active");
		// A missing handler yields null rather than an exception.
		assertNull(ScriptManager.runEventFunction("world_onCollision", new Object[0]));
	}

	@Test
	void timersOfAScriptFireWithTheSimulationSteps() throws Exception {
		// Four steps of 0.3 s cover 1.2 s. The 0.5 s timeout fires once. The 0.2 s interval would
		// be due six times, but it fires once per step, giving 4.
		run("var once = 0, every = 0; App.setTimeout(function(id) { once++; }, 0.5);"
				+ "var id = App.setInterval(function(id) { every++; }, 0.2);"
				+ "var refused; try { App.setInterval(function() {}, 0); } catch (e) { refused = true; }");
		// The zero interval throws inside the script, and the catch sets refused.
		assertTrue((Boolean) ScriptManager.eval("refused"), "a zero interval is refused");
		EventQueue.invokeAndWait(() -> {
			for (int i = 0; i < 4; i++) {
				ScriptManager.worldUpdatePerformed(i * 0.3, 0.3);
			}
		});
		assertEquals(1, number("once"));
		assertEquals(4, number("every"), "a repeating timer fires at most once a step");
		eval("App.clearTimer(id)");
		EventQueue.invokeAndWait(() -> ScriptManager.worldUpdatePerformed(2, 0.3));
		assertEquals(4, number("every"), "a cleared timer no longer fires");
	}

	@Test
	void theScriptEditorIsRefusedToAFreeLicence() throws Exception {
		String title = Messages.lookup("dialog.trial.title");
		// Posted with invokeLater, so the test thread can go on to find and close the dialog the
		// action brings up.
		EventQueue.invokeLater(() -> frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "scripteditor")));
		// A one-element array lets the polling lambda hand out the dialog it finds.
		JDialog[] trial = new JDialog[1];
		until(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					trial[0] = (JDialog) w;
				}
			}
			return trial[0] != null;
		}, "the trial notice is shown");
		EventQueue.invokeAndWait(() -> trial[0].dispose());
		// After the notice is closed, the pending events are let through before the check for an
		// editor window.
		RunningProgram.idle();
		for (Window w : Window.getWindows()) {
			assertFalse(w instanceof ScriptDialog && w.isShowing(), "no script editor opens");
		}
	}

	@Test
	void aKeyHandlerThatReadsTheKeyTextHearsKeys() throws Exception {
		// The handler calls toUpperCase on the key text, so keys fills only if text arrives as a
		// string.
		run("var keys = []; function world_onKeyEvent(code, ch, text, type) { keys.push(text.toUpperCase() + code); }");
		sendUntilHeard(false, "keys.length > 0", "world_onKeyEvent hears the key");
	}
}
