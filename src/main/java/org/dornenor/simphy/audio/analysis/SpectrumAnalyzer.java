package org.dornenor.simphy.audio.analysis;

/**
 * Spectrum of the PCM audio fed to it: the channels are mixed to mono and every block of
 * TIME_SIZE frames replaces the levels. Levels are DFT magnitudes of samples on the 16-bit scale.
 */
public class SpectrumAnalyzer {
    private static final int TIME_SIZE = 512;

    private FourierTransform transform;
    private final float[] block = new float[TIME_SIZE];
    private int filled;
    private float[] levels = new float[TIME_SIZE / 2 + 1];

    /**
     * Feeds length bytes of signed 16-bit little-endian PCM with interleaved channels. A new sample
     * rate starts a new block.
     */
    public synchronized void analyze(byte[] pcm, int length, int channels, int sampleRate) {
        if (transform == null || transform.sampleRate != sampleRate) {
            transform = new DiscreteFourierTransform(TIME_SIZE, sampleRate);
            filled = 0;
        }
        int frameBytes = 2 * channels;
        for (int frame = 0; frame + frameBytes <= length; frame += frameBytes) {
            float sum = 0;
            for (int c = 0; c < channels; c++) {
                int i = frame + 2 * c;
                sum += (short) ((pcm[i + 1] << 8) | (pcm[i] & 0xff));
            }
            block[filled++] = sum / channels;
            if (filled == TIME_SIZE) {
                transform.forward(block);
                levels = transform.magnitude.clone();
                filled = 0;
            }
        }
    }

    /**
     * Level of the bin nearest to hz in the last full block; 0 before any block and above half
     * the sample rate.
     */
    public synchronized float getFrequencyLevel(int hz) {
        if (transform == null) {
            return 0;
        }
        int bin = Math.round(hz * TIME_SIZE / transform.sampleRate);
        return bin >= 0 && bin < levels.length ? levels[bin] : 0;
    }
}
