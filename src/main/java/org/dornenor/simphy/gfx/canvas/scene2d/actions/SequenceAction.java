/*
 * Runs its child actions one after another, reusing ParallelAction's list but stepping an index so
 * only the current child acts on each call.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import java.util.ArrayList;

import org.dornenor.simphy.gfx.canvas.scene2d.Action;

public class SequenceAction extends ParallelAction {
	private int index;

	public SequenceAction () {
	}

	public SequenceAction (Action action1) {
		addAction(action1);
	}

	public SequenceAction (Action action1, Action action2) {
		addAction(action1);
		addAction(action2);
	}

	public SequenceAction (Action action1, Action action2, Action action3) {
		addAction(action1);
		addAction(action2);
		addAction(action3);
	}

	public SequenceAction (Action action1, Action action2, Action action3, Action action4) {
		addAction(action1);
		addAction(action2);
		addAction(action3);
		addAction(action4);
	}

	public SequenceAction (Action action1, Action action2, Action action3, Action action4, Action action5) {
		addAction(action1);
		addAction(action2);
		addAction(action3);
		addAction(action4);
		addAction(action5);
	}

	public boolean act (float delta) {
		// An empty sequence, or one already past its last child, finishes at once.
		if (index >= actions.size()) return true;
		Action current = actions.get(index);
		if (current.act(delta)) {
			// If no actor is attached when a child finishes, the sequence reports done without
			// advancing the index.
			if (actor == null) return true; // No actor is attached any more.
			// The next child first acts on the following call; with three children, the third one
			// finishing sets index to 3 and returns true.
			index++;
			if (index >= actions.size()) return true;
		}
		return false;
	}

	public void restart () {
		super.restart();
		index = 0;
	}

	public ParallelAction Copy() {
		ArrayList<Action> actions = new ArrayList<Action>();
		for (int i = 0, n = this.actions.size(); i < n; i++)
			actions.add(this.actions.get(i).Copy());
		return actionManager.sequence(actions.toArray(new Action[0]));
	}
}
