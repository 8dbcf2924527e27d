package org.dornenor.simphy.audio.analysis;

/**
 * An interface for a spectrum transform that converts between the time domain and the frequency domain.
 *
 */
public interface SpectrumTransform {

    /** Releases all resources associated with this spectrum transform. */
    public void dispose();
}
