/*
 * Runs three child JVMs through child(), each with an OpenAL Soft config that writes the device
 * output to a wave file, and checks that file with samples() and AudioFiles.frequency. Program and
 * Follower print what they observed as fixed text lines, and the tests look for those exact
 * strings, so the printed text and the expected strings must change together. The output is judged
 * in fixed windows: a window counts only when it is loud enough, and then its zero-crossing
 * frequency is rounded or compared against the expected tone. The last test needs no child
 * process: it checks that recording fails when no capture line exists.
 */
package org.dornenor.simphy.audio.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.audio.Audio;
import org.dornenor.simphy.dialogs.OpenDialogs;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.sound.SingleStaticSource;
import org.dyn4j.dynamics.World;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sounds in the running program, heard through OpenAL Soft's wave backend in a child JVM (see
 * SoundPlaybackTest): a sound played by the world's collision event, the sound dialog loading,
 * previewing with its spectrum and adding a sound, and the OpenAL lesson program's tone.
 */
class SoundJobTest {

	/** The child: starts the program and prints what it saw. */
	static class Program {
		/**
		 * args[0] is the wave file that the sound dialog loads. System.exit in finally ends the
		 * child even if run throws, so open Swing windows cannot keep it alive. The exit code is 0
		 * either way, so a failure shows up only as an expected line missing from the output.
		 */
		public static void main(String[] args) throws Exception {
			try {
				run(new File(args[0]));
			} finally {
				System.exit(0);
			}
		}

		/**
		 * Polls every 10 ms and checks the condition before each sleep. It returns false on
		 * timeout instead of throwing, so each caller decides whether a timeout matters. If millis
		 * is zero or less, the condition is never checked.
		 */
		static boolean waitFor(Supplier<Boolean> done, long millis) throws InterruptedException {
			for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
				if (done.get()) return true;
			}
			return false;
		}

		/**
		 * Waits up to 10 s for a showing window of the given type and returns null if none
		 * appears. When several match, the last one seen in the scan wins.
		 */
		static <T extends Window> T showing(Class<T> type) throws InterruptedException {
			AtomicReference<T> found = new AtomicReference<>();
			waitFor(() -> {
				for (Window w : Window.getWindows())
					if (type.isInstance(w) && w.isShowing()) found.set(type.cast(w));
				return found.get() != null;
			}, 10000);
			return found.get();
		}

		/**
		 * Depth-first search through nested containers. When a child container holds a chooser,
		 * that branch is searched a second time to return it.
		 */
		static JFileChooser chooserIn(java.awt.Container c) {
			for (java.awt.Component child : c.getComponents()) {
				if (child instanceof JFileChooser) return (JFileChooser) child;
				if (child instanceof java.awt.Container && chooserIn((java.awt.Container) child) != null)
					return chooserIn((java.awt.Container) child);
			}
			return null;
		}

		static void run(File wav) throws Exception {
			SimphyFrame frame = RunningProgram.start();
			// The parent expects exactly "initialised true".
			System.out.println("initialised " + SoundManager.isInitialised());

			// a 1500 Hz beep played by the world's script when two bodies collide
			String name = "midi:1500.0Hz";
			WorldSimulation sim = new WorldSimulation();
			sim.getWorld().setGravity(World.ZERO_GRAVITY);
			// Two unit squares, at x 0 and x 3, with the second moving left at 5 units/s. The
			// facing edges are 2 units apart, so they touch after about 0.4 s of simulated time.
			for (int x : new int[] { 0, 3 }) {
				SimphyBody b = new SimphyBody();
				b.addFixture(Geometry.createSquare(1));
				b.setMassData(MassType.NORMAL);
				b.translate(x, 0);
				b.setLinearVelocity(x == 0 ? 0 : -5, 0);
				sim.getWorld().addBody(b);
			}
			// The b1 != b2 guard plays the sound only for a collision between two different
			// bodies.
			sim.label = "function world_onCollision(b1, b2, t, p) { if (b1 != b2) Resources.playSound(\"" + name + "\"); }";
			EventQueue.invokeAndWait(() -> {
				synchronized (WorldSimulation.LOCK) {
					frame.applySimulation(sim, true);
				}
			});
			// opening a world clears the sounds of the last one, so the world's sound comes after;
			// sounds are added on the event queue, where the canvas updates them
			AtomicReference<Audio> made = new AtomicReference<>();
			EventQueue.invokeAndWait(() -> made.set(SoundManager.createNewTone(1500, 0.3f, 0)));
			Audio beep = made.get();
			// The tone must be registered under the script's name and must not yet be playing, so
			// a later isPlaying can only come from the collision.
			System.out.println("quiet before the collision " + (!beep.isPlaying() && name.equals(beep.getName())));
			EventQueue.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(frame, 0, "start")));
			// Gives the collision up to 10 s to start the beep.
			System.out.println("collision sound " + waitFor(beep::isPlaying, 10000));
			// Waits for the 0.3 s beep to end so it does not overlap the preview. The result is
			// ignored.
			waitFor(() -> !beep.isPlaying(), 3000);
			EventQueue.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(frame, 0, "stop")));
			SoundManager.stopAllSounds();

			// the sound dialog from the canvas popup: browse for the file, preview it and add it
			int sounds = SoundManager.getAllSounds().size();
			RunningProgram.popupItem(200, 150, Messages.lookup("menu.context.main.addwidget"), Messages.lookup("dialog.add-sound.title"));
			SoundDialog dialog = showing(SoundDialog.class);
			// Uses invokeLater so this thread is not held while the browse action waits on the
			// chooser it opens. The chooser is then found and driven from this thread.
			EventQueue.invokeLater(() -> dialog.actionPerformed(new ActionEvent(dialog, 0, "browse")));
			AtomicReference<JDialog> chooserDialog = new AtomicReference<>();
			// Finds the dialog whose content pane contains a JFileChooser.
			waitFor(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && chooserIn(((JDialog) w).getContentPane()) != null)
						chooserDialog.set((JDialog) w);
				return chooserDialog.get() != null;
			}, 10000);
			EventQueue.invokeAndWait(() -> {
				JFileChooser chooser = chooserIn(chooserDialog.get().getContentPane());
				chooser.setSelectedFile(wav);
				// Approving the chosen file completes the browse as if the user had confirmed it.
				chooser.approveSelection();
			});
			RunningProgram.idle();
			EventQueue.invokeAndWait(() -> dialog.actionPerformed(new ActionEvent(dialog, 0, "play")));
			// while the preview plays, the spectrum the dialog draws peaks at the file's tone
			boolean peak = waitFor(() -> {
				// Requires a real level at the file's 500 Hz tone that is more than ten times the
				// level at 4000 Hz, so noise across the band does not pass.
				float tone = SpectrumAudio.spectrumAnalyzer.getFrequencyLevel(500);
				return tone > 0 && tone > 10 * SpectrumAudio.spectrumAnalyzer.getFrequencyLevel(4000);
			}, 3000);
			System.out.println("spectrum peak " + peak);
			// Lets the 1.2 s preview play out before adding, so the recording holds all of it for
			// the count of at least 15 windows.
			Thread.sleep(1500);
			EventQueue.invokeAndWait(() -> dialog.actionPerformed(new ActionEvent(dialog, 0, "add")));
			// Adding must register exactly one new sound within 5 s.
			System.out.println("added " + waitFor(() -> SoundManager.getAllSounds().size() == sounds + 1, 5000));
		}
	}

	@Test
	void collisionEventPlaysItsSoundAndTheDialogLoadsPreviewsAndAddsOne(@TempDir Path dir) throws Exception {
		// A 500 Hz tone is far from the 1500 Hz beep, so the two fall into different 250 Hz bins
		// below.
		File wav = AudioFiles.wav(dir, "preview.wav", 500, 1.2f);
		Path out = dir.resolve("out.wav");
		// The mono device output mixes the file's two channels into one sample stream.
		List<String> lines = child(dir, Program.class, "mono", out, wav.getPath());
		for (String expected : new String[] { "initialised true", "quiet before the collision true", "collision sound true",
				"spectrum peak true", "added true" })
			assertTrue(lines.contains(expected), expected + " in " + lines);

		short[] samples = samples(out);
		int beep = 0, preview = 0;
		// Windows of 1024 samples (about 46 ms at 22050 Hz). Only windows with RMS above 2000 are
		// measured, and their frequency is rounded to the nearest 250 Hz. For example, 1490 Hz
		// becomes 5.96, which rounds to 6, giving 1500.
		for (int from = 0; from + 1024 <= samples.length; from += 1024) {
			double squares = 0;
			for (int i = from; i < from + 1024; i++)
				squares += samples[i] * samples[i];
			if (Math.sqrt(squares / 1024) > 2000) {
				long hz = Math.round(AudioFiles.frequency(samples, from, from + 1024) / 250) * 250;
				beep += hz == 1500 ? 1 : 0;
				preview += hz == 500 ? 1 : 0;
			}
		}
		// 0.3 s of beep is 6.5 windows; the preview plays the file's 1.2 s (26 windows)
		assertTrue(beep >= 4, "the collision's beep is heard: " + beep);
		assertTrue(preview >= 15, "the preview is heard: " + preview);
	}

	/** The child: a looping tone whose place the world's script keeps at a moving body. */
	static class Follower {
		/**
		 * Opening the world clears earlier sounds, so the tone made afterwards is s[0] in the
		 * script. Each update sets its pan to x/3, clamped to [-1, 1]. The body starts at x -6
		 * moving at 8 units/s: the pan stays at -1 until x reaches -3, ramps to 1 at x 3, and
		 * stays at 1 after that.
		 */
		public static void main(String[] args) throws Exception {
			try {
				SimphyFrame frame = RunningProgram.start();
				WorldSimulation sim = new WorldSimulation();
				sim.getWorld().setGravity(World.ZERO_GRAVITY);
				SimphyBody mover = new SimphyBody();
				mover.setName("mover");
				mover.addFixture(Geometry.createSquare(1));
				mover.setMassData(MassType.NORMAL);
				mover.translate(-6, 0);
				mover.setLinearVelocity(8, 0);
				sim.getWorld().addBody(mover);
				sim.label = "function world_onUpdate(t, dt) { var s = Resources.getAllSounds(); var x = World.getBody(\"mover\").getPosition().x;"
						+ " if (s.length > 0) s[0].setPan(Math.max(-1, Math.min(1, x / 3))); }";
				EventQueue.invokeAndWait(() -> {
					synchronized (WorldSimulation.LOCK) {
						frame.applySimulation(sim, true);
					}
				});
				AtomicReference<Audio> made = new AtomicReference<>();
				EventQueue.invokeAndWait(() -> made.set(SoundManager.createNewTone(1000, 0.5f, 0)));
				Audio tone = made.get();
				// Looping keeps the 0.5 s tone sounding for the whole crossing, about 1.5 s.
				tone.setLooping(true);
				EventQueue.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(frame, 0, "start")));
				tone.play();
				// Waits until the body passes x 6, beyond the point where the pan reaches 1.
				Program.waitFor(() -> mover.getPosition().x > 6, 10000);
				EventQueue.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(frame, 0, "stop")));
				tone.stop();
				// The parent expects exactly "followed 1.0": the last pan the script set.
				System.out.println("followed " + tone.getPan());
			} finally {
				System.exit(0);
			}
		}
	}

	/** Runs the child with OpenAL Soft writing to the wave file, and returns its output lines. */
	private static List<String> child(Path dir, Class<?> main, String channels, Path out, String... args) throws Exception {
		Path conf = dir.resolve("alsoft.conf");
		// The wave driver writes 16-bit samples at 22050 Hz, mono or stereo as asked, to out. The
		// same rate is used by AudioFiles.RATE and by the frequency measurement.
		Files.writeString(conf, "drivers=wave\nsample-type=int16\nchannels=" + channels + "\nfrequency=22050\n[wave]\nfile=" + out + "\n");
		// Uses the same java binary and class path as the test, so the child can load the test's
		// nested classes by name.
		List<String> command = new ArrayList<String>(List.of(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.environment().put("ALSOFT_CONF", conf.toString());
		// Removing ALSOFT_DRIVERS keeps an inherited driver override from replacing the config's
		// wave driver.
		builder.environment().remove("ALSOFT_DRIVERS");
		// Stderr is discarded so only the child's printed lines come back. Reading stdout to its
		// end before waitFor keeps the child from blocking on a full pipe.
		Process p = builder.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), text);
		return text.lines().toList();
	}

	/**
	 * Builds signed 16-bit little-endian samples, matching the int16 sample type in the config. In
	 * stereo they alternate left, right.
	 */
	private static short[] samples(Path wav) throws Exception {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(wav.toFile())) {
			byte[] bytes = in.readAllBytes();
			short[] samples = new short[bytes.length / 2];
			for (int i = 0; i < samples.length; i++)
				samples[i] = (short) ((bytes[2 * i + 1] << 8) | (bytes[2 * i] & 0xff));
			return samples;
		}
	}

	@Test
	void aSoundPlacedByTheScriptFollowsItsBodyFromLeftToRight(@TempDir Path dir) throws Exception {
		Path out = dir.resolve("out.wav");
		List<String> lines = child(dir, Follower.class, "stereo", out);
		assertTrue(lines.contains("followed 1.0"), lines.toString());
		short[] s = samples(out);
		// the loud stereo frames in order: which side carries more of the tone
		List<Boolean> leftLouder = new ArrayList<>();
		// A window is 2048 samples, that is 1024 stereo frames, with left at even and right at odd
		// indices. A window counts only if it is loud and the louder side carries more than twice
		// the other's energy. For example, left 9 and right 4 differ by 5, which is more than 4.5,
		// so it counts. Windows near the centre are left out.
		for (int from = 0; from + 2048 <= s.length; from += 2048) {
			double left = 0, right = 0;
			for (int i = from; i < from + 2048; i += 2) {
				left += s[i] * s[i];
				right += s[i + 1] * s[i + 1];
			}
			if (Math.sqrt((left + right) / 2048) > 1000 && Math.abs(left - right) > 0.5 * Math.max(left, right))
				leftLouder.add(left > right);
		}
		assertTrue(leftLouder.size() > 10, leftLouder.toString());
		assertTrue(leftLouder.get(0) && !leftLouder.get(leftLouder.size() - 1), "heard first on the left, last on the right: " + leftLouder);
		// All left-louder windows must come before all right-louder ones. For example, [T, T, F,
		// F] gives 2 - 1 = 1, while [T, F, T, F] gives 1 - 2 = -1.
		assertEquals(1, leftLouder.indexOf(false) - leftLouder.lastIndexOf(true), "and it moves across once: " + leftLouder);
	}

	/** The child: the OpenAL lesson program, its Play button clicked. */
	static class Lesson {
		public static void main(String[] args) throws Exception {
			// The lesson's main returns after showing its window, so this thread finds that frame
			// and clicks its button. It then sleeps 2.5 s so the 1.5 s tone is written to the file
			// before exit.
			SingleStaticSource.main(args);
			OpenDialogs.click(Program.showing(JFrame.class), "Play sound");
			Thread.sleep(2500);
			System.exit(0);
		}
	}

	@Test
	void theOpenAlLessonPlaysItsTone(@TempDir Path dir) throws Exception {
		Path out = dir.resolve("out.wav");
		// The printed lines are ignored; only the device output is checked.
		child(dir, Lesson.class, "mono", out);
		short[] s = samples(out);
		int loud = 0;
		for (int from = 0; from + 1024 <= s.length; from += 1024) {
			double squares = 0;
			for (int i = from; i < from + 1024; i++)
				squares += s[i] * s[i];
			// A window counts if its RMS is above 2000 and its measured frequency is within 30 Hz
			// of 440.
			loud += Math.sqrt(squares / 1024) > 2000 && Math.abs(AudioFiles.frequency(s, from, from + 1024) - 440) < 30 ? 1 : 0;
		}
		assertTrue(loud >= 20, "the 1.5 s tone of 440 Hz (32 windows) is heard: " + loud);
	}

	@Test
	void recordingWithoutAnInputDeviceFailsWithAnAudioError() {
		// Skipped when a capture line exists, because construction could then succeed.
		org.junit.jupiter.api.Assumptions.assumeTrue(AudioSystem.getTargetLineInfo(
				new javax.sound.sampled.Line.Info(javax.sound.sampled.TargetDataLine.class)).length == 0, "a capture device exists");
		assertThrows(AudioException.class, () -> new JavaSoundAudioRecorder(22050, true));
	}
}
