package org.dornenor.simphy.gfx.canvas.scene2d;

import com.jogamp.opengl.GL2;

import java.util.concurrent.CopyOnWriteArrayList;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Context2DRenderer;
import org.dornenor.simphy.gfx.DrawStyle;
import org.dornenor.simphy.gfx.math.Vector2;

/**
 * A node of a {@link Scene2D}: its local coordinates are moved to x, y in scene coordinates (y up),
 * and its box of width by height (from 0, 0 unless setBounds says otherwise) is what hits it.
 * Rotation (radians) and scale apply about the box center. Subclasses draw in local coordinates.
 */
public class Actor implements Actionable, Cloneable {
	protected Scene2D scene;
	protected String name;
	protected float x, y;
	public float width, height;
	/** Lower-left corner of the box in local coordinates (see setBounds). */
	protected float boxX, boxY;
	protected float rotation;
	protected float scaleX = 1, scaleY = 1;
	/** 0 to 1, multiplied with the parent alpha when drawing. */
	public float opacity = 1;
	public float strokeWidth = 1;
	public DrawStyle fillStyle;
	public DrawStyle strokeStyle;
	protected boolean visible = true;
	protected Touchable touchable = Touchable.enabled;
	protected Action action;
	private Color fillColor;
	private CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
	private CopyOnWriteArrayList<EventListener> captureListeners = new CopyOnWriteArrayList<EventListener>();

	/**
	 * Draws the actor in local coordinates; the scene has already applied position, rotation and
	 * scale. Draws nothing here.
	 */
	public void draw(GL2 gl, float parentAlpha) {
	}

	/**
	 * Applies this actor's position, rotation and scale to the current 2D transform.
	 */
	public void applyTransform() {
		float ox = boxX + width / 2, oy = boxY + height / 2;
		Context2DRenderer.translate(x + ox, y + oy);
		if (rotation != 0)
			Context2DRenderer.rotate(rotation);
		if (scaleX != 1 || scaleY != 1)
			Context2DRenderer.scale(scaleX, scaleY);
		Context2DRenderer.translate(-ox, -oy);
	}

	/**
	 * Converts a point from scene to local coordinates, in place.
	 */
	public Vector2 sceneToLocalCoordinates(Vector2 point) {
		float ox = boxX + width / 2, oy = boxY + height / 2;
		float px = point.x - x - ox, py = point.y - y - oy;
		float cos = (float) Math.cos(-rotation), sin = (float) Math.sin(-rotation);
		float rx = px * cos - py * sin, ry = px * sin + py * cos;
		return point.set(rx / scaleX + ox, ry / scaleY + oy);
	}

	/**
	 * Converts a point from local to scene coordinates, in place.
	 */
	public Vector2 localToSceneCoordinates(Vector2 point) {
		float ox = boxX + width / 2, oy = boxY + height / 2;
		float px = (point.x - ox) * scaleX, py = (point.y - oy) * scaleY;
		float cos = (float) Math.cos(rotation), sin = (float) Math.sin(rotation);
		return point.set(px * cos - py * sin + x + ox, px * sin + py * cos + y + oy);
	}

	/**
	 * Returns this actor if the local point x, y is inside its box, else null. With touchable true,
	 * actors that are not touchable or not visible are never hit.
	 */
	public Actor hit(float x, float y, boolean touchable) {
		if (touchable && this.touchable != Touchable.enabled)
			return null;
		if (!visible)
			return null;
		return x >= boxX && x < boxX + width && y >= boxY && y < boxY + height ? this : null;
	}

	public boolean addListener(EventListener listener) {
		if (listener == null || listeners.contains(listener))
			return false;
		listeners.add(listener);
		return true;
	}

	public boolean removeListener(EventListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * Capture listeners see each event before the other listeners.
	 */
	public boolean addCaptureListener(EventListener listener) {
		if (listener == null || captureListeners.contains(listener))
			return false;
		captureListeners.add(listener);
		return true;
	}

	public boolean removeCaptureListener(EventListener listener) {
		return captureListeners.remove(listener);
	}

	public CopyOnWriteArrayList<EventListener> getListeners() {
		return listeners;
	}

	public CopyOnWriteArrayList<EventListener> getCaptureListeners() {
		return captureListeners;
	}

	/**
	 * Notifies this actor's capture listeners, then its other listeners, until one stops the event.
	 * Returns true if the event was cancelled.
	 */
	public boolean fire(Event event) {
		if (event.getScene() == null)
			event.setScene(scene);
		event.setTarget(this);
		event.setListenerActor(this);
		event.setCapture(true);
		notify(event, captureListeners);
		event.setCapture(false);
		if (!event.isStopped())
			notify(event, listeners);
		return event.isCancelled();
	}

	private void notify(Event event, CopyOnWriteArrayList<EventListener> list) {
		for (EventListener listener : list) {
			if (event.isStopped())
				return;
			if (listener.handle(event))
				event.handle();
		}
	}

	public void setSize(float width, float height) {
		if (this.width == width && this.height == height)
			return;
		this.width = width;
		this.height = height;
		sizeChanged();
	}

	/**
	 * Sets the box in local coordinates: its lower-left corner and size. The position of the
	 * actor is not changed.
	 */
	public void setBounds(float x, float y, float width, float height) {
		boxX = x;
		boxY = y;
		setSize(width, height);
	}

	/** Called when the size changes. */
	protected void sizeChanged() {
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public void setWidth(float width) {
		setSize(width, height);
	}

	public void setHeight(float height) {
		setSize(width, height);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Scene2D getScene() {
		return scene;
	}

	protected void setScene(Scene2D scene) {
		this.scene = scene;
	}

	public Touchable getTouchable() {
		return touchable;
	}

	public void setTouchable(Touchable touchable) {
		this.touchable = touchable;
	}

	public DrawStyle getStrokeStyle() {
		return strokeStyle;
	}

	public void setStrokeStyle(DrawStyle strokeStyle) {
		this.strokeStyle = strokeStyle;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	// ---------------------------------------- Actionable

	@Override
	public void setRotation(double r) {
		rotation = (float) r;
	}

	@Override
	public double getRotation() {
		return rotation;
	}

	@Override
	public void rotate(double angle) {
		rotation += angle;
	}

	/**
	 * Returns the fill color itself, so changing it changes the actor. The first call gives the
	 * actor its own copy, so shared colors such as Color.WHITE are never changed.
	 */
	@Override
	public Color getFillColor() {
		if (fillStyle == null || fillStyle.color == null)
			return null;
		if (fillColor != fillStyle.color) {
			fillColor = fillStyle.color.copy();
			fillStyle.color = fillColor;
		}
		return fillColor;
	}

	/**
	 * Takes a Color or CSS color text; null turns the fill off.
	 */
	@Override
	public void setFillColor(Object c) {
		if (c == null) {
			fillStyle = null;
			return;
		}
		Color color = c instanceof Color ? (Color) c : Color.parseCSSColor("" + c);
		if (color == null)
			throw new IllegalArgumentException("Invalid color: " + c);
		if (fillStyle == null)
			fillStyle = new DrawStyle(color);
		else
			fillStyle.color = color;
	}

	/**
	 * Takes 0 to 100, clamped.
	 */
	@Override
	public void setOpacity(int i) {
		opacity = Math.max(0, Math.min(100, i)) / 100.0f;
	}

	@Override
	public int getOpacity() {
		return Math.round(opacity * 100);
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public void setTouchable(boolean touchable) {
		this.touchable = touchable ? Touchable.enabled : Touchable.disabled;
	}

	@Override
	public org.dyn4j.geometry.Vector2 getPosition() {
		return new org.dyn4j.geometry.Vector2(x, y);
	}

	@Override
	public void setPosition(double x, double y) {
		this.x = (float) x;
		this.y = (float) y;
	}

	@Override
	public void translate(double x, double y) {
		this.x += x;
		this.y += y;
	}

	/**
	 * A shallow copy outside any scene, without action and with its own styles and listener lists.
	 */
	@Override
	public Actor copy() {
		try {
			Actor a = (Actor) super.clone();
			a.scene = null;
			a.action = null;
			a.fillColor = null;
			a.fillStyle = fillStyle == null ? null : fillStyle.copy();
			a.strokeStyle = strokeStyle == null ? null : strokeStyle.copy();
			a.listeners = new CopyOnWriteArrayList<EventListener>(listeners);
			a.captureListeners = new CopyOnWriteArrayList<EventListener>(captureListeners);
			return a;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void scaleTo(double scaleX, double scaleY) {
		this.scaleX = (float) scaleX;
		this.scaleY = (float) scaleY;
	}

	@Override
	public void scaleBy(double scaleX, double scaleY) {
		this.scaleX *= scaleX;
		this.scaleY *= scaleY;
	}

	@Override
	public org.dyn4j.geometry.Vector2 getScaleV() {
		return new org.dyn4j.geometry.Vector2(scaleX, scaleY);
	}

	/**
	 * An action already driving another actor is copied, so each action has one actor. It restarts
	 * on every set.
	 */
	@Override
	public void setAction(Action action) {
		if (action == null) {
			removeAction();
			return;
		}
		if (action.getActor() != null && action.getActor() != this)
			action = action.Copy();
		action.setActor(this);
		action.restart();
		this.action = action;
	}

	@Override
	public Action getAction() {
		return action;
	}

	@Override
	public void removeAction() {
		if (action != null)
			action.setActor(null);
		action = null;
	}

	@Override
	public void act(double delta) {
		Action current = action;
		if (current != null && current.act((float) delta) && action == current)
			removeAction();
	}

	/**
	 * Removes this actor from its scene.
	 */
	@Override
	public boolean remove() {
		return scene != null && scene.removeActor(this);
	}

	public String toString() {
		return name != null ? name : getClass().getSimpleName();
	}
}
