package org.dornenor.simphy.panels.propertytable;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The picker demos are small programs of their own: each starts and shows its frame. The frames
 * exit the JVM when closed from the title bar, so the test disposes them.
 */
class PickerDemosMainTest {

	/** Runs the main and returns the first frame it shows, within a deadline, after disposing it. */
	static Window shown(Runnable main) throws Exception {
		List<Window> before = Arrays.asList(Window.getWindows());
		SwingUtilities.invokeAndWait(main);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				if (!before.contains(w) && w.isShowing() && w instanceof JFrame) {
					SwingUtilities.invokeAndWait(w::dispose);
					return w;
				}
			}
		}
		return null;
	}

	@Test
	void colorPickerDemoStarts() throws Exception {
		assertTrue(shown(() -> ColorPickerDemo.main(new String[0])) != null);
	}

	@Test
	void doublePickerDemoStarts() throws Exception {
		assertTrue(shown(() -> DoublePickerDemo.main(new String[] { "de" })) != null);
	}

	@Test
	void integerPickerDemoStarts() throws Exception {
		assertTrue(shown(() -> IntegerPickerDemo.main(new String[0])) != null);
	}

	@Test
	void vectorPickerDemoStarts() throws Exception {
		assertTrue(shown(() -> VectorPickerDemo.main(new String[0])) != null);
	}
}
