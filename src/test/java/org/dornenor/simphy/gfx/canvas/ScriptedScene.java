package org.dornenor.simphy.gfx.canvas;

import static org.dornenor.simphy.RunningProgram.eval;
import static org.dornenor.simphy.RunningProgram.until;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.xml.SimulationSerializer;

/**
 * Opens a simulation file whose script builds a scene and sets `ready`, and from then on counts
 * the frames the canvas draws and the GL errors it meets; it can read back what a frame drew.
 */
public final class ScriptedScene {

	public final AtomicInteger frames = new AtomicInteger();
	public final List<Integer> glErrors = new CopyOnWriteArrayList<>();
	private volatile CompletableFuture<BufferedImage> shot;

	public ScriptedScene(SimphyFrame frame, Path dir, String script) throws Exception {
		WorldSimulation saved = new WorldSimulation();
		saved.speedFactor = 0; // the access level a free licence may open
		String xml = SimulationSerializer.serialize(saved).replace("</Simulation>", "<Script><![CDATA[" + script + "]]></Script></Simulation>");
		File file = dir.resolve("scene.xml").toFile();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));

		frame.glCanvas.addGLEventListener(new GLEventListener() {
			public void init(GLAutoDrawable drawable) {
			}

			public void dispose(GLAutoDrawable drawable) {
			}

			public void display(GLAutoDrawable drawable) {
				for (int e = drawable.getGL().glGetError(); e != GL.GL_NO_ERROR; e = drawable.getGL().glGetError()) {
					glErrors.add(e);
				}
				CompletableFuture<BufferedImage> next = shot;
				if (next != null) {
					shot = null;
					next.complete(new AWTGLReadBufferUtil(drawable.getGLProfile(), false).readPixelsToBufferedImage(drawable.getGL(), true));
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
		// the global object answers undefined until the script has run
		until(() -> Boolean.TRUE.equals(eval("this.ready")), "the file's script builds its scene");
	}

	/** The pixels of the GL canvas as the next frame draws them, top row first. */
	public BufferedImage screenshot() throws Exception {
		CompletableFuture<BufferedImage> next = new CompletableFuture<>();
		shot = next;
		return next.get(30, TimeUnit.SECONDS);
	}
}
