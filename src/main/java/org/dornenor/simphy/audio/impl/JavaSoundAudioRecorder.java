/*
 * Captures microphone audio through Java Sound and hands it out as 16-bit samples. The constructor
 * opens and starts a capture line for signed little-endian PCM in mono or stereo. Each read call
 * then blocks until the requested samples are filled, and dispose closes the line.
 */
package org.dornenor.simphy.audio.impl;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import org.dornenor.simphy.audio.AudioRecorder;

public class JavaSoundAudioRecorder implements AudioRecorder {
	private TargetDataLine line;
	private byte[] buffer = new byte[4096];

	public JavaSoundAudioRecorder(int samplingRate, boolean isMono) {
		try {
			AudioFormat format = new AudioFormat(
	                AudioFormat.Encoding.PCM_SIGNED,
	                samplingRate,
	                16,
	                isMono ? 1 : 2,
	                isMono ? 2 : 4,
	                samplingRate,
	                false);
			line = AudioSystem.getTargetDataLine(format);
			line.open(format, buffer.length);
			line.start();
		} catch (Exception e) {
			throw new AudioException("Error creating JavaSoundAudioRecorder.", e);
		}
	}

	@Override
	public void read(short[] samples, int offset, int numSamples) {
		// The byte buffer grows to hold two bytes per requested sample and keeps its larger size
		// for later calls; numSamples counts shorts, so stereo data arrives interleaved.
		if (buffer.length < numSamples * 2) buffer = new byte[numSamples * 2];
		int readBytes = 0;
		int desiredBytes = numSamples * 2;
		while(readBytes != desiredBytes) {
			readBytes += line.read(buffer, readBytes, desiredBytes - readBytes);
		}

		int bufferIdx = 0;
		int sampleIdx = 0;
		while(bufferIdx < (numSamples * 2)) {
			// The low byte is masked so it stays unsigned, and the high byte keeps its sign: bytes
			// 0x34, 0x12 give 0x1234 = 4660, and bytes 0x00, 0xFF give -256.
			samples[offset + sampleIdx] = (short) ((buffer[bufferIdx + 1] << 8) | (buffer[bufferIdx] & 0xff));
			bufferIdx += 2;
			sampleIdx += 1;
		}
	}

	@Override
	public void dispose() {
		line.close();
	}
}
