/*
 * Loads audio files through Java Sound as signed 16-bit little-endian PCM, converting other PCM
 * formats when the file is opened. WavBufferAudio reads the whole file in its constructor.
 * WavStreamAudio keeps one open stream that read pulls from, and reopens the file after close.
 * Both constructors stop after the superclass call when the manager is disabled.
 */
package org.dornenor.simphy.audio.impl;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.dornenor.simphy.utilities.IoUtil;

/**
 * Provide methods to load the files Java Sound reads (wav, aiff, au)
 */
public class WavAudio {

	/** Opens the file as signed 16-bit little-endian PCM, converting other PCM encodings. */
	private static AudioInputStream openStream(File file) {
		try {
			AudioInputStream input = AudioSystem.getAudioInputStream(file);
			try {
				AudioFormat format = input.getFormat();
				AudioFormat pcm16 = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
				// If the format already matches the 16-bit target, the opened stream is returned
				// as it is; otherwise a converting stream wraps it.
				return format.matches(pcm16) ? input : AudioSystem.getAudioInputStream(pcm16, input);
			} catch (RuntimeException ex) {
				// Closing here keeps a failed conversion from leaving the file open; the outer
				// catch then wraps the rethrown exception.
				IoUtil.closeQuietly(input);
				throw ex;
			}
		} catch (Exception ex) {
			throw new AudioException("Error reading audio file: " + file, ex);
		}
	}

	/**
	 * Reads a whole file into one buffer
	 */
	public static class WavBufferAudio extends AbstractAudio {

		public WavBufferAudio(AudioLoader manager, File file) {
			super(manager, file);
			if (manager.disabled)
				return;
			try (AudioInputStream input = openStream(file)) {
				byte[] data = input.readAllBytes();
				channels = input.getFormat().getChannels();
				sampleRate = (int) input.getFormat().getSampleRate();
				frequency = sampleRate;
				// Each frame holds two bytes per channel, so 176400 bytes of stereo at 44100 Hz
				// give 176400 / (2 * 2 * 44100) = 1 second.
				duration = data.length / (2f * channels * sampleRate);
				sizeKb = file.length() / 1024f;
				setData(data, channels, sampleRate);
			} catch (IOException ex) {
				throw new AudioException("Error reading audio file: " + file, ex);
			}
		}
	}

	/**
	 * Reads a file part by part while it plays
	 */
	public static class WavStreamAudio extends SpectrumAudio {

		private AudioInputStream input;

		public WavStreamAudio(AudioLoader manager, File file) {
			super(manager, file);
			if (manager.disabled)
				return;
			input = openStream(file);
			AudioFormat format = input.getFormat();
			duration = input.getFrameLength() / format.getFrameRate();
			sizeKb = file.length() / 1024f;
			frequency = (int) format.getSampleRate();
			setFormat(format.getChannels(), frequency);
		}

		@Override
		public int read(byte[] buffer) {
			try {
				// After close or a read error the file is opened again, so reading starts over
				// from its beginning.
				if (input == null)
					input = openStream(file);
				// readNBytes fills the buffer unless the stream ends first, and returns 0 once the
				// end is reached.
				return input.readNBytes(buffer, 0, buffer.length);
			} catch (IOException ex) {
				close();
				return -1;
			}
		}

		@Override
		public void close() {
			IoUtil.closeQuietly(input);
			input = null;
		}
	}
}
