/*
 * Generates a tone as 16-bit mono PCM at 22,500 samples per second and passes it to setData. Each
 * setter stores the frequencies, duration and phase, then calls regenerate. regenerate stops and
 * disposes the current data before it builds new samples.
 */
package org.dornenor.simphy.audio.impl;

public class ToneAudio extends AbstractAudio {

	float freq1, phase, freq2;

	public ToneAudio(AudioLoader manager, float freq1, float duration, float phase) {
		super(manager, null);
		name = "midi:" + freq1 + "Hz";
		sampleRate = 22500;
		channels = 1;

		setTone(freq1, duration, phase);
	}

	public void setTone(float freq1, float duration, float phase) {
		this.duration = duration;
		this.phase = phase;
		this.freq1 = freq1;
		// process it
		regenerate();
	}

	public void setToneWithDuration(float freq1, float freq2, float length, float phase) {
		this.duration = length;
		this.phase = phase;
		this.freq1 = freq1;
		this.freq2 = freq2;
		regenerate();
	}

	public void regenerate() {
		if (isPlaying())
			stop();
		dispose();

		// A 0.5 s tone gives ceil(0.5 × 22500) = 11,250 samples and 22,500 bytes.
		int length = (int) Math.ceil(duration * sampleRate);
		double[] samples = new double[length];
		byte[] data = new byte[2 * length];
		sizeKb = ((2 * length) / 1024.0f);
		for (int i = 0; i < length; i++) {
			// Two sines are summed and halved, so the result stays within [-1, 1], and the phase
			// shifts only the first sine. While freq2 is still 0 the divisor is infinite and the
			// second term is sin(0) = 0, so setTone yields one sine at half amplitude.
			samples[i] = Math.sin(2 * Math.PI * i / (sampleRate / freq1) + phase) + Math.sin(2 * Math.PI * i / (sampleRate / freq2));
			samples[i] *= 0.5;
		}

		// convert to shorts
		int ptr = 0;
		for (double sample : samples) {
			short value = (short) (sample * 32767);
			// WRITE_SHORT_INTEL
			data[ptr++] = (byte) (value & 0xff);
			data[ptr++] = (byte) ((value & 0xff00) >>> 8);
		}

		setData(data, channels, sampleRate);
	}
}
