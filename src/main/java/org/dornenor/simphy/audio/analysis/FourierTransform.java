package org.dornenor.simphy.audio.analysis;

/**
 * Base of the transforms between a block of timeSize real samples and its spectrum of
 * timeSize/2+1 complex bins. Bin i stands for the frequency i·sampleRate/timeSize.
 */
public abstract class FourierTransform {
    protected final int timeSize;
    protected final float sampleRate;
    /** Real and imaginary parts of each bin, and its magnitude after updateSpectrum. */
    protected float[] real;
    protected float[] imag;
    protected float[] magnitude;

    public FourierTransform(int timeSize, float sampleRate) {
        this.timeSize = timeSize;
        this.sampleRate = sampleRate;
        allocateBuffers();
    }

    /** Creates real, imag and magnitude; called once from the constructor. */
    protected abstract void allocateBuffers();

    public abstract void initialize(int sampleRate, float bandWidth);

    public abstract void initializeInverse(int sampleRate, float bandWidth);

    /** Transforms timeSize samples into the bins; the samples are windowed in place. */
    public abstract void forward(float[] samples);

    /** Transforms the bins back into samples. */
    public abstract void inverse(float[] samples);

    /**
     * Multiplies the samples in place by a Hann window, which falls to 0 at the block edges so a
     * tone that does not fit the block a whole number of times leaks little into other bins.
     */
    protected void applyWindow(float[] samples) {
        int n = samples.length;
        for (int i = 0; i < n; i++) {
            samples[i] *= (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / n));
        }
    }

    /** Sets each magnitude to the length of its complex bin. */
    protected void updateSpectrum() {
        for (int i = 0; i < magnitude.length; i++) {
            magnitude[i] = (float) Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
        }
    }
}
