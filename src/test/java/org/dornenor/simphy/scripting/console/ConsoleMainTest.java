/*
 * Runs the console program's main and polls every 50 ms, for up to ten seconds, for a newly
 * showing DragonConsoleFrame. Windows open beforehand are skipped so an older frame is not taken
 * for it. The frame is then disposed on the event thread.
 */
package org.dornenor.simphy.scripting.console;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The console's own program starts and shows its frame with the messages it appends.
 */
class ConsoleMainTest {

	@Test
	void startsAndShowsTheConsoleFrame() throws Exception {
		List<Window> before = Arrays.asList(Window.getWindows());
		Main.main(new String[0]);
		DragonConsoleFrame shown = null;
		for (long end = System.currentTimeMillis() + 10000; shown == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				if (!before.contains(w) && w.isShowing() && w instanceof DragonConsoleFrame)
					shown = (DragonConsoleFrame) w;
			}
		}
		assertTrue(shown != null, "the console frame is shown");
		SwingUtilities.invokeAndWait(shown::dispose);
	}
}
