/*
 * Keeps a group selection of bodies and joints, which is live only between begin and end. Each
 * added or removed body rebuilds a combined body from the whole list, and the bounds and rotation
 * are taken from it. Each body's mass type at the time it is added is stored, so end can put it
 * back. end also clears every selected flag, wakes the bodies and empties all state.
 */
package org.dornenor.simphy.mouseactions;

import java.util.ArrayList;
import java.util.HashMap;

import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Transform;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.SimphyBody;

public class MultiSelectAction extends MouseAction {
	private ArrayList<SimphyBody> selectedBodies = new ArrayList<SimphyBody>();
	private ArrayList<Joint> selectedJoints = new ArrayList<Joint>();
	/**
	 * end sets each body back to the type stored here, whatever type the body has by then.
	 */
	private HashMap<SimphyBody, MassType> originalMassTypes = new HashMap<SimphyBody, MassType>();

	COMBody combinedBody;
	protected AABB bounds;
	protected double rotation;

	public synchronized void begin() {
		super.active = true;
		SimphyFrame.instance.glCanvas.setCursor(null);
	}

	public synchronized void addBody(SimphyBody body) {
		// Duplicates, null and calls made while inactive are ignored, so a body is added and
		// flagged at most once.
		if (this.containsBody(body) || body == null || !super.active) return;
		selectedBodies.add(body);
		originalMassTypes.put(body, body.getMassData().getType());
		body.setSelected(true);
		combinedBody = new COMBody(getSelectedBodies());
		// The bounds use the identity transform rather than the combined body's own transform.
		this.bounds = combinedBody.createAABB(Transform.IDENTITY);
		this.rotation = combinedBody.getTransform().getRotationAngle();
	}

	public synchronized void addJoint(Joint joint) {
		if (!super.active || joint == null) return;
		if (!this.selectedJoints.contains(joint)) this.selectedJoints.add(joint);
		joint.selected = true;
	}

	public synchronized ArrayList<Joint> getSelectedJoints() {
		return selectedJoints;
	}

	public synchronized void removeBody(SimphyBody body) {
		// containsBody returns false while the action is inactive, so nothing can be removed after
		// end.
		if (!containsBody(body) || body == null) return;
		selectedBodies.remove(body);
		originalMassTypes.remove(body);
		body.setSelected(false);
		combinedBody = new COMBody(getSelectedBodies());
		bounds = combinedBody.createAABB(Transform.IDENTITY);
		rotation = combinedBody.getTransform().getRotationAngle();
	}

	public synchronized void removeJoint(Joint joint) {
		if (!selectedJoints.contains(joint)) return;
		this.selectedJoints.remove(joint);
		joint.selected = false;
	}

	public synchronized int getBodyCount() {
		return selectedBodies.size();
	}

	public synchronized boolean containsBody(SimphyBody body) {
		if (!super.active || body == null) return false;
		return selectedBodies.contains(body);
	}

	public synchronized boolean containsJoint(Joint joint) {
		if (!super.active || joint == null) return false;
		return selectedJoints.contains(joint);
	}

	public synchronized void end() {
		if (super.active) SimphyFrame.instance.glCanvas.setCursor(null);
		super.active = false;
		for (SimphyBody body : selectedBodies) {
			body.setSelected(false);
			// Mass types must be restored here, because the map and the lists are emptied just
			// below.
			body.setMassType(originalMassTypes.get(body));
			body.setAsleep(false);
		}
		for (Joint joint : selectedJoints) {
			joint.selected = false;
		}
		selectedBodies.clear();
		selectedJoints.clear();
		combinedBody = null;
		bounds = null;
		rotation = 0.0d;
	}

	public synchronized ArrayList<SimphyBody> getSelectedBodies() {
		return selectedBodies;
	}

	public COMBody getCombinedBody() {
		return combinedBody;
	}

	public AABB getBounds() {
		return bounds;
	}

	public void update() {
		// Does nothing before any body is added or after end. Otherwise it refreshes the combined
		// body and its bounds, but keeps the stored rotation.
		if (combinedBody == null) return;
		combinedBody.update();
		this.bounds = combinedBody.createAABB(Transform.IDENTITY);
	}
}
