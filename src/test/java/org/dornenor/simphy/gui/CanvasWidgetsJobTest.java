package org.dornenor.simphy.gui;

import static org.dornenor.simphy.RunningProgram.eval;
import static org.dornenor.simphy.RunningProgram.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dyn4j.dynamics.Body;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program's own widgets on the canvas: timer, grapher, calculator and the plain widgets. */
class CanvasWidgetsJobTest {

	static SimphyFrame frame;

	@BeforeAll
	static void start() throws Exception {
		frame = RunningProgram.start();
	}

	@AfterEach
	void pause() throws Exception {
		EventQueue.invokeAndWait(() -> frame.requestPause(true));
	}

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
				gui.setFocus(withText(gui, root, text));
				assertTrue(gui.handleKey(KeyEvent.VK_ENTER, false, false, false, false), text);
			}
		});
	}

	@Test
	void aTimerFromAScriptTicksWithTheSimulationAndShowsItsTime() throws Exception {
		Timer timer = (Timer) eval("var ticks = 0; var tm = World.addTimer(); tm.setDelay(0.1); tm.setTickCount(2);"
				+ "tm.setCallbackFunction(function(t) { ticks++; }); tm;");
		assertTrue(GuiManager.getSimphyWidgets().contains(timer));
		EventQueue.invokeAndWait(() -> frame.requestPause(false));
		until(() -> !timer.isActive(), "the timer ticks its count");
		assertEquals(2, ((Number) ScriptManager.eval("ticks")).intValue());
		String shown = GuiManager.getGui().getString(timer.beanTimer, "text");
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
		until(() -> graph.pnlGraph.getSeries(0).points.size() > 3, "the graph gathers points");
		EventQueue.invokeAndWait(() -> frame.requestPause(true));

		eval("World.removeBody(ball)");
		until(() -> !GuiManager.getSimphyWidgets().contains(graph), "the graph goes with its body");
	}

	@Test
	void theCalculatorWorksOutWhatIsKeyedAndShowsErrors() throws Exception {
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
		press(calc.dialog, "7", "*", "6", "=");
		assertEquals("42.0", gui.getString(calc.txt_expr, "text"));
		press(calc.dialog, "C", "(", "=");
		assertFalse(gui.getString(calc.lbl_error, "text").isBlank(), "an unfinished expression shows an error");

		EventQueue.invokeAndWait(frame.calculatorToggle::doClick);
		assertFalse(GuiManager.getSimphyWidgets().contains(calc), "the toggle closes it again");
	}

	@Test
	void aSliderAddedFromTheCanvasMenuPublishesItsValueToScripts() throws Exception {
		Object slider = onEdt(() -> GuiManager.addNewWidget(null, "slider"));
		String name = GuiManager.getGui().getString(slider, "name");
		EventQueue.invokeAndWait(() -> {
			Gui gui = GuiManager.getGui();
			gui.setDouble(slider, "unit", 1);
			gui.setFocus(slider);
			gui.handleKey(KeyEvent.VK_RIGHT, false, false, false, false);
		});
		double value = GuiManager.getGui().getDouble(slider, "value");
		assertEquals(value, GuiManager.globalVariables.get(name));
		ScriptManager.importVariables = true;
		EventQueue.invokeAndWait(() -> ScriptManager.updateBindingVariables(true));
		assertEquals(value, ((Number) ScriptManager.eval(name)).doubleValue(), "scripts see it by name");
	}
}
