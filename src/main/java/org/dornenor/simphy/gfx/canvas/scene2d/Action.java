package org.dornenor.simphy.gfx.canvas.scene2d;

/**
 * Something that changes an {@link Actionable} over time. act is called once per frame and returns
 * true when the action is done. Copy gives an equal action that is not attached to any actor, so
 * one action can be handed to several actors.
 */
public abstract class Action {
	protected Actionable actor;
	protected Actions actionManager = Actions.getInstance();

	/**
	 * Updates the action by delta seconds and returns true once it has finished.
	 */
	public abstract boolean act(float delta);

	/**
	 * Sets the state of the action so it can be run again.
	 */
	public void restart() {
	}

	/**
	 * Detaches the actor and restarts the action.
	 */
	public void reset() {
		actor = null;
		restart();
	}

	public Actionable getActor() {
		return actor;
	}

	/**
	 * Null detaches the action from its actor.
	 */
	public void setActor(Actionable actor) {
		this.actor = actor;
	}

	public abstract Action Copy();

	public String toString() {
		String name = getClass().getSimpleName();
		if (name.endsWith("Action"))
			name = name.substring(0, name.length() - 6);
		return name;
	}
}
