/*
 * Runs actions from the Actions factory against Thing, a minimal Actionable. Thing binds an action
 * in setAction, copying it if it already drives another actor, and act steps it until it reports
 * finished, then detaches it. The tests step time by hand and check positions, rotation, scale,
 * opacity and colour. They cover sequences, parallels, repeats, interpolation, reversal, zero
 * durations, copying, time scaling and delays.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.scene2d.Action;
import org.dornenor.simphy.gfx.canvas.scene2d.Actionable;
import org.dornenor.simphy.gfx.canvas.scene2d.Actions;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.Test;

class ActionsTest {
	private final Actions actions = Actions.getInstance();

	/** A minimal actor that records what actions do to it. */
	static class Thing implements Actionable {
		/**
		 * Scale starts at 1 and opacity at 100 percent, the values the scale and alpha actions
		 * blend from.
		 */
		double x, y, rotation, scaleX = 1, scaleY = 1;
		int opacity = 100;
		boolean visible = true, touchable = true, removed;
		/**
		 * The fill starts black, so a colour action towards white shows its progress directly in
		 * r.
		 */
		Color fill = new Color(0f, 0f, 0f, 1f);
		Action action;

		public void setRotation(double r) { rotation = r; }
		public double getRotation() { return rotation; }
		public void rotate(double angle) { rotation += angle; }
		public Color getFillColor() { return fill; }
		public void setFillColor(Object c) { fill = (Color) c; }
		public void setOpacity(int i) { opacity = i; }
		public int getOpacity() { return opacity; }
		public boolean isVisible() { return visible; }
		public void setVisible(boolean v) { visible = v; }
		public void setTouchable(boolean t) { touchable = t; }
		public Vector2 getPosition() { return new Vector2(x, y); }
		public void setPosition(double x, double y) { this.x = x; this.y = y; }
		public void translate(double x, double y) { this.x += x; this.y += y; }
		public Actionable copy() { return new Thing(); }
		public void scaleTo(double sx, double sy) { scaleX = sx; scaleY = sy; }
		public void scaleBy(double sx, double sy) { scaleX *= sx; scaleY *= sy; }
		public Vector2 getScaleV() { return new Vector2(scaleX, scaleY); }
		public Action getAction() { return action; }
		public boolean remove() { removed = true; return true; }

		/**
		 * An action already bound to another actor is copied, so each actor runs its own state.
		 * Restarting makes it run from the beginning even if it has run before.
		 */
		public void setAction(Action a) {
			if (a.getActor() != null && a.getActor() != this)
				a = a.Copy();
			a.setActor(this);
			a.restart();
			action = a;
		}

		public void removeAction() {
			if (action != null)
				action.setActor(null);
			action = null;
		}

		/**
		 * The delta is narrowed to float because that is what Action.act takes. A true result
		 * means the action has finished, and it is then detached.
		 */
		public void act(double delta) {
			if (action != null && action.act((float) delta))
				removeAction();
		}
	}

	private static void run(Thing thing, int steps, float delta) {
		for (int i = 0; i < steps; i++)
			thing.act(delta);
	}

	@Test
	void scriptedSequenceMovesTurnsHidesAndRemovesTheActor() {
		Thing thing = new Thing();
		thing.setAction(actions.sequence(actions.moveBy(10, -4, 1), actions.rotateBy(2, 0.5f),
				actions.delay(0.5f), actions.visible(false), actions.removeActor()));
		// Half of the one-second moveBy(10, -4) gives (5, -2).
		run(thing, 5, 0.1f);
		assertEquals(5, thing.x, 1e-4);
		assertEquals(-2, thing.y, 1e-4);
		run(thing, 5, 0.1f);
		assertEquals(10, thing.x, 1e-4);
		assertEquals(0, thing.rotation, 1e-6, "the next action starts on the following frame");
		// The rotation starts on frame 11, and six steps cover its half second.
		run(thing, 6, 0.1f);
		assertEquals(2, thing.rotation, 1e-4);
		assertTrue(thing.visible, "still waiting for the delay");
		// This covers the 0.5 s delay and the frames that run visible and removeActor.
		run(thing, 10, 0.1f);
		assertFalse(thing.visible);
		assertTrue(thing.removed);
		assertNull(thing.getAction(), "the finished action is detached");
	}

	@Test
	void parallelRepeatAndToActionsCombine() {
		Thing thing = new Thing();
		thing.setPosition(2, 2);
		thing.setAction(actions.parallel(actions.moveTo(12, 2, 1), actions.scaleTo(3, 2, 0.5f),
				actions.repeat(3, actions.rotateBy(1, 0.2f))));
		run(thing, 5, 0.1f);
		// At the half second, moveTo from x 2 to 12 gives 7, and the half-second scaleTo has
		// finished.
		assertEquals(7, thing.x, 1e-4);
		assertEquals(3, thing.scaleX, 1e-4);
		assertEquals(2, thing.scaleY, 1e-4);
		run(thing, 10, 0.1f);
		assertEquals(12, thing.x, 1e-4);
		// Three repeats of 0.2 s make 0.6 s, so the rotation ends at 3 inside the one-second
		// parallel.
		assertEquals(3, thing.rotation, 1e-4, "three full turns of 1 and no more");
		assertNull(thing.getAction());
	}

	@Test
	void temporalActionsApplyInterpolationReverseAndZeroDuration() {
		Thing thing = new Thing();
		MoveToAction move = actions.moveTo(100, 0, 1);
		move.setInterpolation(new Interpolation() {
			public float apply(float a) {
				return a * a;
			}
		});
		thing.setAction(move);
		thing.act(0.5f);
		// The interpolation squares the progress: 0.5 * 0.5 = 0.25, and 0.25 * 100 = 25.
		assertEquals(25, thing.x, 1e-3);
		move.setReverse(true);
		thing.act(0.5f);
		// At full time the reversed action is at progress 0, back at its start x of 0.
		assertEquals(0, thing.x, 1e-3, "a reversed action ends at its start");

		AlphaAction fade = actions.alpha(0.255f, 0);
		thing.setAction(fade);
		// A duration of 0 finishes on the first act, even with a delta of 0.
		thing.act(0);
		// 0.255 is 25.5 percent, which becomes 25.
		assertEquals(25, thing.opacity, "the blended opacity is truncated to whole percent");
	}

	@Test
	void copiesKeepSettingsButNotState() {
		Thing first = new Thing(), second = new Thing();
		ColorAction color = actions.color(new Color(1f, 1f, 1f, 1f), 1);
		first.setAction(color);
		run(first, 5, 0.1f);
		// The colour action is still bound to first, so second gets a copy.
		second.setAction(color);
		assertNotSame(color, second.getAction(), "an action driving another actor is copied");
		run(second, 10, 0.1f);
		assertEquals(1, second.fill.r, 1e-4, "the copy blends to the same end color");
		// The original stayed with first and stopped halfway, at 0.5.
		assertEquals(0.5f, first.fill.r, 1e-4);

		TimeScaleAction scaled = new TimeScaleAction();
		scaled.setScale(2);
		// A scale of 2 runs the one-second move in half a second of steps.
		scaled.setAction(actions.moveBy(1, 0, 1));
		Action copy = scaled.Copy();
		assertNotSame(scaled, copy);
		first.setAction(scaled);
		second.setAction(copy);
		run(first, 5, 0.1f);
		run(second, 5, 0.1f);
		// Five steps of 0.1 s at double speed complete the move to x 1.
		assertEquals(1, second.x, 1e-4);
		// scaled is not bound yet, so first runs it itself, and it is detached once finished.
		assertSame(null, first.getAction());
	}

	@Test
	void delayForwardsTheOvershootToItsAction() {
		Thing thing = new Thing();
		DelayAction delay = actions.delay(1);
		delay.setAction(actions.moveBy(10, 0, 1));
		thing.setAction(delay);
		thing.act(0.9f);
		assertEquals(0, thing.x, 1e-6);
		thing.act(0.3f);
		// The 0.2 s past the delay goes straight to the move: 10 * 0.2 = 2.
		assertEquals(2, thing.x, 1e-4);
	}

	@Test
	void aColourActionOnAnActorWithoutFillLeavesWhiteAlone() {
		Thing thing = new Thing();
		thing.fill = null;
		thing.setAction(actions.color(new Color(0f, 0f, 0f, 1f), 1));
		run(thing, 5, 0.1f);
		assertEquals(1, Color.WHITE.r, 1e-6, "the shared white is not blended");
	}

	@Test
	void aCopiedDelayStillRunsItsAction() {
		Thing first = new Thing(), second = new Thing();
		DelayAction delay = actions.delay(0.2f);
		delay.setAction(actions.moveBy(10, 0, 0.1f));
		first.setAction(delay);
		// The delay is already bound to first, so second gets a copy with its inner move.
		second.setAction(delay);
		run(second, 5, 0.1f);
		// 0.2 s of delay plus the 0.1 s move fit within the five 0.1 s steps.
		assertEquals(10, second.x, 1e-4, "the copy moves its actor after the delay");
	}
}
