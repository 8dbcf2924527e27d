/*
 * Builds configured actions from one shared instance. Each factory method makes a new action,
 * passes its arguments to that action's setters or constructor, and returns it. parallel, sequence
 * and repeat take actions made by the other methods, so a script nests calls to build a timeline.
 * Every Action also gets this same instance from getInstance, because its actionManager field is
 * set when the Action is constructed.
 */
package org.dornenor.simphy.gfx.canvas.scene2d;

import java.util.function.Function;

import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.scene2d.actions.AlphaAction;
import org.dornenor.simphy.gfx.canvas.scene2d.actions.ColorAction;
import org.dornenor.simphy.gfx.canvas.scene2d.actions.DelayAction;
import org.dornenor.simphy.gfx.canvas.scene2d.actions.InvokeAction;
import org.dornenor.simphy.gfx.canvas.scene2d.actions.MoveByAction;
import org.dornenor.simphy.gfx.canvas.scene2d.actions.MoveToAction;
import org.dornenor.simphy.gfx.canvas.scene2d.actions.ParallelAction;
import org.dornenor.simphy.gfx.canvas.scene2d.actions.RemoveActorAction;
import org.dornenor.simphy.gfx.canvas.scene2d.actions.RepeatAction;
import org.dornenor.simphy.gfx.canvas.scene2d.actions.RotateByAction;
import org.dornenor.simphy.gfx.canvas.scene2d.actions.RotateToAction;
import org.dornenor.simphy.gfx.canvas.scene2d.actions.RunFunctionAction;
import org.dornenor.simphy.gfx.canvas.scene2d.actions.RunnableAction;
import org.dornenor.simphy.gfx.canvas.scene2d.actions.ScaleByAction;
import org.dornenor.simphy.gfx.canvas.scene2d.actions.ScaleToAction;
import org.dornenor.simphy.gfx.canvas.scene2d.actions.SequenceAction;
import org.dornenor.simphy.gfx.canvas.scene2d.actions.VisibleAction;

/**
 * Builds actions; scripts reach it as the global "Actions". Durations are in seconds and angles
 * in radians.
 */
public class Actions {
	/**
	 * Created when the class loads and never replaced, so each getInstance call returns this same
	 * object.
	 */
	private static final Actions instance = new Actions();

	/**
	 * Protected, so outside the package and its subclasses getInstance is the only way to reach an
	 * Actions.
	 */
	protected Actions() {
	}

	public static Actions getInstance() {
		return instance;
	}

	/**
	 * Fades the opacity to alpha (0 to 1).
	 */
	public AlphaAction alpha(float alpha, float duration) {
		// Each call builds a fresh action. Calling alpha twice with the same arguments gives two
		// separate objects, not one shared one.
		AlphaAction action = new AlphaAction();
		action.setAlpha(alpha);
		action.setDuration(duration);
		return action;
	}

	/**
	 * Blends the fill color to color.
	 */
	public ColorAction color(Color color, float duration) {
		ColorAction action = new ColorAction();
		action.setEndColor(color);
		action.setDuration(duration);
		return action;
	}

	public DelayAction delay(float duration) {
		// delay, invokeAction and runFunction pass their arguments through the constructor instead
		// of through setters.
		return new DelayAction(duration);
	}

	/**
	 * Hands action to body when this action runs.
	 */
	public InvokeAction invokeAction(Action action, SimphyBody body) {
		return new InvokeAction(action, body);
	}

	public MoveByAction moveBy(float amountX, float amountY, float duration) {
		MoveByAction action = new MoveByAction();
		action.setAmount(amountX, amountY);
		action.setDuration(duration);
		return action;
	}

	public MoveToAction moveTo(float x, float y, float duration) {
		MoveToAction action = new MoveToAction();
		action.setPosition(x, y);
		action.setDuration(duration);
		return action;
	}

	public ParallelAction parallel(Action... actions) {
		ParallelAction action = new ParallelAction();
		// Children are added in the order they are passed. With no arguments the varargs array is
		// empty, and the result has no children.
		for (Action a : actions)
			action.addAction(a);
		return action;
	}

	public RemoveActorAction removeActor() {
		return new RemoveActorAction();
	}

	/**
	 * Runs action count times; {@link RepeatAction#FOREVER} repeats until finished.
	 */
	public RepeatAction repeat(int count, Action action) {
		// The count is stored as given. The check for RepeatAction.FOREVER is done inside
		// RepeatAction, not here.
		RepeatAction repeat = new RepeatAction();
		repeat.setCount(count);
		repeat.setAction(action);
		return repeat;
	}

	public RotateByAction rotateBy(float amount, float duration) {
		RotateByAction action = new RotateByAction();
		action.setAmount(amount);
		action.setDuration(duration);
		return action;
	}

	public RotateToAction rotateTo(float rotation, float duration) {
		RotateToAction action = new RotateToAction();
		action.setRotation(rotation);
		action.setDuration(duration);
		return action;
	}

	public RunnableAction run(Runnable runnable) {
		// Unlike the timed builders, run sets no duration and only stores the runnable.
		RunnableAction action = new RunnableAction();
		action.setRunnable(runnable);
		return action;
	}

	/**
	 * Calls a script function with the actor as its argument.
	 */
	public RunFunctionAction runFunction(Function function) {
		return new RunFunctionAction(function);
	}

	public ScaleByAction scaleBy(float amountX, float amountY, float duration) {
		ScaleByAction action = new ScaleByAction();
		action.setScale(amountX, amountY);
		action.setDuration(duration);
		return action;
	}

	public ScaleToAction scaleTo(float x, float y, float duration) {
		ScaleToAction action = new ScaleToAction();
		action.setScale(x, y);
		action.setDuration(duration);
		return action;
	}

	public SequenceAction sequence(Action... actions) {
		SequenceAction action = new SequenceAction();
		// Each action is passed to addAction in argument order, the same order a script writes
		// them in.
		for (Action a : actions)
			action.addAction(a);
		return action;
	}

	public VisibleAction visible(boolean visible) {
		VisibleAction action = new VisibleAction();
		action.setVisible(visible);
		return action;
	}
}
