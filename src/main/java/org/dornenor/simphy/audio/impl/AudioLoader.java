package org.dornenor.simphy.audio.impl;

import com.jogamp.openal.AL;
import com.jogamp.openal.ALException;
import com.jogamp.openal.ALFactory;
import com.jogamp.openal.util.ALut;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dornenor.simphy.audio.Audio;
import org.dornenor.simphy.audio.impl.Mp3Audio.Mp3BufferAudio;
import org.dornenor.simphy.audio.impl.Mp3Audio.Mp3StreamAudio;
import org.dornenor.simphy.audio.impl.OggAudio.OggBufferAudio;
import org.dornenor.simphy.audio.impl.OggAudio.OggStreamAudio;
import org.dornenor.simphy.audio.impl.WavAudio.WavBufferAudio;
import org.dornenor.simphy.audio.impl.WavAudio.WavStreamAudio;

/**
 * Loads audio files by extension (mp3, ogg, else anything Java Sound reads, such as wav) and keeps
 * the streams that play fed. It opens the default OpenAL device when no context is current; when
 * none opens it comes up disabled, and its audios stay silent.
 */
public class AudioLoader {

	public boolean disabled;

	private AL al;

	private final List<SpectrumAudio> streams = new CopyOnWriteArrayList<SpectrumAudio>();

	public AudioLoader() {
		try {
			if (ALFactory.getALC().alcGetCurrentContext() == null) {
				ALut.alutInit();
			}
			al = ALFactory.getAL();
		} catch (ALException | LinkageError e) {
			disabled = true;
		}
	}

	public AL getAl() {
		return al;
	}

	/** Refills the buffers of the streams that play; to be called often, e.g. once a frame. */
	public void update() {
		for (SpectrumAudio stream : streams) {
			stream.update();
		}
	}

	void addStream(SpectrumAudio stream) {
		if (!streams.contains(stream)) {
			streams.add(stream);
		}
	}

	void removeStream(SpectrumAudio stream) {
		streams.remove(stream);
	}

	/** Closes the OpenAL context; the audios should be disposed before. */
	public void shutdown() {
		streams.clear();
		if (!disabled) {
			disabled = true;
			try {
				ALut.alutExit();
			} catch (ALException ignored) {
			}
		}
	}

	/** Decodes the whole file into memory. */
	public Audio loadBuffered(File file) {
		switch (extension(file)) {
		case "mp3":
			return new Mp3BufferAudio(this, file);
		case "ogg":
			return new OggBufferAudio(this, file);
		default:
			return new WavBufferAudio(this, file);
		}
	}

	/** Decodes the file while it plays. */
	public Audio loadStream(File file) {
		switch (extension(file)) {
		case "mp3":
			return new Mp3StreamAudio(this, file);
		case "ogg":
			return new OggStreamAudio(this, file);
		default:
			return new WavStreamAudio(this, file);
		}
	}

	private static String extension(File file) {
		String name = file.getName();
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
	}
}
