package org.dornenor.simphy.lab;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.dornenor.simphy.RunningProgram;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The lab's small programs start and show their window. They build on the main window's state
 * (its input state and table toggle), so they start inside the running program.
 */
class LabMainsMainTest {

	@BeforeAll
	static void startProgram() throws Exception {
		RunningProgram.start();
	}

	/** Runs the main and returns the first window it shows, within a deadline, after disposing it. */
	static Window shown(Runnable main) throws Exception {
		List<Window> before = Arrays.asList(Window.getWindows());
		main.run();
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				if (!before.contains(w) && w.isShowing()) {
					SwingUtilities.invokeAndWait(w::dispose);
					return w;
				}
			}
		}
		return null;
	}

	@Test
	void labTableStarts() throws Exception {
		assertTrue(shown(() -> LabTable.main(new String[0])) instanceof LabTable);
	}

	@Test
	void labTableDemoStarts() throws Exception {
		assertTrue(shown(() -> LabTableDemo.main(new String[0])) != null);
	}

	@Test
	void plotterPanelStarts() throws Exception {
		assertTrue(shown(() -> PlotterPanel.main(new String[0])) != null);
	}
}
