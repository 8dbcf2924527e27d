package org.dornenor.simphy.sound;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The OpenAL lesson program starts in GUI mode and shows its window; OpenAL is opened only on the
 * first button press, so no sound device is needed to start it.
 */
class SingleStaticSourceMainTest {

	@Test
	void startsAndShowsItsWindow() throws Exception {
		List<Window> before = Arrays.asList(Window.getWindows());
		SingleStaticSource.main(new String[] { "-gui" });
		JFrame shown = null;
		for (long end = System.currentTimeMillis() + 10000; shown == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				if (!before.contains(w) && w.isShowing() && w instanceof JFrame)
					shown = (JFrame) w;
			}
		}
		assertTrue(shown != null && shown.getTitle().startsWith("Single Static Source"));
		SwingUtilities.invokeAndWait(shown::dispose);
	}
}
