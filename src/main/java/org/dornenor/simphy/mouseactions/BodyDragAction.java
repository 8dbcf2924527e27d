/*
 * Holds the state of dragging one body with the mouse between begin and end. begin records the
 * grab point both in world space and in the body's own frame. That lets getCurrentAnchor follow
 * the body as it moves or turns, while setPointerWorld tracks where the pointer is now. The canvas
 * cursor is hidden during the drag and restored by end.
 */
package org.dornenor.simphy.mouseactions;

import java.awt.Component;
import java.util.ArrayList;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;

public class BodyDragAction extends MouseAction {
	
	private SimphyBody body;
	private Vector2 pointerWorld;
	private Vector2 grabPoint;
	private Vector2 localPoint;

	private int button = -1;
	private Vector2 localAnchor;

	private ArrayList<Vector2> path = new ArrayList<Vector2>();

	public BodyDragAction() {
		
	}
	
	/**
	 * A null body leaves the action inactive and every field unchanged.
	 */
	public synchronized void begin(SimphyBody body, Vector2 point, Vector2 anchor, Component component, int button) {
		if (body == null) {
			return;
		}
		super.active = true;
		this.path.clear();
		this.body = body;
		// This point is stored in body coordinates. If the body moves 2 units right,
		// getCurrentAnchor moves with it, while grabPoint stays where the press happened.
		this.localPoint = this.body.getLocalPoint(point);
		this.grabPoint = point.copy();
		this.localAnchor = anchor;
		this.pointerWorld = point;
		this.button = button;
		this.cursor = SimphyFrame.instance.glCanvas.getCursor();
		SimphyFrame.instance.glCanvas.setCursor(null);
	}
	
	public void addPathPoint(Vector2 point) {
		if (point == null) return;
		this.path.add(point);
	}
	
	public ArrayList<Vector2> getPath() {
		return this.path;
	}
	
	public synchronized void setPointerWorld(Vector2 pointerWorld) {
		this.pointerWorld = pointerWorld;
	}
	
	public synchronized void end(Component component) {
		if (super.active) SimphyFrame.instance.glCanvas.setCursor(cursor);
		super.active = false;
		this.localAnchor = null;
		this.pointerWorld = null;
		this.body = null;
		this.path.clear();
	}
	
	public synchronized Vector2 getPointerWorld() {
		return pointerWorld;
	}
	
	public synchronized Vector2 getCurrentAnchor() {
		// This needs a body, so it may only be called between begin and end.
		return body.getWorldPoint(localPoint);
	}
	
	public synchronized Vector2 getGrabPoint() {
		return grabPoint;
	}
	
	public synchronized SimphyBody getBody() {
		return body;
	}
	
	public synchronized Vector2 getAnchor() {
		return localAnchor;
	}
	
	public synchronized int getButton() {
		return button;
	}

	public void setBody(SimphyBody dragBody) {
		this.body = dragBody;
	}
	
}
