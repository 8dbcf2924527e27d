package org.dornenor.simphy;

import java.awt.EventQueue;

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
}
