/*
 * Tracks a camera pan and measures its speed, so the camera can keep moving after release. begin
 * stops the camera, update turns each pointer step into a velocity, and end hands the last
 * velocity to the camera.
 */
package org.dornenor.simphy.mouseactions;

import java.awt.Component;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldCamera;

public class CameraPanAction extends MouseAction {

    private Vector2 startPoint;
    private Vector2 currentPoint;
    private Vector2 previousPoint;
    private Vector2 velocity = new Vector2();
    private double lastTime;
    private WorldCamera camera;

    public synchronized void begin(WorldCamera camera, Vector2 startPoint, Vector2 currentPoint, Vector2 previousPoint) {
	this.camera = camera;
	super.active = true;
	this.startPoint = startPoint;
	this.currentPoint = currentPoint;
	this.previousPoint = previousPoint;
	SimphyFrame.instance.glCanvas.setCursor(null);
	this.velocity.set(0, 0);
	this.camera.setVelocity(0, 0);
	this.lastTime = System.currentTimeMillis();
    }

    public synchronized void update(Vector2 currentPoint, Vector2 previousPoint) {
	double dx = currentPoint.x - this.currentPoint.x;
	double dy = currentPoint.y - this.currentPoint.y;
	double now = System.currentTimeMillis();
	// Elapsed milliseconds are converted to seconds. For example, a 10 unit step after 50 ms gives
	// dt 0.05 and a velocity of 200 per second.
	double dt = (now - this.lastTime) / 1000;
	this.lastTime = now;
	// Velocity is reset on every step. If the pointer rests, or moves no more than 4 units on each
	// axis, in the last step before release, the velocity is zero and the camera stops.
	this.velocity.set(0, 0);
	if (dt > 0 && (Math.abs(dx) > 4 || Math.abs(dy) > 4)) {
	    // don't allow very little amounts of velocity
	    this.velocity.set(dx / dt, dy / dt);
	}
	this.previousPoint = previousPoint;
	this.currentPoint = currentPoint;
    }

    public synchronized void end(Component component) {
	// Only an active pan passes its velocity on, and the camera used is the one given to begin.
	if (super.active)
	    this.camera.setVelocity(this.velocity.x, this.velocity.y);
	super.active = false;
	this.startPoint = null;
	this.previousPoint = null;
	this.currentPoint = null;
	this.velocity.set(0, 0);
	component.setCursor(null);
    }

    public synchronized Vector2 getPreviousPoint() {
	return previousPoint;
    }

    public synchronized Vector2 getCurrentPoint() {
	return currentPoint;
    }

    public synchronized Vector2 getStartPoint() {
	return startPoint;
    }
}
