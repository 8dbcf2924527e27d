/*
 * Hands a stored action to a body the first time it runs and finishes in the same frame. restart
 * clears the invoked flag so the handoff can happen again.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gfx.canvas.scene2d.Action;

public class InvokeAction extends Action {
	private boolean invoked;
	private SimphyBody body;
	private Action action;

	public InvokeAction(Action action, SimphyBody body) {
		this.action = action;
		this.body = body;
	}

	@Override
	public boolean act(float delta) {
		if (!invoked) {
			invoked = true;
			if (action == null || body == null)
				return true;
			body.setAction(action);
		}
		return true;
	}

	@Override
	public void restart() {
		invoked = false;
	}

	@Override
	public InvokeAction Copy() {
		// The same action and body references go to the factory; the action is not copied.
		return actionManager.invokeAction(action, body);
	}
}
