/*
 * Follows a press that becomes a drag only after the pointer moves far enough. begin stores the
 * points and any body near the press, and shows a hand cursor when there is no body. update holds
 * the points fixed until the threshold is passed, and end resets the drag and the cursor.
 */
package org.dornenor.simphy.mouseactions;

import java.awt.Cursor;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;

public class ThresholdDragAction extends MouseAction {
	
	private Vector2 startPoint;
	private Vector2 lastPoint;
	private Vector2 currentPoint;
	private boolean dragStarted = false;
	private SimphyBody body;

	public ThresholdDragAction() {
		super();
	}
	
	public synchronized void begin(Vector2 startPoint, Vector2 lastPoint, Vector2 currentPoint, SimphyBody nearby) {
		this.startPoint = startPoint;
		this.lastPoint = lastPoint;
		this.currentPoint = currentPoint;
		this.dragStarted = false;
		this.body = nearby;
		super.active = true;
		if (nearby == null) {
			SimphyFrame.instance.glCanvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
	}

	public synchronized void update(Vector2 lastPoint, Vector2 currentPoint) {
		// check for drag start
		if (!this.dragStarted && this.lastPoint.distance(lastPoint) > 2.0) {
			this.dragStarted = true;
		}
		
		if (!this.dragStarted) {
			// if drag has not started then return
			return;
		}
		
		// update last and current point
		this.lastPoint = lastPoint;
		this.currentPoint = currentPoint;
	}
	
	public synchronized void end() {
		super.active = false;
		// startPoint and lastPoint survive end.
		this.currentPoint = null;
		this.dragStarted = false;
		this.body = null;
		SimphyFrame.instance.glCanvas.setCursor(null);
	}
	
	public synchronized SimphyBody getBody() {
		return this.body;
	}
	
	public synchronized Vector2 getCurrentPoint() {
		return this.currentPoint;
	}
	
	public synchronized Vector2 getLastPoint() {
		return this.lastPoint;
	}
	
	public synchronized boolean isDragStarted() {
		return this.dragStarted;
	}

	public synchronized Vector2 getStartPoint() {
		return startPoint;
	}

	@Override
	public synchronized boolean isActive() {
		return super.active;
	}
}
