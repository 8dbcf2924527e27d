/*
 * Records a generic drag from begin to end: the press point, the grab point, a caller-supplied
 * point, the mouse button and the latest pointer position. The moved flag is set by callers and
 * cleared by both begin and end.
 */
package org.dornenor.simphy.mouseactions;

import java.awt.Component;
import java.awt.Cursor;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;

public class DragAction extends MouseAction {
	
	private Vector2 localPoint;
	private int button = -1;
	private Vector2 currentPoint;
	private Vector2 startPoint;
	private Vector2 grabPoint;
	private boolean moved;
	
	public SimphyBody target = null;
	
	public synchronized void begin(Vector2 grabPoint, Vector2 startPoint, Vector2 point, int button) {
		super.active = true;
		moved = false;
		this.startPoint = startPoint;
		this.grabPoint = grabPoint;
		this.localPoint = point;
		this.currentPoint = startPoint;
		this.button = button;
		// A default cursor is not saved. In that case end restores whichever cursor an earlier
		// drag saved, or null if none was saved.
		if (SimphyFrame.instance.glCanvas.getCursor() != Cursor.getDefaultCursor()) {
			this.cursor = SimphyFrame.instance.glCanvas.getCursor();
		}
		SimphyFrame.instance.glCanvas.setCursor(null);
	}
	
	public synchronized void setCurrentPoint(Vector2 currentPoint) {
		this.currentPoint = currentPoint;
	}
	
	public synchronized void end(Component component) {
		if (super.active) SimphyFrame.instance.glCanvas.setCursor(cursor);
		super.active = false;
		// startPoint, grabPoint and button survive end and still return the last drag's values.
		this.localPoint = null;
		this.currentPoint = null;
		moved = false;
	}
	
	public synchronized Vector2 getCurrentPoint() {
		return currentPoint;
	}
	
	public synchronized Vector2 getStartPoint() {
		return startPoint;
	}
	
	public synchronized Vector2 getGrabPoint() {
		return grabPoint;
	}
	
	public synchronized Vector2 getLocalPoint() {
		return localPoint;
	}
	
	public synchronized int getButton() {
		return button;
	}

	public boolean isMoved() {
		return moved;
	}

	public void setMoved(boolean moved) {
		this.moved = moved;
	}
}
