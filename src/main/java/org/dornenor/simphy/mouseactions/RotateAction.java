/*
 * Accumulates a rotation around a pivot. begin sets the starting angle and the handle used, and
 * each update adds its change to the total.
 */
package org.dornenor.simphy.mouseactions;

import org.dyn4j.geometry.Vector2;

public class RotateAction extends MouseAction {

    private Vector2 pivot;
    private double angle;
    public int handleIndex;

    public RotateAction() {
	this.angle = 0.0;
	this.handleIndex = -1;
    }

    public synchronized void begin(Vector2 pivot, double angle, int handleIndex) {
	super.active = true;
	this.pivot = pivot;
	this.angle = angle;
	this.handleIndex = handleIndex;
    }

    public synchronized void update(Vector2 pivot, double deltaAngle) {
	this.pivot = pivot;
	// For example, a start of 0.5 followed by updates of 0.1 and -0.2 leaves 0.4.
	this.angle += deltaAngle;
    }

    public synchronized void end() {
	super.active = false;
	this.pivot = null;
	this.handleIndex = -1;
    }

    public synchronized Vector2 getPivot() {
	return pivot;
    }

    public synchronized double getAngle() {
	return angle;
    }
}
