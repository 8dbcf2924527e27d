package org.dornenor.simphy.controls;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.dornenor.simphy.utilities.MathUtils;

/**
 * A label that displays an accumulated elapsed time in seconds.
 * <p>
 * Time is only accumulated while the label is not paused; the text is
 * updated on the event dispatch thread.
 */
public class ElapsedTimeLabel extends JLabel {
	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = -3862760227675450170L;
	/**
	 * The accumulated elapsed time in seconds.
	 */
	private double pendingSeconds = 0.0d;
	/**
	 * A simple flag to ensure {@link #scheduleTextUpdate()} schedules updates
	 * only when there isn't already an update in the queue.
	 */
	private boolean updateScheduled = false;
	/**
	 * The flag to indicate whether the timer is paused from a
	 * previous invocation of {@link #setPaused(boolean)}.
	 */
	private boolean paused = true;

	/**
	 * Adds the given number of seconds to the elapsed time.
	 * <p>Elapsed seconds are only added when not paused.</p>
	 * @param elapsedSeconds the seconds to add
	 */
	public void addElapsed(final double elapsedSeconds) {
		// The label starts out paused, so nothing accumulates until reset() or setPaused(false) is
		// called.
		if (paused)	return;

		this.pendingSeconds += elapsedSeconds;

		// Many calls before the event thread runs share one scheduled update, which then shows the
		// latest total.
		if (!updateScheduled) {
			updateScheduled = true;
			scheduleTextUpdate();
		}
	}

	/**
	 * Schedule a simple text replacement update and dispatch it directly to the
	 * event queue.
	 */
	private void scheduleTextUpdate() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Reads the total when the update runs, not when it was scheduled.
				setText(MathUtils.roundOffTo2DecPlaces(pendingSeconds) + " sec");
				updateScheduled = false;
			}
		});
	}

	/**
	 * Whether to pause or run the updates.
	 *
	 * @param pause
	 */
	public void setPaused(boolean pause) {
		this.paused = pause;
	}

	/**
	 * Resets the elapsed time to zero and resumes updates.
	 */
	public void reset() {
		this.pendingSeconds = 0d;
		// Reset also resumes, so the next addElapsed counts again.
		this.paused = false;
	}

	/**
	 * Returns whether updates are paused.
	 *
	 * @return true iff the display is dormant.
	 */
	public boolean isPaused() {
		return paused;
	}

	public void setElapsed(double seconds) {
		// The text does not change here; it updates on the next addElapsed call.
		this.pendingSeconds = seconds;
	}

	public double getElapsed() {
		return this.pendingSeconds;
	}
}
