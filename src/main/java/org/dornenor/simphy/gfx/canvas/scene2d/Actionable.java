package org.dornenor.simphy.gfx.canvas.scene2d;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.gfx.Color;

/**
 * Something actions can drive: bodies of the simulation and actors of a 2D scene. Opacity runs
 * from 0 to 100 and angles are in radians.
 */
public interface Actionable {
	public void setRotation(double r);

	public double getRotation();

	public void rotate(double angle);

	public Color getFillColor();

	public void setFillColor(Object c);

	public void setOpacity(int i);

	public int getOpacity();

	public boolean isVisible();

	public void setVisible(boolean visible);

	public void setTouchable(boolean touchable);

	public Vector2 getPosition();

	public void setPosition(double x, double y);

	public void translate(double x, double y);

	public Actionable copy();

	public void scaleTo(double scaleX, double scaleY);

	public void scaleBy(double scaleX, double scaleY);

	public Vector2 getScaleV();

	/**
	 * Attaches the action to this object and restarts it; null detaches the current one.
	 */
	public void setAction(Action action);

	public Action getAction();

	public void removeAction();

	/**
	 * Steps the attached action by delta seconds and detaches it once it is done.
	 */
	public void act(double delta);

	/**
	 * Removes this object from its world or scene. Returns false if it was not there.
	 */
	public boolean remove();
}
