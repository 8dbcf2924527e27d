package org.dornenor.simphy.audio.analysis;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * An FFT computed natively with the Kiss FFT library.
 *
 */
public class KissFFT implements SpectrumTransform {
    /**
     * Native state used by every call. It is not cleared by dispose, so no method may be used
     * after dispose.
     */
    private final long handle;

    /**
     * Creates an FFT with the given runSize. Clients need to {@link #dispose()} the FFT once they are done
     * with it.
     *
     * @param runSize    The number of samples in a run.
     */
    public KissFFT(int runSize) {
        handle = create(runSize);
    }


    private native long create(int runSize);

    private native void destroy(long handle);

    private native void spectrum(long handle, ShortBuffer samples, FloatBuffer spectrum);

    /**
     * Fills spectrum from samples using the run size given at construction.
     */
    public void computeSpectrum(ShortBuffer samples, FloatBuffer spectrum) {
        spectrum(handle, samples, spectrum);
    }

    /**
     * Releases the resources of this FFT.
     */
    @Override
    public void dispose() {
        destroy(handle);
    }

    /**
     * Reads the native real part into buffer, and likewise for the imaginary part below.
     */
    public void copyRealPart(ShortBuffer buffer) {
        getRealPart(handle, buffer);
    }

    public void copyImagPart(ShortBuffer buffer) {
        getImagPart(handle, buffer);
    }

    private native void getRealPart(long handle, ShortBuffer buffer);

    private native void getImagPart(long handle, ShortBuffer buffer);
}
