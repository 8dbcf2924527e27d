package org.dornenor.simphy.audio.impl;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.dornenor.simphy.utilities.IoUtil;

/**
 * Decodes the first logical Ogg Vorbis stream of an input into signed 16-bit little-endian PCM
 * with interleaved channels. The three Vorbis headers are read by the constructor.
 */
public class VorbisStreamDecoder implements Closeable {

	private static final int CHUNK = 4096;

	private final InputStream input;
	private final SyncState sync = new SyncState();
	private final StreamState stream = new StreamState();
	private final Page page = new Page();
	private final Packet packet = new Packet();
	private final Info info = new Info();
	private final Comment comment = new Comment();
	private final DspState dsp = new DspState();
	private final Block block = new Block(dsp);
	private final float[][][] pcm = new float[1][][];
	private int[] pcmIndex;

	/** Decoded bytes not yet handed out: out[outPos..outEnd). */
	private byte[] out;
	private int outPos, outEnd;
	private boolean endOfInput, endOfStream;

	public VorbisStreamDecoder(InputStream input) {
		this(input, null);
	}

	/**
	 * @param reuse a decoder done with, whose output buffer is taken over, or null
	 */
	public VorbisStreamDecoder(InputStream input, VorbisStreamDecoder reuse) {
		this.input = input;
		out = reuse != null ? reuse.out : new byte[CHUNK * 4];
		sync.init();
		info.init();
		comment.init();
		try {
			if (!nextPage())
				throw new AudioException("Input is not an Ogg stream.");
			stream.init(page.serialno());
			stream.pagein(page);
			for (int headers = 0; headers < 3;) {
				int result = stream.packetout(packet);
				if (result == 1) {
					if (info.synthesis_headerin(comment, packet) < 0)
						throw new AudioException("Ogg stream holds no Vorbis audio.");
					headers++;
				} else if (result < 0 || !nextPage()) {
					throw new AudioException("Corrupt Vorbis header.");
				} else {
					stream.pagein(page);
				}
			}
		} catch (IOException | AudioException ex) {
			IoUtil.closeQuietly(input);
			throw ex instanceof AudioException ? (AudioException) ex : new AudioException("Error reading Vorbis stream.", ex);
		}
		dsp.synthesis_init(info);
		block.init(dsp);
		pcmIndex = new int[info.channels];
	}

	public int getChannels() {
		return info.channels;
	}

	public int getSampleRate() {
		return info.rate;
	}

	/** True once the last decoded byte has been read. */
	public boolean isEndOfStream() {
		return endOfStream && outPos == outEnd;
	}

	/**
	 * Fills the buffer as far as the stream goes; returns the bytes read, or -1 at the end.
	 */
	public int read(byte[] buffer) {
		int total = 0;
		while (total < buffer.length) {
			if (outPos == outEnd && !decode())
				break;
			int n = Math.min(buffer.length - total, outEnd - outPos);
			System.arraycopy(out, outPos, buffer, total, n);
			outPos += n;
			total += n;
		}
		return total == 0 ? -1 : total;
	}

	/** Decodes the next packet that gives samples into out; false at the end of the stream. */
	private boolean decode() {
		try {
			while (!endOfStream) {
				int result = stream.packetout(packet);
				if (result == 1) {
					if (block.synthesis(packet) == 0)
						dsp.synthesis_blockin(block);
					int samples;
					outPos = outEnd = 0;
					while ((samples = dsp.synthesis_pcmout(pcm, pcmIndex)) > 0) {
						convert(samples);
						dsp.synthesis_read(samples);
					}
					if (outEnd > 0)
						return true;
				} else if (result == 0) {
					// A page with the end flag, or the end of the input, ends the stream.
					if (stream.eof() != 0 || !nextPage())
						endOfStream = true;
					else
						stream.pagein(page);
				}
				// A negative result is a gap in the data; decoding goes on after it.
			}
		} catch (IOException ex) {
			throw new AudioException("Error reading Vorbis stream.", ex);
		}
		return false;
	}

	/** Appends the samples as clipped 16-bit values to out, growing it when needed. */
	private void convert(int samples) {
		int channels = info.channels;
		int needed = outEnd + samples * channels * 2;
		if (out.length < needed) {
			byte[] grown = new byte[needed];
			System.arraycopy(out, 0, grown, 0, outEnd);
			out = grown;
		}
		for (int i = 0; i < samples; i++) {
			for (int c = 0; c < channels; c++) {
				int value = (int) (pcm[0][c][pcmIndex[c] + i] * 32767);
				value = Math.max(-32768, Math.min(32767, value));
				out[outEnd++] = (byte) value;
				out[outEnd++] = (byte) (value >> 8);
			}
		}
	}

	/** Reads the input until the next whole page; false at the end of the input. */
	private boolean nextPage() throws IOException {
		while (true) {
			int result = sync.pageout(page);
			// Pages of other logical streams pass too: their pagein fails and they are left out.
			if (result == 1)
				return true;
			if (result == 0 && endOfInput)
				return false;
			if (result == 0) {
				int index = sync.buffer(CHUNK);
				int bytes = input.read(sync.data, index, CHUNK);
				if (bytes <= 0)
					endOfInput = true;
				else
					sync.wrote(bytes);
			}
			// A negative result means bytes were skipped to find the next page.
		}
	}

	@Override
	public void close() throws IOException {
		stream.clear();
		block.clear();
		dsp.clear();
		info.clear();
		sync.clear();
		input.close();
	}
}
