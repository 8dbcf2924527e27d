package org.dornenor.simphy.panels.propertytable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The picker demos are small programs of their own: each starts and shows its frame. The frames
 * exit the JVM when closed from the title bar, so the test disposes them.
 */
class PickerDemosMainTest {

	/** Runs the main and returns the first frame it shows, within a deadline, after disposing it. */
	static Window shown(Runnable main) throws Exception {
		return shown(main, frame -> {
		});
	}

	/** As above, handing the frame to use on the event queue before it is disposed. */
	static Window shown(Runnable main, Consumer<JFrame> use) throws Exception {
		List<Window> before = Arrays.asList(Window.getWindows());
		SwingUtilities.invokeAndWait(main);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				if (!before.contains(w) && w.isShowing() && w instanceof JFrame) {
					SwingUtilities.invokeAndWait(() -> use.accept((JFrame) w));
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

	static JSpinner spinnerIn(Container c) {
		for (Component child : c.getComponents()) {
			JSpinner found = child instanceof JSpinner ? (JSpinner) child : child instanceof Container ? spinnerIn((Container) child) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	void datePickerDemoStartsAndWritesThePickedDateInItsLocale() throws Exception {
		Date picked = new GregorianCalendar(2020, Calendar.MARCH, 1).getTime();
		JFrame frame = (JFrame) shown(() -> DatePickerDemo.main(new String[] { "de" }), shown -> {
			((JButton) shown.getContentPane().getComponent(1)).doClick();
			JSpinner spinner = null;
			for (Window w : Window.getWindows()) {
				spinner = spinner != null ? spinner : spinnerIn(w);
			}
			spinner.setValue(picked);
		});
		assertTrue(frame != null);
		assertEquals("01.03.2020", ((JTextField) frame.getContentPane().getComponent(0)).getText());
	}

	@Test
	void vectorPickerDemoStarts() throws Exception {
		assertTrue(shown(() -> VectorPickerDemo.main(new String[0])) != null);
	}
}
