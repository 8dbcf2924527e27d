package org.dornenor.simphy;

import static org.dornenor.simphy.RunningProgram.frames;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.dornenor.simphy.dynamics.SimphyBody;
import org.dyn4j.dynamics.Body;

/**
 * Drives the running main window as its user does: commands through the frame's own dispatch,
 * mouse events on the canvas, and answers to the modal dialogs the jobs open.
 */
final class MainWindowDriver {

	static SimphyFrame frame;
	private static final Set<Window> handled = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	private MainWindowDriver() {
	}

	/** Starts the program and waits until its canvas draws frames. */
	static SimphyFrame start() throws Exception {
		frame = RunningProgram.start();
		frames(3);
		return frame;
	}

	/** Starts the program, stops its run and opens a new, empty simulation. */
	static SimphyFrame startEmpty() throws Exception {
		start();
		emptyWorld();
		return frame;
	}

	/** Stops the run and opens a new, empty simulation, answering the question. */
	static void emptyWorld() throws Exception {
		command("stop");
		answer(JOptionPane.YES_OPTION);
		command("new");
	}

	/** Fires a command as the menus, keys and toolbar do, and waits until it is handled. */
	static void command(String id) throws Exception {
		frame.fireCommand(id, false);
		RunningProgram.idle();
		// a modal dialog runs the queue itself: wait until it is answered and the command done
		await(() -> !modalShowing(), 20000);
		RunningProgram.idle();
	}

	static boolean modalShowing() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) {
				return true;
			}
		}
		return false;
	}

	/** Sends a command from the given source (a menu item, toggle button or selected object). */
	static void command(Object source, String id) throws Exception {
		EventQueue.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(source, 0, id)));
	}

	static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return condition.getAsBoolean();
	}

	/**
	 * Watches for the next modal dialog holding a component of the given type and hands that
	 * component to the answer on the event thread (the dialog's own loop runs it). Returns the
	 * dialog's title once handled.
	 */
	static <T> AtomicReference<String> answerNextDialog(Class<T> type, Consumer<T> answer) {
		AtomicReference<String> seen = new AtomicReference<>();
		Thread watcher = new Thread(() -> {
			try {
				for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal() && handled.add(w)) {
							T t = find(((JDialog) w).getContentPane(), type);
							if (t == null) {
								handled.remove(w);
								continue;
							}
							SwingUtilities.invokeLater(() -> {
								seen.set(String.valueOf(((JDialog) w).getTitle()));
								answer.accept(t);
							});
							return;
						}
					}
				}
			} catch (InterruptedException e) {
				// the test ends
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		return seen;
	}

	/** Answers the next option pane with the given value (an option index or an option's text). */
	static AtomicReference<String> answer(Object value) {
		return answerNextDialog(JOptionPane.class, pane -> pane.setValue(value));
	}

	/** The first component of the given type inside a window, or null. */
	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T t = find((Container) child, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Drags with the left button on the canvas from one pixel to another, frame by frame. */
	static void drag(int x1, int y1, int x2, int y2) throws Exception {
		drag(x1, y1, x2, y2, 0);
	}

	/** The same drag with keys held (InputEvent.CTRL_DOWN_MASK and the like). */
	static void drag(int x1, int y1, int x2, int y2, int keys) throws Exception {
		int held = InputEvent.BUTTON1_DOWN_MASK | keys;
		mouse(MouseEvent.MOUSE_PRESSED, x1, y1, held, 1);
		for (int i = 1; i <= 4; i++) {
			mouse(MouseEvent.MOUSE_DRAGGED, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, held, 1);
		}
		mouse(MouseEvent.MOUSE_RELEASED, x2, y2, keys, 1);
	}

	/** Clicks with the left button on the canvas. */
	static void click(int x, int y) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK, 1);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, 0, 1);
		mouse(MouseEvent.MOUSE_CLICKED, x, y, 0, 1);
	}

	static void mouse(int id, int x, int y, int modifiers, int button) throws Exception {
		EventQueue.invokeAndWait(() -> frame.glCanvas.dispatchEvent(new MouseEvent(frame.glCanvas, id,
				System.currentTimeMillis(), modifiers, x, y, 1, false, id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : button)));
		frames(2);
	}

	/** Presses and releases a key on the canvas, frame by frame. */
	static void key(int keyCode) throws Exception {
		for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED }) {
			EventQueue.invokeAndWait(() -> frame.glCanvas.dispatchEvent(new KeyEvent(frame.glCanvas, id,
					System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
			frames(2);
		}
	}

	/** Reads a field of the frame the tests cannot reach otherwise. */
	@SuppressWarnings("unchecked")
	static <T> T field(String name) throws Exception {
		Field f = SimphyFrame.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(frame);
	}

	/** The bodies the user sees (the world's hidden anchor body is left out). */
	static int bodies() {
		// the world's list is read on the event queue, where the canvas changes it
		int[] n = new int[1];
		try {
			EventQueue.invokeAndWait(() -> {
				for (Body b : frame.simulation.getWorld().getBodies()) {
					n[0] += ((SimphyBody) b).isVisible() ? 1 : 0;
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return n[0];
	}

	static int joints() {
		return frame.simulation.getWorld().getJointCount();
	}
}
