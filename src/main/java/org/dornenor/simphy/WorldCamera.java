package org.dornenor.simphy;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.SimphyBody;

/**
 * The view onto the world: a scale in pixels per metre and an offset, the negated world point
 * shown at the centre of the canvas. A screen point (x, y) measured from the canvas centre, y up,
 * shows the world point (x, y) / scale - offset. The camera can follow a body, glide after a
 * fling, and move smoothly to a target offset and scale.
 */
public class WorldCamera {

	/** Factor applied to the scale by one zoom step. */
	public static final double ZOOM_FACTOR = 1.1;

	/** Fraction of the glide velocity lost per second. */
	private static final double GLIDE_DAMPING = 5.0;

	/** Glide speeds below this many pixels per second stop the glide. */
	private static final double MIN_GLIDE_SPEED = 1.0;

	private double scale;
	private final Vector2 offset = new Vector2();
	private SimphyBody cameraBody;

	/** Glide velocity in screen pixels per second, y down. */
	private final Vector2 velocity = new Vector2();

	// the running action: start and target of the move, its length and the time spent so far
	private boolean actionActive = false;
	private final Vector2 startOffset = new Vector2();
	private final Vector2 targetOffset = new Vector2();
	private double startScale;
	private double targetScale;
	private double actionDuration;
	private double actionTime;

	/**
	 * A camera at the origin with a scale of 100 pixels per metre.
	 */
	public WorldCamera() {
		this(100, new Vector2());
	}

	public WorldCamera(double scale, Vector2 offset) {
		this.scale = scale;
		this.offset.set(offset);
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	/**
	 * Returns the camera's own offset vector; copy it to keep a value.
	 */
	public Vector2 getOffset() {
		return offset;
	}

	public void setOffset(Vector2 offset) {
		this.offset.set(offset);
	}

	public SimphyBody getCameraBody() {
		return cameraBody;
	}

	/**
	 * Sets the body whose frame the view is drawn in, or null for the ground frame.
	 */
	public void setCameraBody(SimphyBody cameraBody) {
		this.cameraBody = cameraBody;
	}

	/**
	 * Adds (x, y) to the offset, which moves the scene by that many metres on screen.
	 */
	public void translate(double x, double y) {
		offset.add(x, y);
	}

	public void translate(Vector2 delta) {
		offset.add(delta);
	}

	/**
	 * Puts the world origin back at the centre of the view and stops any glide.
	 */
	public void toOrigin() {
		offset.zero();
		velocity.zero();
	}

	public void zoomIn() {
		scale *= ZOOM_FACTOR;
	}

	public void zoomOut() {
		scale /= ZOOM_FACTOR;
	}

	/**
	 * Zooms in one step, keeping the world point at delta from the view's centre where it is on
	 * screen.
	 */
	public void zoomInAboutPoint(Vector2 delta) {
		zoomToAboutPoint(scale * ZOOM_FACTOR, delta);
	}

	/**
	 * Zooms out one step, keeping the world point at delta from the view's centre where it is on
	 * screen.
	 */
	public void zoomOutAboutPoint(Vector2 delta) {
		zoomToAboutPoint(scale / ZOOM_FACTOR, delta);
	}

	/**
	 * Sets the scale, keeping the world point at delta (in metres) from the view's centre at the
	 * same place on screen. Its distance from the centre in metres shrinks by scale / newScale, so
	 * the offset moves by delta * (1 - scale / newScale).
	 */
	public void zoomToAboutPoint(double newScale, Vector2 delta) {
		double keep = 1.0 - scale / newScale;
		offset.subtract(delta.x * keep, delta.y * keep);
		scale = newScale;
	}

	/**
	 * Sets the glide velocity in screen pixels per second, y pointing down, as left by a fling.
	 */
	public void setVelocity(double x, double y) {
		velocity.set(x, y);
	}

	/**
	 * Starts a smooth move to the given offset and scale over duration seconds. update moves the
	 * camera along it.
	 */
	public void applyAction(Vector2 offset, double scale, double duration) {
		startOffset.set(this.offset);
		startScale = this.scale;
		targetOffset.set(offset);
		targetScale = scale;
		actionDuration = duration;
		actionTime = 0.0;
		velocity.zero();
		actionActive = true;
	}

	public boolean isActionActive() {
		return actionActive;
	}

	/**
	 * Stops the running move where it is.
	 */
	public void endAction() {
		actionActive = false;
	}

	/**
	 * Advances the running move, or else the glide, by dt seconds. A move eases in and out and
	 * ends exactly on its target; a glide slows down until it stops.
	 */
	public void update(double dt) {
		if (actionActive) {
			actionTime += dt;
			double t = actionDuration <= 0.0 ? 1.0 : Math.min(1.0, actionTime / actionDuration);
			double f = t * t * (3.0 - 2.0 * t);
			offset.set(startOffset.x + (targetOffset.x - startOffset.x) * f, startOffset.y + (targetOffset.y - startOffset.y) * f);
			scale = startScale + (targetScale - startScale) * f;
			if (t >= 1.0) {
				actionActive = false;
			}
		} else if (!velocity.isZero()) {
			// screen y points down and world y up
			offset.add(velocity.x * dt / scale, -velocity.y * dt / scale);
			velocity.multiply(Math.max(0.0, 1.0 - GLIDE_DAMPING * dt));
			if (velocity.getMagnitude() < MIN_GLIDE_SPEED) {
				velocity.zero();
			}
		}
	}
}
