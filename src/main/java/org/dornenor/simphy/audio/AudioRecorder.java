package org.dornenor.simphy.audio;

/**
 * An AudioRecorder allows reading chunks of PCM data from the input device, e.g. a microphone.
 */
public interface AudioRecorder {

    /**
     * Reads in samples of the recorded PCM audio.
     *
     * @param samples The buffer.
     * @param offset  The offset to start writing at.
     * @param numSamples  The number of samples to read.
     */
    public void read(short[] samples, int offset, int numSamples);

    /**
     * Frees all resources associated with the recorder.
     */
    public void dispose();
}
