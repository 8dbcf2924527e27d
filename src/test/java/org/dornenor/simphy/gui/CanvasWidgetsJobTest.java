/*
 * Drives the running program through its canvas and widgets as a user would: synthetic mouse and
 * key events open popups and press buttons, scripts create timers and graphs, and until waits for
 * results that appear on later frames. All tests share one window started once, and after each
 * test the world is paused again, so a test that needs the world to step resumes it itself. Widget
 * and world state is read and changed through the AWT event queue, with invokeAndWait or onEdt,
 * and some tests remove the bodies and widgets they added when they end.
 */
package org.dornenor.simphy.gui;

import static org.dornenor.simphy.RunningProgram.eval;
import static org.dornenor.simphy.RunningProgram.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program's own widgets on the canvas: timer, grapher, calculator and the plain widgets. */
class CanvasWidgetsJobTest {

	/**
	 * The one program window shared by every test in the class.
	 */
	static SimphyFrame frame;

	@BeforeAll
	static void start() throws Exception {
		frame = RunningProgram.start();
	}

	@AfterEach
	void pause() throws Exception {
		// Each test starts from a paused world; tests that need steps call requestPause(false)
		// themselves.
		EventQueue.invokeAndWait(() -> frame.requestPause(true));
	}

	/**
	 * Runs call on the event queue, waits for it, and hands back its result through a one-element
	 * array, since a lambda cannot assign a local; a checked exception from call becomes an
	 * AssertionError, which invokeAndWait raises to the caller wrapped in an
	 * InvocationTargetException.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		EventQueue.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** The first widget under root showing that text. */
	static Object withText(Gui gui, Object root, String text) {
		// Searches depth-first in item order, checking a widget's own text before its children,
		// and returns null when nothing under root matches.
		for (Object c : Gui.getItems(root)) {
			if (text.equals(gui.getString(c, "text"))) {
				return c;
			}
			Object found = withText(gui, c, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Presses each labelled button of the widget, as a keyboard user does. */
	static void press(Object root, String... buttons) throws Exception {
		EventQueue.invokeAndWait(() -> {
			Gui gui = GuiManager.getGui();
			for (String text : buttons) {
				// Enter on the focused widget stands in for a click; if handleKey returns false
				// the assertion fails with the button's label as its message.
				gui.setFocus(withText(gui, root, text));
				assertTrue(gui.handleKey(KeyEvent.VK_ENTER, false, false, false, false), text);
			}
		});
	}

	/** Right-clicks the canvas where the world point shows, as a user opens a context menu. */
	static void rightClick(Vector2 world) throws Exception {
		// Move, press, release and click at one pixel make up a right click; the button-3 mask is
		// set only on the press.
		Point p = RunningProgram.pixel(world);
		RunningProgram.mouse(MouseEvent.MOUSE_MOVED, p.x, p.y, 0, MouseEvent.NOBUTTON);
		RunningProgram.mouse(MouseEvent.MOUSE_PRESSED, p.x, p.y, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
		RunningProgram.mouse(MouseEvent.MOUSE_RELEASED, p.x, p.y, 0, MouseEvent.BUTTON3);
		RunningProgram.mouse(MouseEvent.MOUSE_CLICKED, p.x, p.y, 0, MouseEvent.BUTTON3);
	}

	/** Moves the pointer onto each item of the open popups in turn (a menu opens its submenu) and clicks the last one. */
	static void choose(Object... items) throws Exception {
		Gui gui = GuiManager.getGui();
		int[] p = null;
		for (Object item : items) {
			// Each move is checked against an open popup first, because an item can only be
			// reached while its popup is still showing.
			assertNotNull(gui.popupowner, "the popup stays open while the pointer moves on it");
			// The item is found on screen by its text; the last centre found is where the click
			// lands, so at least one item must be given.
			p = RunningProgram.itemCentre(gui.getString(item, "text"));
			RunningProgram.mouse(MouseEvent.MOUSE_MOVED, p[0], p[1], 0, MouseEvent.NOBUTTON);
		}
		RunningProgram.mouse(MouseEvent.MOUSE_PRESSED, p[0], p[1], InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		RunningProgram.mouse(MouseEvent.MOUSE_RELEASED, p[0], p[1], 0, MouseEvent.BUTTON1);
		RunningProgram.mouse(MouseEvent.MOUSE_CLICKED, p[0], p[1], 0, MouseEvent.BUTTON1);
	}

	@Test
	void theBodyPopupStaysOpenWhileThePointerMovesOnItAndItsFlipFlipsTheBody() throws Exception {
		SimphyBody body = new SimphyBody();
		body.addFixture(Geometry.createRightTriangle(2, 2));
		body.setMassData(MassType.INFINITE); // it stays where it is clicked
		EventQueue.invokeAndWait(() -> frame.simulation.getWorld().addBody(body));
		Vector2 c = body.getWorldCenter();
		AABB before = body.createAABB();
		// the right angle is on the left, so the triangle reaches further right of its centre than left
		assertTrue(c.x - before.getMinX() < before.getMaxX() - c.x);

		rightClick(c);
		until(() -> GuiManager.getGui().popupowner == GuiManager.body_popup, "the body's popup opens");
		Gui gui = GuiManager.getGui();
		// Item 0 of the body popup is a submenu, and its item 2 is the flip that the wait below
		// checks.
		Object edit = gui.getItem(GuiManager.body_popup, 0);
		choose(edit, gui.getItem(edit, 2));
		// A left-right mirror swaps which side of the centre reaches further, so the test waits
		// for the left extent to exceed the right.
		until(() -> {
			AABB now = body.createAABB();
			return body.getWorldCenter().x - now.getMinX() > now.getMaxX() - body.getWorldCenter().x;
		}, "Flip mirrors the body left to right");
		EventQueue.invokeAndWait(() -> frame.simulation.getWorld().removeBody(body));
	}

	@Test
	void aBodyAtTheCanvasRightEdgeShowsItsForcesFromItsPopupsActions() throws Exception {
		SimphyBody ball = RunningProgram.ball("edge", 0.5, 0);
		// The ball is moved only after the camera stops, so the visible bounds read next are
		// final.
		until(() -> !frame.simulation.getCamera().isActionActive(), "the view moves to fit the body");
		// The ball is put one world unit left of the visible right edge, where its popup opens.
		EventQueue.invokeAndWait(() -> ball.translate(frame.getVisibleBounds().getMaxX() - 1, 0));
		rightClick(ball.getWorldCenter());
		until(() -> GuiManager.getGui().popupowner == GuiManager.body_popup, "the body's popup opens");
		Gui gui = GuiManager.getGui();
		// Item 5 of the body popup is Actions, item 3 is Selection, and item 4 of Actions is the
		// free body diagram.
		Object actions = gui.getItem(GuiManager.body_popup, 5);
		// the pointer crosses Selection on its way down to Actions, and Selection's submenu opens
		choose(gui.getItem(GuiManager.body_popup, 3), actions, gui.getItem(actions, 4));
		until(ball::isFbdDrawn, "Actions > Free body diagram shows the body's forces");
	}

	@Test
	void aClickOnTheNavigationToolbarsPlayRunsTheWorldAndLeavesTheSelectedBodyInThePropertyTable() throws Exception {
		// Exceptions that go uncaught on any thread are collected here, and the previous handler
		// is put back before the assertion.
		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		SimphyBody ball = RunningProgram.ball("shown", 0.5, 6);
		until(() -> !frame.simulation.getCamera().isActionActive(), "the view moves to fit the body");
		Point p = RunningProgram.pixel(ball.getWorldCenter());
		// A left press and release on the body selects it.
		RunningProgram.mouse(MouseEvent.MOUSE_PRESSED, p.x, p.y, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		RunningProgram.mouse(MouseEvent.MOUSE_RELEASED, p.x, p.y, 0, MouseEvent.BUTTON1);
		until(() -> frame.propertyTable.getSelectedBody() == ball, "a click on the body shows it in the property table");
		Gui gui = GuiManager.getGui();
		// Button 4 of the navigation toolbar is play.
		Object play = GuiManager.navToolBar.buttons[4];
		// The button's bounds are relative to its parent, so the parent's origin is added before
		// dividing by PIXEL_SCALE_FACTOR into mouse coordinates; for example, with a factor of 2,
		// a parent at x 100 and a button at x 20 of width 40, the centre is (100 + 20 + 20) / 2 =
		// 70.
		Rectangle b = gui.getRectangle(play, "bounds"), d = gui.getRectangle(gui.getParent(play), "bounds");
		int x = (int) ((d.x + b.x + b.width / 2) / RenderUtilities.PIXEL_SCALE_FACTOR), y = (int) ((d.y + b.y + b.height / 2) / RenderUtilities.PIXEL_SCALE_FACTOR);
		RunningProgram.mouse(MouseEvent.MOUSE_MOVED, x, y, 0, MouseEvent.NOBUTTON);
		RunningProgram.mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		RunningProgram.mouse(MouseEvent.MOUSE_RELEASED, x, y, 0, MouseEvent.BUTTON1);
		until(() -> !frame.isPaused(), "play runs the world");
		// Two frames and an idle pass give any exception from the play click or the steps after it
		// time to reach the handler.
		RunningProgram.frames(2);
		RunningProgram.idle();
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertEquals(List.of(), thrown, "no exception reaches the event queue");
		assertSame(ball, frame.propertyTable.getSelectedBody(), "the property table still shows the body");
	}

	@Test
	void theCanvasPopupAddsAButtonWidget() throws Exception {
		Gui gui = GuiManager.getGui();
		// Only buttons that are direct items of the desktop are counted; nested ones are not.
		Callable<Long> buttons = () -> Arrays.stream(Gui.getItems(gui.getDesktop())).filter(w -> "button".equals(Gui.getClass(w))).count();
		long before = onEdt(buttons);
		rightClick(new Vector2(-4, -3));
		until(() -> gui.popupowner == GuiManager.main_popup, "the canvas popup opens");
		// Item 2 of the canvas popup is the Add Widget submenu, and its item 0 adds a button.
		Object widgets = gui.getItem(GuiManager.main_popup, 2);
		choose(widgets, gui.getItem(widgets, 0));
		until(() -> {
			try {
				// onEdt's checked exception is rethrown unchecked so the lambda can serve as
				// until's condition.
				return onEdt(buttons) == before + 1;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, "Add Widget > Button adds a button to the canvas");
	}

	@Test
	void aStyleOnTextKeepsTheStylesAlreadyOnIt() throws Exception {
		Gui gui = GuiManager.getGui();
		// Styles on 0 to 5 and 6 to 11 of "hello world" must leave two runs starting at 0 and 6,
		// so the second style does not overwrite the first.
		List<Integer> starts = onEdt(() -> {
			Object area = Gui.create("textarea");
			gui.setString(area, "text", "hello world");
			StyledText text = new StyledText(gui, area);
			text.applyStyle(area, 0, 5, Color.RED, null, 'b');
			text.applyStyle(area, 6, 11, Color.BLUE, null, 'n');
			return text.runs.stream().map(r -> r.start).toList();
		});
		assertEquals(List.of(0, 6), starts, "the bold first word stays styled beside the second");
	}

	@Test
	void aTimerFromAScriptTicksWithTheSimulationAndShowsItsTime() throws Exception {
		// The script makes a timer with a delay of 0.1 and a count of 2 whose callback counts
		// calls in the script variable ticks; the final expression tm is what eval returns.
		Timer timer = (Timer) eval("var ticks = 0; var tm = World.addTimer(); tm.setDelay(0.1); tm.setTickCount(2);"
				+ "tm.setCallbackFunction(function(t) { ticks++; }); tm;");
		assertTrue(GuiManager.getSimphyWidgets().contains(timer));
		EventQueue.invokeAndWait(() -> frame.requestPause(false));
		// The timer stops being active once its count is used up, after which ticks must read
		// exactly 2.
		until(() -> !timer.isActive(), "the timer ticks its count");
		assertEquals(2, ((Number) ScriptManager.eval("ticks")).intValue());
		String shown = GuiManager.getGui().getString(timer.beanTimer, "text");
		// The label must match two digits, a colon, two digits, a colon and three digits, such as
		// 00:00:200.
		assertTrue(shown.matches("\\d\\d:\\d\\d:\\d{3}"), shown);
	}

	@Test
	void aGrapherPlotsItsBodyWhileTheSimulationRuns() throws Exception {
		eval("var ball = World.addDisc(0.4); ball.setName('plotted');");
		// the world is read on the event queue, where the canvas adds the body to it
		until(() -> {
			try {
				return onEdt(() -> {
					for (Body b : frame.simulation.getWorld().getBodies()) {
						if ("plotted".equals(((SimphyBody) b).getName()))
							return true;
					}
					return false;
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, "the body joins the world");
		Grapher graph = (Grapher) eval("World.addGraph(ball)");
		assertNotNull(graph);
		EventQueue.invokeAndWait(() -> frame.requestPause(false));
		// More than three points shows the graph sampled across several steps.
		until(() -> graph.pnlGraph.getSeries(0).points.size() > 3, "the graph gathers points");
		EventQueue.invokeAndWait(() -> frame.requestPause(true));

		// Removing the body from a script also removes the graph that watches it.
		eval("World.removeBody(ball)");
		until(() -> !GuiManager.getSimphyWidgets().contains(graph), "the graph goes with its body");
	}

	@Test
	void aGraphPollsItsBodyOnlyEveryIntervalOfFramesSetOnItsSlider() throws Exception {
		SimphyBody ball = RunningProgram.ball("polled", 0.4, 0);
		Grapher graph = onEdt(() -> GuiManager.addGraphWidget(ball));
		EventQueue.invokeAndWait(() -> {
			Gui gui = GuiManager.getGui();
			gui.setFocus(graph.sldFramesPerPoll);
			// Nineteen right-arrow presses raise the slider; the bound below expects it then to
			// poll every 20 steps.
			for (int i = 1; i < 20; i++)
				gui.handleKey(KeyEvent.VK_RIGHT, false, false, false, false);
		});
		double start = frame.simulation.getTime();
		EventQueue.invokeAndWait(() -> frame.requestPause(false));
		until(() -> frame.simulation.getTime() > start + 1, "the world runs a second");
		EventQueue.invokeAndWait(() -> frame.requestPause(true));
		// a second of 60 steps polled every 20 steps
		int points = onEdt(() -> graph.pnlGraph.getSeries(0).points.size());
		// At 60 steps a second and one poll per 20 steps, about 3 points arrive; the window of 1
		// to 7 allows for the run lasting somewhat over a second.
		assertTrue(points > 0 && points < 8, points + " points");
		EventQueue.invokeAndWait(() -> GuiManager.removeWidget(graph));
	}

	@Test
	void watchingAJointInAGraphLeavesTheMotionOfItsBodiesAsItWas() throws Exception {
		// two like pendulums side by side, one watched by a graph
		SimphyBody[] b = new SimphyBody[4];
		RevoluteJoint[] pin = new RevoluteJoint[2];
		for (int i = 0; i < 4; i++) {
			b[i] = new SimphyBody();
			b[i].addFixture(Geometry.createSquare(0.4));
			b[i].setMassData(i % 2 == 0 ? MassType.INFINITE : MassType.NORMAL);
			// Position i/2*6 - 4 + i%2*2 puts the fixed pins at x -4 and 2 and the swinging
			// weights at -2 and 4, so each weight hangs 2 to the right of its pin and the pairs
			// are 6 apart.
			b[i].translate(i / 2 * 6 - 4 + i % 2 * 2, 0);
		}
		for (int i = 0; i < 2; i++)
			pin[i] = new RevoluteJoint(b[2 * i], b[2 * i + 1], b[2 * i].getWorldCenter());
		EventQueue.invokeAndWait(() -> {
			// The frame is asked to add the bodies and joints, and the wait below holds until the
			// second joint is in the world.
			frame.markBodiesAdded(Arrays.asList(b));
			frame.markJointAdded(pin[0]);
			frame.markJointAdded(pin[1]);
		});
		until(() -> frame.simulation.getWorld().containsJoint(pin[1]), "the pendulums join the world");
		Grapher graph = onEdt(() -> GuiManager.addGraphWidget(pin[0]));
		double start = frame.simulation.getTime();
		EventQueue.invokeAndWait(() -> frame.requestPause(false));
		until(() -> frame.simulation.getTime() > start + 1, "the world runs a second");
		EventQueue.invokeAndWait(() -> frame.requestPause(true));
		assertTrue(onEdt(() -> graph.pnlGraph.getSeries(0).points.size()) > 3, "the graph gathers points");
		// Both weights start level and swing alike, so any effect of the graph on pin[0]'s bodies
		// would show as a height difference between b[1] and b[3] beyond 1e-6.
		assertEquals(b[3].getWorldCenter().y, b[1].getWorldCenter().y, 1e-6, "the watched pendulum swings as the other does");
		EventQueue.invokeAndWait(() -> {
			GuiManager.removeWidget(graph);
			for (SimphyBody body : b)
				frame.simulation.getWorld().removeBody(body);
		});
	}

	@Test
	void theCalculatorWorksOutWhatIsKeyedAndShowsErrors() throws Exception {
		// The toolbar toggle opens the calculator, which is then found among the program's
		// widgets.
		EventQueue.invokeAndWait(frame.calculatorToggle::doClick);
		Calculator calc = onEdt(() -> {
			for (SimphyWidget w : GuiManager.getSimphyWidgets()) {
				if (w instanceof Calculator) {
					return (Calculator) w;
				}
			}
			return null;
		});
		assertNotNull(calc, "the toolbar toggle opens the calculator");
		Gui gui = GuiManager.getGui();
		// 7 * 6 followed by = must show 42.0 in the expression field.
		press(calc.dialog, "7", "*", "6", "=");
		assertEquals("42.0", gui.getString(calc.txt_expr, "text"));
		// C clears the field; "(" alone is an unfinished expression, and = must put text in the
		// error label.
		press(calc.dialog, "C", "(", "=");
		assertFalse(gui.getString(calc.lbl_error, "text").isBlank(), "an unfinished expression shows an error");

		EventQueue.invokeAndWait(frame.calculatorToggle::doClick);
		assertFalse(GuiManager.getSimphyWidgets().contains(calc), "the toggle closes it again");
	}

	@Test
	void aSliderAddedFromTheCanvasMenuPublishesItsValueToScripts() throws Exception {
		Object slider = onEdt(() -> GuiManager.addNewWidget(null, "slider"));
		// The slider's generated name is the key under which its value is published to
		// globalVariables and to scripts.
		String name = GuiManager.getGui().getString(slider, "name");
		EventQueue.invokeAndWait(() -> {
			Gui gui = GuiManager.getGui();
			// The unit is set to 1 before the single right-arrow press changes the value.
			gui.setDouble(slider, "unit", 1);
			gui.setFocus(slider);
			gui.handleKey(KeyEvent.VK_RIGHT, false, false, false, false);
		});
		double value = GuiManager.getGui().getDouble(slider, "value");
		// The key press alone must already have stored the new value in globalVariables under the
		// slider's name.
		assertEquals(value, GuiManager.globalVariables.get(name));
		// With importVariables on, updateBindingVariables copies the global values into the script
		// scope; the flag stays set for any test that runs later.
		ScriptManager.importVariables = true;
		EventQueue.invokeAndWait(() -> ScriptManager.updateBindingVariables(true));
		assertEquals(value, ((Number) ScriptManager.eval(name)).doubleValue(), "scripts see it by name");
	}
}
