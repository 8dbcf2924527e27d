package org.dornenor.simphy.audio.analysis;

import java.nio.FloatBuffer;

/**
 * An FFT computed by native code.
 *
 */
public class NativeFFT implements SpectrumTransform {
    /**
     * Native FFT state. It is left unchanged by dispose, so nothing may call into this object
     * after it.
     */
    private long handle;

    /**
     * Creates an FFT with the given runSize and decimation factor. Clients need to {@link #dispose()} the FFT
     * once they are done with it.
     *
     * @param runSize    The number of samples in a run
     * @param decimation The decimation factor
     */
    public NativeFFT(int runSize, int decimation) {
        handle = createFFT(runSize, decimation);
    }

    private native long createFFT(int runSize, int decimation);

    private native void destroyFFT(long handle);

    private native void nativeSpectrum(long handle, FloatBuffer run, FloatBuffer spectrum, int offset);

    /**
     * offset is passed to the native code unchanged.
     */
    public void computeSpectrum(FloatBuffer run, FloatBuffer spectrum, int offset) {
        nativeSpectrum(handle, run, spectrum, offset);
    }

    /**
     * Releases the resources of this FFT.
     */
    @Override
    public void dispose() {
        destroyFFT(handle);
    }
}
