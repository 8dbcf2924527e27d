package org.dornenor.simphy.audio.impl;

import com.jogamp.openal.AL;

import java.io.File;
import java.util.ArrayDeque;

import org.dornenor.simphy.audio.analysis.SpectrumAnalyzer;

/**
 * An audio decoded while it plays: a few OpenAL buffers are filled from read and queued on the
 * source, and AudioLoader.update refills the ones played. Every buffer filled is also fed to
 * spectrumAnalyzer.
 */
public abstract class SpectrumAudio extends AbstractAudio {

	/** Spectrum of the streamed audio, drawn by the sound dialog. */
	public static SpectrumAnalyzer spectrumAnalyzer = new SpectrumAnalyzer();

	private static final int BUFFER_COUNT = 3;

	/** Frames per OpenAL buffer. */
	protected int bufferSize = 4096;

	private byte[] pcm;
	private final int[] buffers = new int[BUFFER_COUNT];
	/** Start in seconds of each buffer queued on the source, oldest first. */
	private final ArrayDeque<Float> queuedStarts = new ArrayDeque<Float>();
	/** Seconds read since the start of the stream. */
	private float readSeconds;
	private boolean playing, ended;

	public SpectrumAudio(AudioLoader manager, File file) {
		super(manager, file);
	}

	/** Sets the format of the data read and sizes the read buffer to bufferSize frames. */
	protected void setFormat(int channels, int sampleRate) {
		this.channels = channels;
		this.sampleRate = sampleRate;
		int bytes = bufferSize * 2 * channels;
		if (pcm == null || pcm.length != bytes) {
			pcm = new byte[bytes];
		}
	}

	/**
	 * Fills buffer with signed 16-bit little-endian PCM; returns the bytes read, 0 or -1 at the end.
	 */
	public abstract int read(byte[] buffer);

	/** Closes the decoder; the next read starts again from the beginning. */
	public abstract void close();

	/** Called at the end of a looping stream, before reading it again from the beginning. */
	protected void releaseDecoder() {
		close();
	}

	/** Reads the next part into the buffer; false at the end of a stream that does not loop. */
	private boolean fill(AL al, int buffer) {
		if (ended) {
			return false;
		}
		byte[] data = pcm;
		int length = read(data);
		if (length <= 0 && looping) {
			releaseDecoder();
			readSeconds = 0;
			data = pcm;
			length = read(data);
		}
		if (length <= 0) {
			ended = true;
			return false;
		}
		queuedStarts.add(readSeconds);
		readSeconds += length / (2f * channels * sampleRate);
		spectrumAnalyzer.analyze(data, length, channels, sampleRate);
		al.alBufferData(buffer, format(channels), direct(data, length), length, sampleRate);
		return true;
	}

	/**
	 * Resumes a paused stream; otherwise starts it from where reading stands, which is the start
	 * unless setPosition moved it. A playing stream starts again from the beginning.
	 */
	@Override
	public synchronized long play(float volume) {
		setVolume(volume);
		int s = source();
		if (s == -1) {
			return -1;
		}
		AL al = al();
		if (state() != AL.AL_PAUSED) {
			if (!queuedStarts.isEmpty()) {
				stop();
			}
			if (buffers[0] == 0) {
				al.alGenBuffers(BUFFER_COUNT, buffers, 0);
			}
			for (int i = 0; i < BUFFER_COUNT && fill(al, buffers[i]); i++) {
				al.alSourceQueueBuffers(s, 1, buffers, i);
			}
			if (queuedStarts.isEmpty()) {
				stop();
				return s;
			}
		}
		al.alSourcePlay(s);
		playing = true;
		manager.addStream(this);
		return s;
	}

	/**
	 * Refills and requeues the buffers played. Stops at the end of the stream, and restarts the
	 * source if it ran dry before the refill.
	 */
	synchronized void update() {
		AL al = al();
		if (!playing || al == null) {
			return;
		}
		int s = source();
		int[] value = new int[1];
		al.alGetSourcei(s, AL.AL_BUFFERS_PROCESSED, value, 0);
		int[] buffer = new int[1];
		for (int i = value[0]; i > 0; i--) {
			al.alSourceUnqueueBuffers(s, 1, buffer, 0);
			queuedStarts.poll();
			if (fill(al, buffer[0])) {
				al.alSourceQueueBuffers(s, 1, buffer, 0);
			}
		}
		if (queuedStarts.isEmpty()) {
			stop();
		} else if (state() != AL.AL_PLAYING) {
			al.alSourcePlay(s);
		}
	}

	@Override
	public boolean isPlaying() {
		return playing;
	}

	@Override
	public synchronized void pause() {
		if (playing) {
			al().alSourcePause(source());
			playing = false;
		}
	}

	@Override
	public synchronized void resume() {
		if (state() == AL.AL_PAUSED) {
			al().alSourcePlay(source());
			playing = true;
		}
	}

	/** Stops, empties the queue and rewinds to the start. */
	@Override
	public synchronized void stop() {
		playing = false;
		ended = false;
		AL al = al();
		if (al != null && !queuedStarts.isEmpty()) {
			int s = source();
			al.alSourceStop(s);
			al.alSourcei(s, AL.AL_BUFFER, 0);
		}
		if (manager != null) {
			manager.removeStream(this);
		}
		queuedStarts.clear();
		readSeconds = 0;
		close();
	}

	/** Looping is done here, not by OpenAL, which would replay the queue. */
	@Override
	public void setLooping(boolean isLooping) {
		looping = isLooping;
	}

	/** Rewinds and skips the data before the position; a playing stream goes on from there. */
	@Override
	public synchronized void setPosition(float position) {
		if (al() == null) {
			return;
		}
		boolean wasPlaying = playing;
		stop();
		while (readSeconds < position) {
			int length = read(pcm);
			if (length <= 0) {
				break;
			}
			readSeconds += length / (2f * channels * sampleRate);
		}
		if (wasPlaying) {
			play();
		}
	}

	/** Start of the buffer playing plus the offset into it; 0 when stopped. */
	@Override
	public synchronized float getPosition() {
		if (queuedStarts.isEmpty()) {
			return 0;
		}
		return queuedStarts.peek() + super.getPosition();
	}

	@Override
	public synchronized void dispose() {
		if (al() != null) {
			stop();
			super.dispose();
			if (buffers[0] != 0) {
				al().alDeleteBuffers(BUFFER_COUNT, buffers, 0);
				buffers[0] = 0;
			}
		}
		close();
	}
}
