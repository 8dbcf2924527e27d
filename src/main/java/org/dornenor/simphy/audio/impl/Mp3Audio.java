/*
 * Decodes MP3 files into PCM with the JLayer decoder for the audio classes. Mp3BufferAudio decodes
 * every frame in its constructor and stores the whole result with setData. Mp3StreamAudio reads
 * only the first frame up front to learn the format, then decodes frames on demand in read. Both
 * take the channel count, duration, size and frequency from the first frame header. When the
 * loader is disabled, both constructors stop after the superclass call and open no file.
 */
package org.dornenor.simphy.audio.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.MP3Decoder;
import javazoom.jl.decoder.OutputBuffer;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.logging.LoggingSetup;

/**
 * Provide methods to load mp3 files
 * 
 */
public class Mp3Audio {
	/**
	 * Decodes a whole mp3 file into one buffer
	 */
	public static class Mp3BufferAudio extends AbstractAudio {

		private static InputStream openStream(File file) throws AudioException {
			try {
				return new FileInputStream(file);
			} catch (Exception ex) {
				throw new AudioException("Error reading mp3-file: " + file + ex);
			}
		}

		public Mp3BufferAudio(AudioLoader manager, File file) throws AudioException {
			super(manager, file);

			if (manager.disabled)
				return;
			ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
			Bitstream bitstream = new Bitstream(openStream(file));
			MP3Decoder decoder = new MP3Decoder();

			OutputBuffer outputBuffer = null;
			try {
				Header header;
				while ((header = bitstream.readFrame()) != null) {
					// The first frame configures the decoder: its header gives the channel count
					// and sample rate that size the output buffer, and every later frame is
					// decoded into that buffer.
					if (outputBuffer == null) {
						channels = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
						
						// Duration is estimated from the file length minus the bytes before the
						// header position; for a 5,000,000-byte file with the header at 1,000,
						// total_ms is given 4,999,000.
						int pos = bitstream.header_pos();
						int len = (int) file.length();
						if (pos > 0 && len != -1 && pos < len)
							len -= pos;
						duration = header.total_ms(len) / 1000f;
						sizeKb = file.length() / 1024f;
						frequency = header.frequency();
						sampleRate = header.getSampleRate();
						
						outputBuffer = new OutputBuffer(channels, false);
						decoder.setOutputBuffer(outputBuffer);
					}
					// A frame that fails to decode is skipped silently, but closeFrame still runs,
					// so the stream moves on to the next frame.
					try {
						decoder.decodeFrame(header, bitstream);
					} catch (Exception ignored) {
					}
					bitstream.closeFrame();
					// The value returned by reset is used as the count of bytes this frame
					// produced.
					output.write(outputBuffer.getBuffer(), 0, outputBuffer.reset());
				}
				bitstream.close();
				setData(output.toByteArray(), channels, sampleRate);
			} catch (Throwable ex) {
				try {
					bitstream.close();
				} catch (BitstreamException ignored) {
				}
				throw new AudioException("Error reading mp3-audio data.", ex);
			}
		}
	}

	/**
	 * Decodes an mp3 file frame by frame while it plays
	 */
	static public class Mp3StreamAudio extends SpectrumAudio {

		private Bitstream bitstream;
		private OutputBuffer outputBuffer;
		private MP3Decoder decoder;

		private static InputStream openStream(File file) throws AudioException {
			try {
				return new FileInputStream(file);
			} catch (Exception ex) {
				throw new AudioException("Error reading mp3-file: " + file + ex);
			}
		}

		public Mp3StreamAudio(AudioLoader manager, File file) throws AudioException {
			super(manager, file);

			if (manager.disabled)
				return;
			// The bitstream opened here stays open for read to continue from; only the first
			// header is read before the constructor returns.
			bitstream = new Bitstream(openStream(file));
			decoder = new MP3Decoder();
			bufferSize = 4096;
			try {
				Header header = bitstream.readFrame();
				// An empty file yields no header, so the stream is closed before the exception is
				// thrown.
				if (header == null) {
					close();
					throw new AudioException("Empty MP3");
				}

				channels = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
				int pos = bitstream.header_pos();
				int len = (int) file.length();
				if (pos > 0 && len != -1 && pos < len)
					len -= pos;
				duration = header.total_ms(len) / 1000f;
				sizeKb = file.length() / 1024f;
				frequency = header.frequency();

				outputBuffer = new OutputBuffer(channels, false);
				decoder.setOutputBuffer(outputBuffer);
				setFormat(channels, header.getSampleRate());

			} catch (BitstreamException e) {
				e.printStackTrace();
				close();
				throw new AudioException("Error reading mp3-audio data.", e);
			}
		}

		@Override
		public int read(byte[] buffer) {
			try {
				// A null bitstream means close has run, so the file is reopened from the start and
				// the format is set again from its first header.
				boolean setup = bitstream == null;
				if (setup) {
					bitstream = new Bitstream(openStream(file));
					decoder = new MP3Decoder();
				}
				int total = 0;
				// Another frame is decoded only while at least 4608 bytes of the target remain
				// free; with a 16,384-byte buffer, frames are added until total passes 11,776. A
				// return of 0 means no frame fitted or the stream had ended.
				while (total <= buffer.length - 4608) {
					Header header = bitstream.readFrame();
					if (header == null)
						break;
					if (setup) {
						channels = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
						outputBuffer = new OutputBuffer(channels, false);
						decoder.setOutputBuffer(outputBuffer);
						setFormat(channels, header.getSampleRate());
						setup = false;
					}
					try {
						decoder.decodeFrame(header, bitstream);
					} catch (Exception ignored) {
					}
					bitstream.closeFrame();
					int n = outputBuffer.reset();
					System.arraycopy(outputBuffer.getBuffer(), 0, buffer, total, n);
					total += n;
				}
				return total;
			} catch (Exception ex) {
				close();
				if (SimphyFrame.debugMode) {
					ex.printStackTrace();
				}
				LoggingSetup.logError(ex);
				return -1;
			}
		}

		@Override
		public void close() {
			// A second close does nothing, and clearing the field makes the next read reopen the
			// file.
			if (bitstream == null)
				return;
			try {
				bitstream.close();
			} catch (BitstreamException ignored) {
			}
			bitstream = null;
		}
	}
}
