/*
 * Runs a list of child actions side by side on one actor and finishes when all of them have
 * finished. act steps every child each frame, and the result is latched so that later calls return
 * true without running the children. setActor and addAction keep each child on the same actor as
 * the group. restart clears the latch and restarts every child.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import java.util.ArrayList;

import org.dornenor.simphy.gfx.canvas.scene2d.Action;
import org.dornenor.simphy.gfx.canvas.scene2d.Actionable;

public class ParallelAction extends Action {
	ArrayList<Action> actions = new ArrayList<Action>(4);
	private boolean completed;

	public ParallelAction() {
	}

	public ParallelAction(Action action1) {
		addAction(action1);
	}

	public ParallelAction(Action action1, Action action2) {
		addAction(action1);
		addAction(action2);
	}

	public ParallelAction(Action action1, Action action2, Action action3) {
		addAction(action1);
		addAction(action2);
		addAction(action3);
	}

	public ParallelAction(Action action1, Action action2, Action action3, Action action4) {
		addAction(action1);
		addAction(action2);
		addAction(action3);
		addAction(action4);
	}

	public ParallelAction(Action action1, Action action2, Action action3, Action action4, Action action5) {
		addAction(action1);
		addAction(action2);
		addAction(action3);
		addAction(action4);
		addAction(action5);
	}

	public boolean act(float delta) {
		if (completed)
			return true;
		// Starts as done; any child that has not finished resets it.
		completed = true;
		ArrayList<Action> actions = this.actions;
		// The size is read once, so actions added during this loop wait for the next frame.
		for (int i = 0, n = actions.size(); i < n && actor != null; i++) {
			Action currentAction = actions.get(i);
			// A child with no actor is skipped and counts as finished.
			if (currentAction.getActor() != null && !currentAction.act(delta))
				completed = false;
			// A child may have detached this group from its actor; stepping then stops and the
			// group reports finished.
			if (actor == null)
				return true;
		}
		return completed;
	}

	public void restart() {
		completed = false;
		ArrayList<Action> actions = this.actions;
		for (int i = 0, n = actions.size(); i < n; i++)
			actions.get(i).restart();
	}

	public void reset() {
		super.reset();
	}

	public void addAction(Action action) {
		actions.add(action);
		// A child added after attachment gets the current actor at once.
		if (actor != null)
			action.setActor(actor);
	}

	public void removeAction(Action action) {
		// The removed action keeps whatever actor it was given.
		actions.remove(action);
	}

	public void setActor(Actionable actor) {
		ArrayList<Action> actions = this.actions;
		// Children get the actor before the group's own field is set.
		for (int i = 0, n = actions.size(); i < n; i++)
			actions.get(i).setActor(actor);
		super.setActor(actor);
	}

	public ArrayList<Action> getActions() {
		return actions;
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder(64);
		buffer.append(super.toString());
		buffer.append('(');
		ArrayList<Action> actions = this.actions;
		for (int i = 0, n = actions.size(); i < n; i++) {
			if (i > 0)
				buffer.append(", ");
			buffer.append(actions.get(i));
		}
		buffer.append(')');
		return buffer.toString();
	}

	public boolean isCompleted() {
		return completed;
	}

	public ParallelAction Copy() {
		Action[] copies = new Action[actions.size()];
		for (int i = 0, n = actions.size(); i < n; i++)
			copies[i] = actions.get(i).Copy();
		return actionManager.parallel(copies);
	}
}
