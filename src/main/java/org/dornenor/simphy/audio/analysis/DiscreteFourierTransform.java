package org.dornenor.simphy.audio.analysis;

public class DiscreteFourierTransform extends FourierTransform {
    private float[] sinTable;
    private float[] cosTable;

    public DiscreteFourierTransform(int timeSize, float sampleRate) {
        super(timeSize, sampleRate);
        // The inverse indexes bin N/2, which is only a whole bin when N is even.
        if (timeSize % 2 != 0) {
            throw new IllegalArgumentException("DFT: timeSize must be even.");
        }
        computeTables();
    }

    @Override
    protected void allocateBuffers() {
        // Real input needs only bins 0 to N/2. For example, N = 8 gives 5 bins.
        magnitude = new float[timeSize / 2 + 1];
        real = new float[timeSize / 2 + 1];
        imag = new float[timeSize / 2 + 1];
    }

    @Override
    public void initialize(int sampleRate, float bandWidth) {
    }

    @Override
    public void initializeInverse(int bandWidth, float bandWidth2) {
    }

    // Calculates and Fills up the sinTable and cosTable tables
    private void computeTables() {
        // Tables are indexed by the product t·i without wrapping, so they need (N/2+1)·N entries.
        // For example, N = 8 gives 40 entries, while the largest index is 7·4 = 28.
        int length = magnitude.length * timeSize;
        sinTable = new float[length];
        cosTable = new float[length];

        // We generate one pair of sine and cosine higher frequency than the
        // previous.
        for (int i = 0; i < length; i++) {
            sinTable[i] = (float) (Math.sin(i * 2.0f * (float) Math.PI / timeSize));
            cosTable[i] = (float) (Math.cos(i * 2.0f * (float) Math.PI / timeSize));
        }
    }

    @Override
    public void forward(float[] samples) {
        if (samples.length != timeSize) {
            throw new IllegalArgumentException(
                    "DFT.forward: The length of the passed sample buffer "
                            + "must be equal to DFT.timeSize().");
        }
        applyWindow(samples);
        int N = samples.length;

        // For every output element
        for (int i = 0; i <= N / 2; i++) {
            // Reset each bin, because the inner loop accumulates into it.
            real[i] = 0.0f;
            imag[i] = 0.0f;
            // sum the product of the original real and imaginary numbers
            // with sine/cosine waves
            for (int t = 0; t < N; t++) {
                real[i] += samples[t] * cosAt(t * i);
                // The negative sine gives the forward-transform sign.
                imag[i] += samples[t] * -sinAt(t * i);
            }
        }
        updateSpectrum();
    }

    @Override
    public void inverse(float[] samples) {
        // N comes from samples and is not checked against timeSize. It must equal timeSize, or
        // real, imag and the tables are indexed out of range.
        int N = samples.length;

        // Scales real and imag in place, so this call changes the stored spectrum.
        real[0] /= N;
        imag[0] = -imag[0] / (N / 2);

        real[N / 2] /= N;
        imag[N / 2] = -imag[0] / (N / 2);

        for (int i = 0; i < N / 2; i++) {
            real[i] /= N / 2;
            imag[i] = -imag[i] / (N / 2);
        }
        // For every output element
        for (int i = 0; i < N; i++) {
            samples[i] = 0.0f;
            // sum the product of the original real and imaginary numbers
            // with sine/cosine waves
            for (int t = 0; t < N / 2; t++) {
                samples[i] += real[t] * cosAt(i * t) + imag[t] * sinAt(i * t);
            }
        }
    }

    /**
     * No bounds wrapping; the position must stay below (N/2+1)·N.
     */
    private float sinAt(int position) {
        return sinTable[position];
    }

    private float cosAt(int position) {
        return cosTable[position];
    }
}
