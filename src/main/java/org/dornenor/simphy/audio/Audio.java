package org.dornenor.simphy.audio;

import java.io.File;

/**
 * The base class for sounds and music, which provides functions that are common across both {@link Sound} and {@link Music}
 */
public abstract class Audio {
    /**
     * Kept until setName replaces it.
     */
    protected String name = "audio";
    /**
     * Has no setter here, so only subclasses or this package assign it.
     */
    protected File file;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getFile() {
        return file;
    }

    /**
     * Plays the sound file once at normal volume.
     *
     * @return The ID of the sound instance, which can be used with other methods such as {@link Sound#setPan(long, float)}
     */
    public abstract long play();

    /**
     * Plays the sound file once at the specified volume.
     *
     * @param volume float from 0.0f to 1.0f (normal volume)
     * @return The ID of the sound instance, which can be used with other methods such as {@link Sound#setPan(long, float)}
     */

    public abstract long play(float volume);

    /**
     * Is this sound or music currently playing.
     *
     * @return True if the sound or music is currently playing
     */
    public abstract boolean isPlaying();

    /**
     * Pause musics or a sound.
     */
    public abstract void pause();

    /**
     * Resume a sound that was paused with {@link #pause()}.
     */
    public abstract void resume();

    /**
     * Stop the sound.
     */
    public abstract void stop();

    /**
     * Set whether the music stream should repeat playing.
     *
     * @param isLooping whether to loop the sound
     */
    public abstract void setLooping(boolean isLooping);

    /**
     * Gets whether the music stream is playing on loop; or not.
     *
     * @return whether the music stream is playing on loop; or not.
     */
    public abstract boolean isLooping();

    /**
     * Sets the current volume of the sound or music object.
     *
     * @param volume The volume, a float from 0 (silent) and 1 (maximum).
     */
    public abstract void setVolume(float volume);

    /**
     * Gets the current volume of the music/sound object as a float.
     *
     * @return The volume, a float from 0.0f (silent) to 1.0f (max).
     */
    public abstract float getVolume();

    /**
     * Sets the stereo positioning.
     *
     * @param pan A float between -1 (left channel) and 1 (right channel), a value of 0 will center the sound in the stereo spectrum.
     */
    public abstract void setPan(float pan);

    /**
     * @return the pan value.
     */
    public abstract float getPan();

    /**
     * @param pitch the pitch as a factor
     */
    public abstract void setPitch(float pitch);

    /**
     * Returns the pitch factor last applied by setPitch(float), where 1 is normal.
     */
    public abstract float getPitch();

    /**
     * Sets the playback position in seconds.
     *
     * @param position The position to place the audio stream to, in seconds.
     */
    public abstract void setPosition(float position);

    /**
     * @return The current position in seconds, of the audio stream.
     */
    public abstract float getPosition();

    /**
     * @return the duration of the stream in seconds
     */
    public abstract float getDuration();

    /**
     * @return the size of the audio data.
     */
    public abstract float getSize();

    /**
     * @return the sample rate of this sound.
     */
    public abstract int getSampleRate();

    /**
     * Disposes the sound/music resources
     */
    public abstract void dispose();
}
