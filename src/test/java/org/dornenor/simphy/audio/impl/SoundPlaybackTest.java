package org.dornenor.simphy.audio.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.dornenor.simphy.audio.Audio;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays through SoundManager in a child JVM whose OpenAL Soft (bundled with JOAL) writes its
 * output to a wave file, set by the environment variable ALSOFT_CONF, which a running JVM cannot
 * change for itself.
 */
class SoundPlaybackTest {

	/** The child: plays a 1000 Hz tone, then each file streamed and buffered, printing what it saw. */
	static class Player {
		public static void main(String[] args) throws Exception {
			SoundManager.initialize();
			System.out.println("initialised " + SoundManager.isInitialised());
			Audio tone = SoundManager.createNewTone(1000, 0.4f, 0);
			System.out.println("tone " + (tone.play() != -1));
			waitForEnd(tone);
			for (String path : args) {
				File file = new File(path);
				Audio streamed = SoundManager.createNewSound(file);
				Audio buffered = streamed == null ? null : SoundManager.audioLoader.loadBuffered(file);
				SoundManager.addSound(streamed);
				SoundManager.addSound(buffered);
				System.out.println(file.getName() + " " + describe(streamed) + " " + describe(buffered));
				for (Audio audio : new Audio[] { streamed, buffered }) {
					if (audio != null) {
						audio.play();
						waitForEnd(audio);
					}
				}
			}
			SoundManager.dispose();
		}

		static String describe(Audio audio) {
			return audio == null ? "null"
					: String.format("%s:%.2f:%d", audio.getClass().getSimpleName(), audio.getDuration(), audio.getSampleRate());
		}

		static void waitForEnd(Audio audio) throws InterruptedException {
			long end = System.currentTimeMillis() + 3000;
			while (audio.isPlaying() && System.currentTimeMillis() < end) {
				Thread.sleep(10);
				SoundManager.update();
			}
			System.out.println("ended " + !audio.isPlaying() + " at " + audio.getPosition());
		}
	}

	/** Runs Player with the given OpenAL config and returns its output lines. */
	static List<String> play(Path dir, String config, List<File> files) throws IOException, InterruptedException {
		Path conf = dir.resolve("alsoft.conf");
		Files.writeString(conf, config);
		List<String> command = new ArrayList<String>(List.of(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), Player.class.getName()));
		for (File f : files)
			command.add(f.getPath());
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.environment().put("ALSOFT_CONF", conf.toString());
		builder.environment().remove("ALSOFT_DRIVERS");
		Process p = builder.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		return out.lines().toList();
	}

	@Test
	void playsToneWavOggAndMp3IntoTheDevice(@TempDir Path dir) throws Exception {
		assumeTrue(AudioFiles.hasTool("oggenc") && AudioFiles.hasTool("lame"), "oggenc (vorbis-tools) or lame is not installed");
		List<File> files = List.of(AudioFiles.wav(dir, "w500.wav", 500, 1.2f),
				AudioFiles.ogg(dir, AudioFiles.wav(dir, "o2000.wav", 2000, 1.2f)),
				AudioFiles.mp3(dir, AudioFiles.wav(dir, "m3000.wav", 3000, 1.2f)));
		Path out = dir.resolve("out.wav");
		List<String> lines = play(dir, "drivers=wave\nsample-type=int16\nchannels=mono\nfrequency=22050\n[wave]\nfile="
				+ out + "\n", files);

		assertEquals("initialised true", lines.get(0));
		assertEquals("tone true", lines.get(1));
		assertEquals(7, lines.stream().filter(l -> l.startsWith("ended true at 0.0")).count(), lines.toString());
		assertTrue(lines.contains("w500.wav WavStreamAudio:1.20:22050 WavBufferAudio:1.20:22050"), lines.toString());
		assertTrue(lines.contains("o2000.ogg OggStreamAudio:1.20:22050 OggBufferAudio:1.20:22050"), lines.toString());
		// The duration of an mp3 is estimated from its size and the first frame's bit rate.
		assertTrue(lines.stream().anyMatch(l -> l.matches("m3000.mp3 Mp3StreamAudio:1.[1-3]\\d:22050 Mp3BufferAudio:1.[1-3]\\d:22050")), lines.toString());

		// The device's output, cut into 1024-sample windows: how many windows carry each tone.
		short[] samples;
		try (AudioInputStream in = AudioSystem.getAudioInputStream(out.toFile())) {
			byte[] bytes = in.readAllBytes();
			samples = new short[bytes.length / 2];
			for (int i = 0; i < samples.length; i++)
				samples[i] = (short) ((bytes[2 * i + 1] << 8) | (bytes[2 * i] & 0xff));
		}
		Map<Integer, Integer> windows = new HashMap<Integer, Integer>();
		for (int from = 0; from + 1024 <= samples.length; from += 1024) {
			double squares = 0;
			for (int i = from; i < from + 1024; i++)
				squares += samples[i] * samples[i];
			if (Math.sqrt(squares / 1024) > 2000)
				windows.merge(Math.round(AudioFiles.frequency(samples, from, from + 1024) / 250) * 250, 1, Integer::sum);
		}
		// The tone's 0.4 s is 8.6 windows. Each file plays twice for 1.2 s (26 windows), twice
		// what the 3 stream buffers of 4096 frames hold, so the streams must be refilled to reach 45.
		assertTrue(windows.getOrDefault(1000, 0) >= 6, windows.toString());
		for (int hz : new int[] { 500, 2000, 3000 })
			assertTrue(windows.getOrDefault(hz, 0) >= 45, hz + " Hz in " + windows);
	}

	@Test
	void soundIsOffWhenNoDeviceOpens(@TempDir Path dir) throws Exception {
		// The wave driver without a file name fails to open.
		List<String> lines = play(dir, "drivers=wave\n", List.of(AudioFiles.wav(dir, "w.wav", 500, 0.1f)));
		assertEquals(List.of("initialised false", "tone false", "ended true at 0.0", "w.wav null null"), lines);
	}
}
