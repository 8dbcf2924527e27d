package org.dornenor.simphy.audio.impl;

import com.jogamp.openal.AL;

import java.io.File;
import java.nio.ByteBuffer;

import org.dornenor.simphy.audio.Audio;

/**
 * An audio played by one OpenAL source from one buffer that setData fills. Without a loader, or
 * with a disabled one, nothing reaches OpenAL: the setters only store their values and the sound
 * stays silent.
 */
public abstract class AbstractAudio extends Audio {

	protected final AudioLoader manager;

	protected int channels;
	protected int sampleRate;
	/** Length in seconds and file size in kB, shown by the sound dialog. */
	protected float duration;
	protected float sizeKb;
	/** Sampling frequency as the decoder's header reports it. */
	protected int frequency;

	protected boolean looping;
	private float volume = 1, pan, pitch = 1;

	/** OpenAL names, -1 and 0 while none is generated. */
	private int source = -1;
	private int buffer;

	/**
	 * The name starts as the file name without its extension.
	 */
	public AbstractAudio(AudioLoader manager, File file) {
		this.manager = manager;
		this.file = file;
		if (file != null) {
			String fileName = file.getName();
			int dot = fileName.lastIndexOf('.');
			name = dot > 0 ? fileName.substring(0, dot) : fileName;
		}
	}

	/** The OpenAL interface, or null while sound is off. */
	protected AL al() {
		return manager == null || manager.disabled ? null : manager.getAl();
	}

	/** Format constant for 16-bit samples with the given number of channels. */
	protected static int format(int channels) {
		return channels == 1 ? AL.AL_FORMAT_MONO16 : AL.AL_FORMAT_STEREO16;
	}

	/** Copies bytes into the direct buffer that OpenAL reads. */
	protected static ByteBuffer direct(byte[] data, int length) {
		ByteBuffer b = ByteBuffer.allocateDirect(length);
		b.put(data, 0, length).flip();
		return b;
	}

	/**
	 * Loads signed 16-bit little-endian PCM with interleaved channels into the buffer. The source
	 * must not be playing it.
	 */
	public void setData(byte[] pcm, int channels, int sampleRate) {
		this.channels = channels;
		this.sampleRate = sampleRate;
		AL al = al();
		if (al == null) {
			return;
		}
		if (buffer == 0) {
			int[] names = new int[1];
			al.alGenBuffers(1, names, 0);
			buffer = names[0];
		}
		al.alBufferData(buffer, format(channels), direct(pcm, pcm.length), pcm.length, sampleRate);
		if (source != -1) {
			al.alSourcei(source, AL.AL_BUFFER, buffer);
		}
	}

	/**
	 * The source, generated on first use with the stored volume, pan, pitch and looping; -1 while
	 * sound is off or no source can be had.
	 */
	protected int source() {
		AL al = al();
		if (al == null) {
			return -1;
		}
		if (source == -1) {
			int[] names = new int[1];
			al.alGetError();
			al.alGenSources(1, names, 0);
			if (al.alGetError() != AL.AL_NO_ERROR) {
				return -1;
			}
			source = names[0];
			if (buffer != 0) {
				al.alSourcei(source, AL.AL_BUFFER, buffer);
			}
			setVolume(volume);
			setPan(pan);
			setPitch(pitch);
			setLooping(looping);
		}
		return source;
	}

	/** The OpenAL state of the source; AL_INITIAL while it has none. */
	protected int state() {
		if (source == -1 || al() == null) {
			return AL.AL_INITIAL;
		}
		int[] state = new int[1];
		al().alGetSourcei(source, AL.AL_SOURCE_STATE, state, 0);
		return state[0];
	}

	@Override
	public long play() {
		return play(volume);
	}

	/** Resumes a paused sound, otherwise plays it from the start. Returns the source, or -1. */
	@Override
	public long play(float volume) {
		setVolume(volume);
		int s = source();
		if (s != -1) {
			al().alSourcePlay(s);
		}
		return s;
	}

	@Override
	public boolean isPlaying() {
		return state() == AL.AL_PLAYING;
	}

	@Override
	public void pause() {
		if (isPlaying()) {
			al().alSourcePause(source);
		}
	}

	@Override
	public void resume() {
		if (state() == AL.AL_PAUSED) {
			al().alSourcePlay(source);
		}
	}

	@Override
	public void stop() {
		if (source != -1 && al() != null) {
			al().alSourceStop(source);
		}
	}

	@Override
	public void setLooping(boolean isLooping) {
		looping = isLooping;
		if (source != -1 && al() != null) {
			al().alSourcei(source, AL.AL_LOOPING, isLooping ? AL.AL_TRUE : AL.AL_FALSE);
		}
	}

	@Override
	public boolean isLooping() {
		return looping;
	}

	@Override
	public void setVolume(float volume) {
		this.volume = volume;
		if (source != -1 && al() != null) {
			al().alSourcef(source, AL.AL_GAIN, volume);
		}
	}

	@Override
	public float getVolume() {
		return volume;
	}

	/**
	 * Places the source on a unit half circle in front of the listener, which faces -Z: -1 is
	 * left (-1, 0, 0), 0 ahead (0, 0, -1), 1 right. OpenAL positions only mono sounds.
	 */
	@Override
	public void setPan(float pan) {
		this.pan = pan;
		if (source != -1 && al() != null) {
			double angle = pan * Math.PI / 2;
			al().alSource3f(source, AL.AL_POSITION, (float) Math.sin(angle), 0, (float) -Math.cos(angle));
		}
	}

	@Override
	public float getPan() {
		return pan;
	}

	@Override
	public void setPitch(float pitch) {
		this.pitch = pitch;
		if (source != -1 && al() != null) {
			al().alSourcef(source, AL.AL_PITCH, pitch);
		}
	}

	@Override
	public float getPitch() {
		return pitch;
	}

	@Override
	public void setPosition(float position) {
		int s = source();
		if (s != -1) {
			al().alSourcef(s, AL.AL_SEC_OFFSET, position);
		}
	}

	/** Seconds played; 0 when stopped or never played. */
	@Override
	public float getPosition() {
		if (source == -1 || al() == null) {
			return 0;
		}
		float[] offset = new float[1];
		al().alGetSourcef(source, AL.AL_SEC_OFFSET, offset, 0);
		return offset[0];
	}

	@Override
	public float getDuration() {
		return duration;
	}

	/** Size in kB. */
	@Override
	public float getSize() {
		return sizeKb;
	}

	@Override
	public int getSampleRate() {
		return sampleRate;
	}

	/** Frees the source and the buffer; a later setData or play makes new ones. */
	@Override
	public void dispose() {
		AL al = al();
		if (al == null) {
			return;
		}
		if (source != -1) {
			al.alSourceStop(source);
			al.alDeleteSources(1, new int[] { source }, 0);
			source = -1;
		}
		if (buffer != 0) {
			al.alDeleteBuffers(1, new int[] { buffer }, 0);
			buffer = 0;
		}
	}
}
