package org.dornenor.simphy.gfx.canvas.scene2d.actions;

/**
 * Decorator for a {@link Action action} that runs the action a number of times, optionally forever.
 */
public class RepeatAction extends DelegateAction {
	public static final int FOREVER = -1;
	private int count;
	private int iteration;
	private boolean finished;

	/**
	 * Counts only completed runs. With count 0 this returns true at once; with FOREVER or any
	 * negative count iteration never grows, so only finish() ends it.
	 */
	@Override
	protected boolean delegate (float delta) {
		if (iteration == count) return true;
		if (action.act(delta)) {
			if (finished) return true;
			if (count > 0) iteration++;
			// With count 3, the third completion sets iteration to 3 and ends here instead of
			// restarting.
			if (iteration == count) return true;
			if (action != null) action.restart();
		}
		return false;
	}

	/**
	 * Cause the action to finish next time it completes, regardless of the iteration count.
	 */
	public void finish () {
		finished = true;
	}

	/**
	 * Clears the run count and any finish request so the repeat starts over.
	 */
	public void restart () {
		super.restart();
		iteration = 0;
		finished = false;
	}

	public void setCount (int count) {
		this.count = count;
	}

	public int getCount () {
		return count;
	}

	/**
	 * The copy starts fresh: iteration and the finish() request are not carried over.
	 */
	public RepeatAction Copy() {
		return actionManager.repeat(count, action.Copy());
	}
}
