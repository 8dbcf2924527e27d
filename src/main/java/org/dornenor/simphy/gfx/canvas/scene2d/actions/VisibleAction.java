package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.gfx.canvas.scene2d.Action;

/** Sets an actor's visibility. */
public class VisibleAction extends Action {
	private boolean visible;

	/**
	 * Applies at once and finishes on the first call, even when no actor is attached.
	 */
	public boolean act (float delta) {
            if(this.actor != null)
                this.actor.setVisible(visible);
            return true;
	}

	/** Gets whether the actor will be visible. */
	public boolean isVisible () {
		return visible;
	}

	/** Sets whether the actor will be visible. */
	public void setVisible (boolean visible) {
		this.visible = visible;
	}

	/**
	 * The copy keeps the visibility value.
	 */
	public VisibleAction Copy() {
		return actionManager.visible(visible);
	}
}
