package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.gfx.canvas.scene2d.Action;

public class TouchableAction extends Action {
	private boolean touchable;

	public boolean act (float delta) {
		if (actor != null)
			actor.setTouchable(touchable);
		return true;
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
		TouchableAction a = new TouchableAction();
		a.setTouchable(touchable);
		return a;
	}
}
