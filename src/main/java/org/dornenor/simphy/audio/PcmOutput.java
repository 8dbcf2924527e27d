package org.dornenor.simphy.audio;

/**
 * Receives PCM samples. The short and float overloads write the numSamples values starting at
 * offset.
 */
public interface PcmOutput {

    public boolean isReady();

    /**
     * Writes the given samples to the output.
     */
    public void write(short[] samples, int offset, int numSamples);

    /**
     * Writes the given samples to the output.
     */
    public void write(float[] samples, int offset, int numSamples);

     int getBufferSize();

    /**
     * Flushes any buffered audio data.
     */
    public void flush();

    /**
     * Sets the volume of the output to the given value.
     */
    public void setVolume(float volume);

    public void pause();

    /**
     * Cleans up all resources acquired by this output.
     */
    public void close();
}
