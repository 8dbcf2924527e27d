package org.dornenor.simphy.gfx.canvas.scene2d;

/**
 * An event fired at an actor of a {@link Scene2D}. Listeners mark it handled, stop it (no further
 * listeners) or cancel it (stopped, and the scene undoes its default handling).
 */
public class Event {
	private Scene2D scene;
	private Actor target;
	private Actor listenerActor;
	private boolean capture;
	private boolean handled;
	private boolean stopped;
	private boolean cancelled;

	/** Marks this event as handled. */
	public void handle() {
		handled = true;
	}

	/** Marks this event cancelled; this also stops it. */
	public void cancel() {
		cancelled = true;
		stopped = true;
		handled = true;
	}

	/** Keeps the remaining listeners from receiving this event. */
	public void stop() {
		stopped = true;
	}

	/** Clears the flags so the event can be fired again. */
	public void reset() {
		scene = null;
		target = null;
		listenerActor = null;
		capture = false;
		handled = false;
		stopped = false;
		cancelled = false;
	}

	public Actor getTarget() {
		return target;
	}

	public void setTarget(Actor targetActor) {
		this.target = targetActor;
	}

	/** The actor whose listener is handling the event now. */
	public Actor getListenerActor() {
		return listenerActor;
	}

	public void setListenerActor(Actor listenerActor) {
		this.listenerActor = listenerActor;
	}

	/** True while capture listeners are being notified. */
	public boolean isCapture() {
		return capture;
	}

	public void setCapture(boolean capture) {
		this.capture = capture;
	}

	public boolean isHandled() {
		return handled;
	}

	public boolean isStopped() {
		return stopped;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public Scene2D getScene() {
		return scene;
	}

	public void setScene(Scene2D scene) {
		this.scene = scene;
	}
}
