package org.dornenor.simphy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;

import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dyn4j.dynamics.Body;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;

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

	/** Adds a ball of that name and radius at (x, 0) as the program adds a body, and waits until the world holds it. */
	public static SimphyBody ball(String name, double radius, double x) throws Exception {
		SimphyBody b = new SimphyBody();
		b.setName(name);
		b.addFixture(Geometry.createCircle(radius));
		b.setMassData(MassType.NORMAL);
		b.translate(x, 0);
		EventQueue.invokeAndWait(() -> SimphyFrame.instance.markBodyAdded(b));
		until(() -> body(name) == b, name + " is added");
		return b;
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

	private static final AtomicInteger displays = new AtomicInteger(-1);

	/** Waits until the canvas has drawn n more frames, so the frame has handled its input and changes. */
	public static void frames(int n) throws Exception {
		if (displays.compareAndSet(-1, 0)) {
			SimphyFrame.instance.glCanvas.addGLEventListener(new GLEventListener() {
				public void init(GLAutoDrawable d) {
				}

				public void dispose(GLAutoDrawable d) {
				}

				public void display(GLAutoDrawable d) {
					displays.incrementAndGet();
				}

				public void reshape(GLAutoDrawable d, int x, int y, int w, int h) {
				}
			});
		}
		int target = displays.get() + n;
		until(() -> displays.get() >= target, "the canvas draws frames");
	}

	/** Sends a mouse event to the canvas and waits until the canvas has drawn two frames, so the frame has handled it. */
	public static void mouse(int id, int x, int y, int modifiers, int button) throws Exception {
		GLCanvas canvas = SimphyFrame.instance.glCanvas;
		EventQueue.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button)));
		frames(2);
	}

	/** The canvas pixel where the world point shows. */
	public static Point pixel(Vector2 world) {
		SimphyFrame frame = SimphyFrame.instance;
		Vector2 s = frame.worldToScreen(world);
		return new Point((int) Math.round(s.x / RenderUtilities.PIXEL_SCALE_FACTOR + frame.glCanvas.getWidth() / 2.0),
				(int) Math.round(-s.y / RenderUtilities.PIXEL_SCALE_FACTOR + frame.glCanvas.getHeight() / 2.0));
	}

	/** Right-clicks empty canvas at x, y and clicks the item of the canvas popup's submenu, as the user does. */
	public static void popupItem(int x, int y, String submenu, String item) throws Exception {
		mouse(MouseEvent.MOUSE_MOVED, x, y, 0, 0);
		mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON3_DOWN_MASK, 3);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, 0, 3);
		until(GuiManager::isPopUpVisible, "the canvas popup opens");
		int[] at = itemCentre(submenu);
		mouse(MouseEvent.MOUSE_MOVED, at[0], at[1], 0, 0);
		at = itemCentre(item);
		mouse(MouseEvent.MOUSE_MOVED, at[0], at[1], 0, 0);
		mouse(MouseEvent.MOUSE_PRESSED, at[0], at[1], InputEvent.BUTTON1_DOWN_MASK, 1);
		mouse(MouseEvent.MOUSE_RELEASED, at[0], at[1], 0, 1);
	}

	/** The canvas pixel at the middle of the open popup item showing that text, read on the event queue once the popup shows it. */
	public static int[] itemCentre(String text) throws Exception {
		Gui gui = GuiManager.getGui();
		Field open = Gui.class.getDeclaredField("openPopups");
		Method height = Gui.class.getDeclaredMethod("itemHeight", Object.class);
		open.setAccessible(true);
		height.setAccessible(true);
		int[][] found = new int[1][];
		until(() -> {
			try {
				EventQueue.invokeAndWait(() -> {
					try {
						@SuppressWarnings("unchecked")
						List<Object[]> popups = (List<Object[]>) open.get(gui);
						for (Object[] popup : popups) {
							Rectangle r = (Rectangle) popup[1];
							int y = r.y + 1;
							for (Object item : Gui.getItems(popup[0])) {
								if (!gui.getBoolean(item, "visible"))
									continue;
								int h = (Integer) height.invoke(gui, item);
								if (text.equals(gui.getString(item, "text")))
									found[0] = new int[] { (int) ((r.x + r.width / 2) / RenderUtilities.PIXEL_SCALE_FACTOR), (int) ((y + h / 2) / RenderUtilities.PIXEL_SCALE_FACTOR) };
								y += h;
							}
						}
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return found[0] != null;
		}, "an open popup shows " + text);
		return found[0];
	}
}
