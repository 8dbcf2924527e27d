/*
 * Decodes Ogg Vorbis files into PCM with JOrbis for the audio classes. OggBufferAudio decodes the
 * whole file in its constructor and passes the bytes to setData. OggStreamAudio keeps a
 * VorbisStreamDecoder open and decodes as read is called. Duration comes from a separate
 * VorbisFile pass over the same file, and the sample rate and channels come from the decoder.
 */
package org.dornenor.simphy.audio.impl;

import com.jcraft.jorbis.JOrbisException;
import com.jcraft.jorbis.VorbisFile;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.logging.LoggingSetup;
import org.dornenor.simphy.utilities.IoUtil;

public class OggAudio {
	public static class OggBufferAudio extends AbstractAudio {

		public OggBufferAudio(AudioLoader manager, File file) {
			super(manager, file);

			if (manager.disabled)
				return;
			VorbisStreamDecoder decoder = null;
			try {
				// A failure to read the duration is only logged; decoding continues, and duration
				// keeps its previous value.
				try {
					VorbisFile vorbis;
					vorbis = new VorbisFile(file.getPath());
					duration = vorbis.time_total(-1);
				} catch (JOrbisException e) {
					if (SimphyFrame.debugMode) {
						e.printStackTrace();
					}
					LoggingSetup.logError(e);
				}
				decoder = new VorbisStreamDecoder(openStream(file));
				ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
				byte[] buffer = new byte[2048];
				// Chunks of up to 2048 bytes are appended until the decoder reports the end of its
				// stream or returns -1.
				while (!decoder.isEndOfStream()) {
					int n = decoder.read(buffer);
					if (n == -1)
						break;
					output.write(buffer, 0, n);
				}
				sampleRate  = decoder.getSampleRate();
				channels = decoder.getChannels();
				sizeKb = file.length() / 1024f;
				setData(output.toByteArray(), decoder.getChannels(), decoder.getSampleRate());
			} finally {
				// The decoder is closed here even when decoding throws, before the exception
				// leaves the constructor.
				IoUtil.closeQuietly((Closeable) decoder);
			}
		}

		private static InputStream openStream(File file) {
			try {
				return new FileInputStream(file);
			} catch (Exception ex) {
				throw new AudioException("Error reading file: " + file + ex);
			}
		}
	}

	public static class OggStreamAudio extends SpectrumAudio {

		private VorbisStreamDecoder decoder, spareDecoder;

		public OggStreamAudio(AudioLoader manager, File file) {
			super(manager, file);
			if (manager.disabled)
				return;
			VorbisFile vorbis;
			// As in the buffered class, a missing duration is printed but does not stop loading.
			try {
				vorbis = new VorbisFile(file.getAbsolutePath());
				duration = vorbis.time_total(-1);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			decoder = new VorbisStreamDecoder(openStream(file));
			sampleRate = decoder.getSampleRate();
			channels = decoder.getChannels();
			sizeKb = file.length() / 1024f;
			setFormat(decoder.getChannels(), decoder.getSampleRate());
		}

		@Override
		public int read(byte[] buffer) {
			// After releaseDecoder or close, the decoder is null, so the next read opens the file
			// again from the start and resets the format. Any kept spare decoder is passed to the
			// new one and then dropped.
			if (decoder == null) {
				decoder = new VorbisStreamDecoder(openStream(file), spareDecoder);
				setFormat(decoder.getChannels(), decoder.getSampleRate());
				spareDecoder = null;
			}
			return decoder.read(buffer);
		}

		@Override
		public void close() {
			IoUtil.closeQuietly((Closeable) decoder);
			// Dropping the spare here means that a read after close builds its decoder without
			// reuse.
			spareDecoder = null;
			decoder = null;
		}

		// Closes the current decoder and keeps it for reuse by the next read
		@Override
		protected void releaseDecoder() {
			IoUtil.closeQuietly((Closeable) decoder);
			spareDecoder = decoder;
			decoder = null;
		}

		private static InputStream openStream(File file) {
			try {
				return new FileInputStream(file);
			} catch (Exception ex) {
				throw new AudioException("Error reading file: " + file + ex);
			}
		}
	}
}
