/*
 * Runs scripts that build 3D scenes in a started program window. Through screenshots, camera
 * positions and recorded GL errors, it checks the drawn colours, the camera's automatic orbit,
 * dragging, the mouse wheel and the up key. The tests unpause the simulation on the event thread
 * when the camera has to move, and poll with until, counting frames so that checks wait for new
 * drawing.
 */
package org.dornenor.simphy.gfx.canvas.scene3d;

import static org.dornenor.simphy.RunningProgram.eval;
import static org.dornenor.simphy.RunningProgram.frames;
import static org.dornenor.simphy.RunningProgram.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.gfx.canvas.ScriptedScene;
import org.dornenor.simphy.gfx.math.Vector3;
import org.dornenor.simphy.scripting.ScriptManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A script in a simulation file builds a 3D scene on the canvas and orbits its camera. */
class Scene3DJobTest {

	/**
	 * The red sphere sits at the origin, and the orbit control turns the camera on its own at
	 * speed 60.
	 */
	static final String SCRIPT = "var scene = Threed.createScene(); World.getCanvas().setScene(scene);"
			+ "var ball = scene.add(Threed.sphere(1, new Color(1, 0, 0, 1))); ball.setName('ball');"
			+ "scene.add(Threed.plane(10, 10, new Color(0.5, 0.5, 0.5, 1)));"
			+ "scene.add(Threed.arrow(Threed.vector(0, 0, 0), Threed.vector(2, 0, 0), 0.2));"
			+ "scene.add(Threed.text('hello'));"
			+ "scene.addShape(Threed.measure(Threed.point(0, 0, 0), Threed.point(0, 3, 0)));"
			+ "scene.addLight(Threed.pointLight(new Color(1, 1, 1, 1), 0, 5, 5, 1));"
			+ "scene.setFog(Threed.fog(new Color(0.8, 0.8, 0.8, 1), 0.02));"
			+ "var orbit = scene.getOrbitControl(); orbit.autoRotate = true; orbit.autoRotateSpeed = 60; var ready = true;";

	@Test
	void aScriptedSceneOfModelsLinesTextLightsFogSkyAndShadowsOrbitsItsCameraAlsoByDragAndDrawsWithoutGlErrors(@TempDir Path dir) throws Exception {
		SimphyFrame frame = RunningProgram.start();
		ScriptedScene opened = new ScriptedScene(frame, dir, SCRIPT);
		AtomicInteger frames = opened.frames;
		Scene3D scene = (Scene3D) eval("scene");
		assertTrue(frame.worldCanvas.getScene() == scene && ScriptManager.isWorldCanvasActive(), "the scene is on the canvas");
		assertTrue(scene.find("ball") != null);

		int first = frames.get();
		until(() -> frames.get() > first + 2, "the scene's first frames are drawn"); // the first one sets up the shaders
		BufferedImage shot = opened.screenshot(); // paused, the camera looks at the ball from the front
		Color ball = new Color(shot.getRGB(shot.getWidth() / 2 - 30, shot.getHeight() / 2 + 5)); // beside the origin's label
		// Red must be strong, and green and blue weak, so the pixel shows the red sphere rather
		// than the grey plane or the fog.
		assertTrue(ball.getRed() > 120 && ball.getGreen() < 40 && ball.getBlue() < 40, "the ball is drawn red and lit: " + ball);
		// The sky box and shadows are switched on only after the colour check, so the frames
		// counted below draw them.
		eval("scene.setSkyBoxEnabled(true); scene.setRenderShadows(true)");

		Vector3 start = new Vector3(scene.getCamera().getPosition());
		EventQueue.invokeAndWait(() -> frame.requestPause(false));
		until(() -> scene.getCamera().getPosition().distance(start) > 0.5f, "the camera orbits");
		// getMagnitude is the distance from the origin, so this compares distances to the origin,
		// where the ball is.
		assertEquals(start.getMagnitude(), scene.getCamera().getPosition().getMagnitude(), 1e-2, "it keeps its distance from the target");

		// Turning off the automatic rotation with damping lets the camera's motion die down before
		// the drag test.
		eval("orbit.autoRotate = false; orbit.dampingFactor = 0.5");
		Vector3 before = new Vector3(scene.getCamera().getPosition());
		// A one-element array lets the lambda keep the frame count of its last sample.
		int[] frame0 = { frames.get() };
		until(() -> {
			// Positions are only compared once at least two new frames have been drawn since the
			// last sample.
			if (frames.get() < frame0[0] + 2) {
				return false;
			}
			frame0[0] = frames.get();
			Vector3 last = new Vector3(before);
			before.set(scene.getCamera().getPosition());
			// The camera counts as at rest when it moved less than 1e-4 between samples.
			return before.distance(last) < 1e-4f;
		}, "the camera comes to rest");
		EventQueue.invokeAndWait(() -> {
			long now = System.currentTimeMillis();
			int down = MouseEvent.BUTTON1_DOWN_MASK;
			frame.glCanvas.dispatchEvent(new MouseEvent(frame.glCanvas, MouseEvent.MOUSE_PRESSED, now, down, 300, 300, 1, false, MouseEvent.BUTTON1));
			// The drag moves the pointer 80 px down while the left button is held.
			frame.glCanvas.dispatchEvent(new MouseEvent(frame.glCanvas, MouseEvent.MOUSE_DRAGGED, now + 20, down, 300, 380, 0, false, MouseEvent.NOBUTTON));
			frame.glCanvas.dispatchEvent(new MouseEvent(frame.glCanvas, MouseEvent.MOUSE_RELEASED, now + 40, 0, 300, 380, 1, false, MouseEvent.BUTTON1));
		});
		until(() -> scene.getCamera().getPosition().distance(before) > 0.5f, "dragging on the canvas orbits the camera");

		int seen = frames.get();
		until(() -> frames.get() > seen + 40, "the canvas draws the scene"); // more frames than a leaking matrix stack holds
		assertTrue(opened.glErrors.isEmpty(), "GL errors: " + opened.glErrors);
		EventQueue.invokeAndWait(() -> frame.requestPause(true));
	}

	@Test
	void theSkyBoxShowsTheSkyAboveTheHorizonAndTheGroundBelow(@TempDir Path dir) throws Exception {
		ScriptedScene opened = new ScriptedScene(RunningProgram.start(), dir, "var scene = Threed.createScene(); World.getCanvas().setScene(scene);"
				+ "scene.setSkyBoxEnabled(true); scene.getCamera().setPosition(0, 2, 7); scene.getCamera().setTarget(0, 0, 0); var ready = true;");
		int first = opened.frames.get();
		until(() -> opened.frames.get() > first + 2, "the scene's first frames are drawn");
		BufferedImage shot = opened.screenshot();
		Color top = new Color(shot.getRGB(20, 5)), bottom = new Color(shot.getRGB(20, shot.getHeight() - 5)); // beside the toolbar
		// The sky is counted as blue when blue beats red by more than 40.
		assertTrue(top.getBlue() > top.getRed() + 40, "sky at the top: " + top);
		// The ground must be reddish but darker than 120 in red.
		assertTrue(bottom.getRed() > bottom.getBlue() && bottom.getRed() < 120, "ground at the bottom: " + bottom);
	}

	@Test
	void theWheelZoomsAnOrthographicCameraAndTheUpKeyMovesTheViewAhead(@TempDir Path dir) throws Exception {
		SimphyFrame frame = RunningProgram.start();
		new ScriptedScene(frame, dir, "var scene = Threed.createScene(); World.getCanvas().setScene(scene);"
				+ "scene.add(Threed.sphere(1, new Color(1, 0, 0, 1))); scene.getCamera().setOrthographic(true); var ready = true;");
		Camera camera = ((Scene3D) eval("scene")).getCamera();
		EventQueue.invokeAndWait(() -> frame.requestPause(false));
		EventQueue.invokeAndWait(() -> frame.glCanvas.dispatchEvent(new MouseWheelEvent(frame.glCanvas, MouseEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), 0, 300, 300, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -3)));
		// zoom is read directly, so the test checks that it rises above 1.05.
		until(() -> camera.zoom > 1.05f, "turning the wheel up zooms in");
		for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED }) {
			// The press and release are sent as separate event-thread tasks, with frames(2) called
			// after each one.
			EventQueue.invokeAndWait(() -> frame.glCanvas.dispatchEvent(new KeyEvent(frame.glCanvas, id,
					System.currentTimeMillis(), 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED)));
			frames(2);
		}
		until(() -> Math.abs(camera.target.z) > 1e-3f, "the up key pans the view");
		// The camera looks along -z, so moving ahead lowers the target's z.
		assertTrue(camera.target.z < 0, "the view moves ahead, away from the camera: " + camera.target);
		EventQueue.invokeAndWait(() -> frame.requestPause(true));
	}

	@Test
	void aPointShapeIsDrawnWithoutGlErrors(@TempDir Path dir) throws Exception {
		ScriptedScene opened = new ScriptedScene(RunningProgram.start(), dir, "var scene = Threed.createScene(); World.getCanvas().setScene(scene);"
				+ "scene.addShape(Threed.point(2, 0, 0)); var ready = true;");
		int first = opened.frames.get();
		until(() -> opened.frames.get() > first + 2, "the scene's first frames are drawn");
		assertTrue(opened.glErrors.isEmpty(), "GL errors: " + opened.glErrors);
	}
}
