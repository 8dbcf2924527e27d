package org.dornenor.simphy.audio;

/**
 * <p>
 * Represents a short sound effect. For music, see {@link Music}. A sound can be played multiple times at once; each
 * playback is an instance identified by the id returned from {@link #play()}, {@link #play(float)} or the loop methods.
 * </p>
 */
public abstract class Sound extends Audio {
    /**
     * Plays the sound repeatedly. Use {@link #stop()} or {@link #stop(long)} to stop the sound. A soundId is returned that can
     * be used to modify a playing sound instance.
     *
     * @return the id of the sound instance.
     */
    public abstract long loop();

    /**
     * Plays the sound repeatedly. Use {@link #stop()} or {@link #stop(long)} to stop the sound. A soundId is returned that can
     * be used to modify a playing sound instance.
     *
     * @param volume
     * @return the id of the sound instance.
     */
    public abstract long loop(float volume);

    /**
     * Plays the sound repeatedly. Use {@link #stop()} or {@link #stop(long)} to stop the sound. A soundId is returned that can
     * be used to modify a playing sound instance.
     *
     * @param volume
     * @param pan    A value between -1 (left) and 1 (right). 0 is center position.
     * @param pitch  1 is normal pitch.
     * @return the id of the sound instance.
     */
    public abstract long loop(float volume, float pan, float pitch);

    /**
     * Stops the sound instance with the given id.
     *
     * @param soundId The id as returned from play() or loop()
     */
    public abstract void stop(long soundId);

    /**
     * Pauses the sound instance with the given id.
     *
     * @param soundId The id as returned from {@link #play()} or {@link #loop()}
     */
    public abstract void pause(long soundId);

    /**
     * Resumes playback of a paused sound instance.
     *
     * @param soundId The id as returned from play() or loop()
     */
    public abstract void resume(long soundId);

    /** Sets whether a sound instance plays repeatedly. */
    public abstract void setLooping(long soundId, boolean looping);

    /**
     * Sets the relative playback speed of a sound instance, where 1 is the normal speed, smaller values result in lower speed,
     * higher values in a higher speed.
     */
    public abstract void setPitch(long soundId, float pitch);

    /**
     * Sets the volume of a sound instance. Can be called while sound is playing.
     *
     * @param volume The volume, 0 being silent and 1 being the max volume
     */
    public abstract void setVolume(long soundId, float volume);

    /**
     * Sets the panning of a sound instance, where 0 is dead center, -1 is full left and +1 is full right. Can be called while the
     * sound is playing.
     */
    public abstract void setPan(long soundId, float pan);

    /**
     * Sets the priority of a sound instance.
     **/
    public abstract void setPriority(long soundId, int priority);
}
