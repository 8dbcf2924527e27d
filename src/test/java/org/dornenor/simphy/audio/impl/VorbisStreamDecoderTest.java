/*
 * Decodes an oggenc-encoded stereo 440 Hz tone of 0.5 s from AudioFiles, reading 1000-byte chunks
 * until read returns -1. It checks the length, the pitch and the left/right level ratio of the
 * 16-bit interleaved PCM. A second test feeds the start of a RIFF header and expects the decoder's
 * exact rejection message.
 */
package org.dornenor.simphy.audio.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VorbisStreamDecoderTest {

	@Test
	void decodesAnEncodedStereoToneToPcm(@TempDir Path dir) throws Exception {
		// Skipped when oggenc is not installed.
		assumeTrue(AudioFiles.hasTool("oggenc"), "oggenc (Debian vorbis-tools) is not installed");
		VorbisStreamDecoder decoder = new VorbisStreamDecoder(
				new FileInputStream(AudioFiles.ogg(dir, AudioFiles.wav(dir, "a.wav", 440, 0.5f))));
		assertEquals(2, decoder.getChannels());
		assertEquals(AudioFiles.RATE, decoder.getSampleRate());

		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		byte[] buffer = new byte[1000];
		int n;
		while ((n = decoder.read(buffer)) != -1)
			pcm.write(buffer, 0, n);
		assertTrue(decoder.isEndOfStream());
		decoder.close();

		byte[] bytes = pcm.toByteArray();
		// Four bytes per frame: two 16-bit channels. At 22050 Hz, 0.5 s is 11025 frames, and up to
		// 255 more are allowed for padding.
		int frames = bytes.length / 4;
		// The last block may carry up to one short block of padding, which is not cut off.
		assertTrue(frames >= AudioFiles.RATE / 2 && frames < AudioFiles.RATE / 2 + 256, "frames " + frames);
		short[] left = new short[frames];
		double leftSquares = 0, rightSquares = 0;
		for (int i = 0; i < frames; i++) {
			left[i] = (short) ((bytes[4 * i + 1] << 8) | (bytes[4 * i] & 0xff));
			short right = (short) ((bytes[4 * i + 3] << 8) | (bytes[4 * i + 2] & 0xff));
			leftSquares += left[i] * left[i];
			rightSquares += right * right;
		}
		// Skips 1000 frames at each end, where encoder ramps and padding could disturb the
		// crossings. The measured pitch must be within 5 Hz.
		assertEquals(440, AudioFiles.frequency(left, 1000, frames - 1000), 5);
		// Right was written at half the level: a quarter of the power.
		assertEquals(0.25, rightSquares / leftSquares, 0.02);
	}

	@Test
	void inputThatIsNoOggStreamIsRejected() {
		AudioException e = assertThrows(AudioException.class,
				() -> new VorbisStreamDecoder(new ByteArrayInputStream(new byte[] { 'R', 'I', 'F', 'F', 0, 0, 0, 0 })));
		assertEquals("Input is not an Ogg stream.", e.getMessage());
	}
}
