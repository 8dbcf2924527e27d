package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.gfx.canvas.scene2d.Action;

public class TouchableAction extends Action {
	private boolean touchable;

	public boolean act (float delta) {
		throw new Error("Unresolved compilation problem: \n\tThe method setTouchable(boolean) is undefined for the type Actionable\n");
	}

	/** Gets whether the actor will be touchable. */
	public boolean isTouchable () {
		return touchable;
	}

	/** Sets whether the actor will be touchable. */
	public void setTouchable (boolean touchable) {
		this.touchable = touchable;
	}

	public Action Copy() {
		return null;
	}
}
