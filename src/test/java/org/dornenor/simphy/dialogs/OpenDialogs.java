package org.dornenor.simphy.dialogs;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

/**
 * Drives the program's modal dialogs from a test: shows one from the event queue, finds it and its
 * controls once it shows, and waits for the call that showed it to return.
 */
public final class OpenDialogs {

	private OpenDialogs() {
	}

	/** Runs the call on the event queue; the future ends when the call returns. */
	public static <T> CompletableFuture<T> later(Callable<T> call) {
		CompletableFuture<T> done = new CompletableFuture<>();
		EventQueue.invokeLater(() -> {
			try {
				done.complete(call.call());
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		return done;
	}

	public static CompletableFuture<Object> later(Runnable call) {
		return later(() -> {
			call.run();
			return null;
		});
	}

	public static <T> T result(CompletableFuture<T> call) throws Exception {
		return call.get(10, TimeUnit.SECONDS);
	}

	/** The showing window of the type that holds a component of the given type, within 10 s. */
	public static <T extends Window> T shown(Class<T> type, Class<? extends Component> holding) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(30)) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing() && (holding == null || !all(w, holding).isEmpty()))
					return type.cast(w);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " shows");
	}

	/** The option pane of the showing message or confirm dialog. */
	public static JOptionPane optionPane() throws Exception {
		return all(shown(Window.class, JOptionPane.class), JOptionPane.class).get(0);
	}

	/** Answers the showing option pane as its button would. */
	public static void answer(int option) throws Exception {
		JOptionPane pane = optionPane();
		onEdt(() -> pane.setValue(option));
	}

	public static <T extends Component> List<T> all(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents())
				found.addAll(all(child, type));
		}
		return found;
	}

	/** The button whose action command or text is the given one. */
	public static AbstractButton button(Container c, String command) {
		for (AbstractButton b : all(c, AbstractButton.class)) {
			if (command.equals(b.getActionCommand()) || command.equals(b.getText()))
				return b;
		}
		throw new AssertionError("no button " + command);
	}

	/** Clicks the button whose action command or text is the given one. */
	public static void click(Container c, String command) throws Exception {
		AbstractButton b = button(c, command);
		onEdt(b::doClick);
	}

	public static void onEdt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}
}
