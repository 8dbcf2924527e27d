package org.dornenor.simphy.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The manual playback run starts and runs through to its end. It reads its files at fixed paths
 * ("K:/..."), which here are relative to the working directory, so it runs in a child JVM started
 * in a folder that holds them.
 */
class TestSoundMainTest {

	@Test
	void runsThroughWithItsFiles(@TempDir Path dir) throws Exception {
		File k = dir.resolve("K:").toFile();
		assertTrue(k.mkdir());
		byte[] pcm = new byte[22050 * 2];
		for (int i = 0; i < pcm.length / 2; i++)
			pcm[2 * i + 1] = (byte) (40 * Math.sin(i * 0.1));
		AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
		for (String name : new String[] { "bell.wav", "rain.wav" })
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2), AudioFileFormat.Type.WAVE, new File(k, name));
		try { // the music file, made by lame when installed; the run also ends without it
			new ProcessBuilder("lame", "--quiet", new File(k, "bell.wav").getPath(), new File(k, "128.mp3").getPath()).start().waitFor();
		} catch (java.io.IOException noLame) {
		}

		String java = ProcessHandle.current().info().command().orElse("java");
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), TestSound.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the run ends");
		assertEquals(0, p.exitValue());
	}
}
