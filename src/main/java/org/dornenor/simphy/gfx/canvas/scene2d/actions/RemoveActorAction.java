/*
 * Removes its actor once and finishes in the same call. SimphyBody actors are marked removed
 * through SimphyFrame; others call remove. The actor's actions are cleared afterwards in both
 * cases.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gfx.canvas.scene2d.Action;
import org.dornenor.simphy.gfx.canvas.scene2d.Actionable;

public class RemoveActorAction extends Action {
	private boolean removed;
	private boolean fixedActor = false;

	public RemoveActorAction() {
		fixedActor = false;
	}

	/**
	 * An actor given here is fixed, and later setActor calls leave it unchanged.
	 */
	public RemoveActorAction(Actionable actor) {
		this.actor = actor;
		fixedActor = true;
	}

	public boolean act(float delta) {
		if (!removed && actor != null) {
			removed = true;
			if (actor instanceof SimphyBody) {
				SimphyFrame.instance.markBodyRemoved((SimphyBody) actor);
			} else
				actor.remove();
			actor.removeAction();
		}
		// Finishes even when no actor is attached, without removing anything.
		return true;
	}

	public void setActor(Actionable actor) {
		if (fixedActor)
			return;
		super.setActor(actor);
	}

	public void restart() {
		removed = false;
	}
	
	@Override
	public RemoveActorAction Copy() {
		// The copy comes from the no-argument factory, so a fixed actor is not passed on.
		return actionManager.removeActor();
	}
}
