package org.dornenor.simphy.utilities;

import java.text.DecimalFormat;

import org.dornenor.simphy.resources.Messages;

/**
 * Simple class to count the number of frames per second (FPS).
 */
public class FrameRateCounter {
	protected static final long NANOS_PER_SECOND = 1000 * 1000 * 1000;
	protected long intervalNanos = 0;
	protected long frameCount = 0;
	protected double fps = 0;
	protected DecimalFormat fpsFormat = new DecimalFormat(
			Messages.lookup("fps.format"));

	public FrameRateCounter() {
	}

	/**
	 * Record the rendering of a frame.
	 * 
	 * @param deltaNanos
	 *            the time that passed during the last frame rendering in
	 *            nanoseconds
	 * @return true if the FPS was recomputed
	 */
	public boolean recordFrame(long deltaNanos) {
		frameCount++;
		intervalNanos += deltaNanos;

		// Recomputed only once at least one second has built up; counters then start over from
		// zero.
		if (intervalNanos >= NANOS_PER_SECOND) {
			synchronized (this) {
				// Whole frames per second from long arithmetic, truncated before widening to
				// double; e.g. 59 frames over 1,020,000,000 ns gives 57.
				this.fps = (frameCount * NANOS_PER_SECOND) / intervalNanos;
			}
			frameCount = 0;
			intervalNanos = 0;
			return true;
		}
		return false;
	}

	public synchronized double getFps() {
		return fps;
	}

	public synchronized String getFormattedFps() {
		return fpsFormat.format(fps);
	}
}
