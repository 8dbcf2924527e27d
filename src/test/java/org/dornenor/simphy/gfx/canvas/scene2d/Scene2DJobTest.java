package org.dornenor.simphy.gfx.canvas.scene2d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.gfx.canvas.WorldCanvas;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.xml.SimulationSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A script in a simulation file builds a 2D scene on the canvas and animates its actors. */
class Scene2DJobTest {

	static final String SCRIPT = "var P = 'org.dornenor.simphy.gfx.canvas.scene2d.';"
			+ "var ShapeActor = Java.type(P + 'actors.ShapeActor'), ButtonActor = Java.type(P + 'actors.ButtonActor');"
			+ "var scene = new (Java.type(P + 'Scene2D'))(); World.getCanvas().setScene(scene);"
			+ "var square = new Path2D(); square.rect(0, 0, 40, 40);"
			+ "var box = new ShapeActor(square); box.setPosition(10, 10); scene.addActor(box);"
			+ "var done = false, clicks = 0;"
			+ "box.setAction(Actions.sequence("
			+ "  Actions.parallel(Actions.moveBy(100, 50, 0.2), Actions.rotateBy(90, 0.2), Actions.scaleTo(2, 2, 0.2)),"
			+ "  Actions.repeat(2, Actions.sequence(Actions.alpha(0.5, 0.05), Actions.delay(0.05))),"
			+ "  Actions.color(new Color(0, 0, 1, 1), 0.05),"
			+ "  Actions.runFunction(function(a) { done = a === box; }),"
			+ "  Actions.delay(0.3), Actions.removeActor()));"
			+ "var button = new ButtonActor('Go'); button.setBounds(200, 200, 80, 30); scene.addActor(button);"
			+ "button.addListener(new (Java.extend(Java.type(P + 'ClickListener'), { clicked: function(e, x, y) { clicks++; } }))());"
			+ "var slider = new (Java.type(P + 'actors.SliderActor'))(200, 20); slider.setPosition(200, 100); scene.addActor(slider);"
			+ "var ready = true;";

	static void until(BooleanSupplier done, String what) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end, what);
		}
	}

	/** Runs on the event queue, where the running world drives the same script engine. */
	static Object eval(String code) {
		Object[] result = new Object[1];
		try {
			EventQueue.invokeAndWait(() -> {
				try {
					result[0] = ScriptManager.eval(code);
				} catch (Exception e) {
					result[0] = null;
				}
			});
		} catch (Exception e) {
			return null;
		}
		return result[0];
	}

	@Test
	void aScriptedSceneAnimatesItsActorsAnswersClicksAndDrawsWithoutGlErrors(@TempDir Path dir) throws Exception {
		SimphyFrame frame = RunningProgram.start();
		WorldSimulation saved = new WorldSimulation();
		saved.speedFactor = 0; // the access level a free licence may open
		String xml = SimulationSerializer.serialize(saved).replace("</Simulation>", "<Script><![CDATA[" + SCRIPT + "]]></Script></Simulation>");
		File file = dir.resolve("scene2d.xml").toFile();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));

		AtomicInteger frames = new AtomicInteger();
		List<Integer> glErrors = new CopyOnWriteArrayList<>();
		frame.glCanvas.addGLEventListener(new GLEventListener() {
			public void init(GLAutoDrawable drawable) {
			}

			public void dispose(GLAutoDrawable drawable) {
			}

			public void display(GLAutoDrawable drawable) {
				for (int e = drawable.getGL().glGetError(); e != GL.GL_NO_ERROR; e = drawable.getGL().glGetError()) {
					glErrors.add(e);
				}
				frames.incrementAndGet();
			}

			public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
			}
		});
		EventQueue.invokeAndWait(() -> {
			try {
				frame.openSimulationFile(file, true);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		until(() -> Boolean.TRUE.equals(eval("ready")), "the file's script builds its scene");
		Scene2D scene = (Scene2D) eval("scene");
		WorldCanvas canvas = frame.worldCanvas;
		assertTrue(canvas.getScene() == scene && ScriptManager.isWorldCanvasActive(), "the scene is on the canvas");

		EventQueue.invokeAndWait(() -> frame.requestPause(false));
		until(() -> Boolean.TRUE.equals(eval("done")), "the actions run with the simulation, the function given the actor");
		Actor box = (Actor) eval("box");
		assertEquals(110, box.getPosition().x, 1e-3);
		assertEquals(60, box.getPosition().y, 1e-3);
		assertEquals(2, box.getScaleV().x, 1e-3);
		assertEquals(0, 1 - box.getFillColor().b, 1e-3, "the colour action ends blue");
		until(() -> !scene.getActors().contains(box), "the last action removes the actor");

		int x = 240, y = canvas.getHeight() - 215;
		EventQueue.invokeAndWait(() -> {
			long now = System.currentTimeMillis();
			frame.glCanvas.dispatchEvent(new MouseEvent(frame.glCanvas, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			frame.glCanvas.dispatchEvent(new MouseEvent(frame.glCanvas, MouseEvent.MOUSE_RELEASED, now + 50, 0, x, y, 1, false, MouseEvent.BUTTON1));
		});
		until(() -> eval("clicks") instanceof Number && ((Number) eval("clicks")).intValue() == 1, "the button answers a click on the canvas");

		int seen = frames.get();
		until(() -> frames.get() > seen + 40, "the canvas draws the scene"); // more frames than a leaking matrix stack holds
		assertTrue(glErrors.isEmpty(), "GL errors: " + glErrors);
		EventQueue.invokeAndWait(() -> frame.requestPause(true));
	}
}
