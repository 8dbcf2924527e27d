package org.dornenor.simphy.audio.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Test data: tones written as wave files, and encoded to ogg and mp3 by the Debian tools oggenc
 * (vorbis-tools) and lame when they are installed.
 */
final class AudioFiles {

	static final int RATE = 22050;

	/** A 16-bit stereo wave file of a sine of hz in both channels, right at half the level. */
	static File wav(Path dir, String name, float hz, float seconds) throws IOException {
		int frames = (int) (seconds * RATE);
		byte[] pcm = new byte[frames * 4];
		for (int i = 0; i < frames; i++) {
			double s = 12000 * Math.sin(2 * Math.PI * hz * i / RATE);
			for (int c = 0; c < 2; c++) {
				short v = (short) (c == 0 ? s : s / 2);
				pcm[4 * i + 2 * c] = (byte) v;
				pcm[4 * i + 2 * c + 1] = (byte) (v >> 8);
			}
		}
		AudioFormat format = new AudioFormat(RATE, 16, 2, true, false);
		File file = dir.resolve(name).toFile();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, frames), AudioFileFormat.Type.WAVE, file);
		return file;
	}

	static boolean hasTool(String tool) {
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			if (new File(dir, tool).canExecute())
				return true;
		}
		return false;
	}

	/** Runs the command and returns the file it writes. */
	static File encode(File out, String... command) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (p.waitFor() != 0 || !out.isFile())
			throw new IOException("encoding failed: " + String.join(" ", command));
		return out;
	}

	static File ogg(Path dir, File wav) throws IOException, InterruptedException {
		File out = dir.resolve(wav.getName().replace(".wav", ".ogg")).toFile();
		return encode(out, "oggenc", "-Q", "-o", out.getPath(), wav.getPath());
	}

	static File mp3(Path dir, File wav) throws IOException, InterruptedException {
		File out = dir.resolve(wav.getName().replace(".wav", ".mp3")).toFile();
		return encode(out, "lame", "--quiet", wav.getPath(), out.getPath());
	}

	/** Zero crossings per second of a sine, over samples[from, to), give its frequency. */
	static float frequency(short[] samples, int from, int to) {
		int crossings = 0;
		for (int i = from + 1; i < to; i++) {
			if ((samples[i - 1] < 0) != (samples[i] < 0))
				crossings++;
		}
		return crossings / 2f * RATE / (to - from);
	}

	private AudioFiles() {
	}
}
