package org.dornenor.simphy.audio;

/**
 * Represents a streamed music file.
 */
public abstract class Music extends Audio{
    /**
     * Set the {@link OnCompletionListener}.
     *
     */
    public abstract void setOnCompletionListener(OnCompletionListener listener);

    /**
     * Callback interface for {@link Music#setOnCompletionListener} to be notified when playback is complete.
     * Set via {@link Music#setOnCompletionListener(OnCompletionListener)}.
     */
    public interface OnCompletionListener {
        /**
         * Gets called when playback completes.
         *
         * @param music the music
         */
        void onCompletion (Music music);
    }
}
