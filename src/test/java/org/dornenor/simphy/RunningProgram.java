package org.dornenor.simphy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.util.function.BooleanSupplier;

import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dyn4j.dynamics.Body;

/**
 * Starts the program once per test JVM, as its command does, for tests of the jobs it offers.
 */
public final class RunningProgram {

	private RunningProgram() {
	}

	public static synchronized SimphyFrame start() throws Exception {
		if (SimphyFrame.instance == null) {
			SplashWindow.main(new String[0]);
		}
		idle();
		return SimphyFrame.instance;
	}

	/** Waits until the event queue has handled what is queued so far. */
	public static void idle() throws Exception {
		EventQueue.invokeAndWait(() -> {
		});
	}

	/** Waits until the condition holds, failing with the given words after 30 seconds. */
	public static void until(BooleanSupplier done, String what) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end, what);
		}
	}

	/** The open world's body of that name, or null, read on the event queue where the program changes the world. */
	public static SimphyBody body(String name) {
		SimphyBody[] found = new SimphyBody[1];
		try {
			EventQueue.invokeAndWait(() -> {
				for (Body b : SimphyFrame.instance.simulation.getWorld().getBodies()) {
					if (name.equals(((SimphyBody) b).getName())) {
						found[0] = (SimphyBody) b;
						return;
					}
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return found[0];
	}

	/** Runs script code on the event queue, where the running world drives the same script engine. */
	public static Object eval(String code) {
		Object[] result = new Object[1];
		try {
			EventQueue.invokeAndWait(() -> {
				try {
					result[0] = ScriptManager.eval(code);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return result[0];
	}
}
