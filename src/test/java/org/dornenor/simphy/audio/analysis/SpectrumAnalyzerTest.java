package org.dornenor.simphy.audio.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SpectrumAnalyzerTest {

	/** 16-bit little-endian stereo PCM: left a sine of hz, right the same sine times rightGain. */
	static byte[] stereoTone(int frames, float hz, int rate, float rightGain) {
		byte[] pcm = new byte[frames * 4];
		for (int i = 0; i < frames; i++) {
			double s = 10000 * Math.sin(2 * Math.PI * hz * i / rate);
			for (int c = 0; c < 2; c++) {
				short v = (short) Math.round(c == 0 ? s : s * rightGain);
				pcm[4 * i + 2 * c] = (byte) v;
				pcm[4 * i + 2 * c + 1] = (byte) (v >> 8);
			}
		}
		return pcm;
	}

	@Test
	void forwardPutsAWindowedSineIntoItsBin() {
		int n = 64;
		DiscreteFourierTransform dft = new DiscreteFourierTransform(n, 6400);
		float[] samples = new float[n];
		for (int i = 0; i < n; i++) {
			samples[i] = (float) Math.sin(2 * Math.PI * 8 * i / n);
		}
		dft.forward(samples);

		// Hann window: a sine of amplitude 1 gives n/4 in its bin, half that in each neighbour.
		assertEquals(n / 4f, dft.magnitude[8], 1e-3);
		assertEquals(n / 8f, dft.magnitude[7], 1e-3);
		assertEquals(0, dft.magnitude[3], 1e-3);
		assertEquals(0, dft.magnitude[20], 1e-3);
	}

	@Test
	void levelsFollowTheMixedChannelsOfFullBlocks() {
		SpectrumAnalyzer analyzer = new SpectrumAnalyzer();
		int rate = 44100;
		assertEquals(0, analyzer.getFrequencyLevel(1000));

		// Less than a block of 512 frames leaves the levels at 0.
		byte[] tone = stereoTone(1024, 1000, rate, 1);
		analyzer.analyze(tone, 500 * 4, 2, rate);
		assertEquals(0, analyzer.getFrequencyLevel(1000));

		analyzer.analyze(tone, tone.length, 2, rate);
		float peak = analyzer.getFrequencyLevel(1000);
		assertTrue(peak > 100000, "level " + peak);
		assertTrue(analyzer.getFrequencyLevel(5000) < peak / 1000);
		assertEquals(0, analyzer.getFrequencyLevel(30000));

		// Channels in opposite phase cancel in the mix; the first full block here still ends the
		// 500 frames left over above.
		analyzer.analyze(stereoTone(1024, 1000, rate, -1), 1024 * 4, 2, rate);
		assertTrue(analyzer.getFrequencyLevel(1000) < peak / 1000);
	}
}
