package org.dornenor.simphy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;

import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.xml.SimulationSerializer;
import org.dyn4j.dynamics.Body;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as its command does, with a simulation file on the command line, and waits
 * for the main window, its canvas drawing frames and the file's world.
 */
class SplashWindowTest {

	@Test
	void startOpensTheMainWindowAndTheSimulationGivenOnTheCommandLine(@TempDir Path dir) throws Exception {
		WorldSimulation saved = new WorldSimulation();
		saved.speedFactor = 0; // the access level a free licence may open
		SimphyBody ball = new SimphyBody();
		ball.setName("command-line ball");
		ball.addFixture(Geometry.createCircle(0.5));
		ball.setMassData(MassType.NORMAL);
		saved.getWorld().addBody(ball);
		File file = dir.resolve("start.xml").toFile();
		Files.write(file.toPath(), SimulationSerializer.serialize(saved).getBytes(StandardCharsets.UTF_8));

		SplashWindow.main(new String[] { file.getPath() });

		SimphyFrame frame = SimphyFrame.instance;
		assertTrue(frame != null && frame.isShowing(), "the main window is shown");
		assertTrue(frame.glCanvas.isShowing(), "the canvas is shown");
		CountDownLatch frames = new CountDownLatch(3);
		frame.glCanvas.addGLEventListener(new GLEventListener() {
			public void init(GLAutoDrawable drawable) {
			}

			public void dispose(GLAutoDrawable drawable) {
			}

			public void display(GLAutoDrawable drawable) {
				frames.countDown();
			}

			public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
			}
		});
		// the animator is paused after the start, so frames are asked for as the window system would
		for (long end = System.currentTimeMillis() + 60000; frames.getCount() > 0 && System.currentTimeMillis() < end;) {
			frame.glCanvas.repaint();
			frames.await(500, TimeUnit.MILLISECONDS);
		}
		assertTrue(frames.getCount() == 0, "the canvas draws frames");

		boolean opened = false;
		for (long end = System.currentTimeMillis() + 20000; !opened && System.currentTimeMillis() < end; Thread.sleep(100)) {
			// the world's list is read on the event queue, where the program fills it
			boolean[] found = new boolean[1];
			EventQueue.invokeAndWait(() -> {
				for (Body b : frame.simulation.getWorld().getBodies()) {
					found[0] |= "command-line ball".equals(((SimphyBody) b).getName());
				}
			});
			opened = found[0];
		}
		assertTrue(opened, "the simulation given on the command line is open");
	}
}
