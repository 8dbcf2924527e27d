package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.gfx.canvas.scene2d.Action;

public class RunnableAction extends Action {
	private Runnable runnable;
	private boolean ran;

	/**
	 * Finishes on the first call. ran is set before run(), so a runnable that throws is not
	 * retried on later calls.
	 */
	public boolean act (float delta) {
		if (!ran) {
			ran = true;
			run();
		}
		return true;
	}

	/** Called to run the runnable. */
	public void run () {
		runnable.run();
	}

	/**
	 * Keeps the runnable. reset also clears it, and act then needs a new one set before it runs.
	 */
	public void restart () {
		ran = false;
	}

	public void reset () {
		super.reset();
		runnable = null;
	}

	/** Gets the runnable that will be run when the action executes. */
	public Runnable getRunnable () {
		return runnable;
	}

	/** Sets the runnable that wil be run when the action executes. */
	public void setRunnable (Runnable runnable) {
		this.runnable = runnable;
	}

	/**
	 * The copy shares the same Runnable.
	 */
	public RunnableAction Copy() {
		return actionManager.run(runnable);
	}
}
