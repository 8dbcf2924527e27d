/*
 * Follows one point from begin to end. begin stores a copy of the point, setPoint keeps the
 * reference it is given, and end clears it.
 */
package org.dornenor.simphy.mouseactions;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;

public class PointAction extends MouseAction {

    private Vector2 point;
    public static Vector2 lastPoint = null;

    public synchronized void begin(Vector2 point) {
	this.active = true;
	this.point = point.copy();
	SimphyFrame.instance.glCanvas.setCursor(null);
    }

    public synchronized void setPoint(Vector2 point) {
	this.point = point;
    }

    public synchronized void end() {
	this.active = false;
	this.point = null;
    }

    public synchronized Vector2 getPoint() {
	return point;
    }
}
