/*
 * An ActionEvent that also carries a dyn4j Joint; the joint is given at construction and returned
 * by getJoint.
 */
package org.dornenor.simphy.events;

import java.awt.event.ActionEvent;

import org.dyn4j.dynamics.joint.Joint;

public class JointEvent extends ActionEvent {

	private static final long serialVersionUID = 8049178089342238488L;
	private Joint joint;

	public JointEvent(Object source, int id, String command,Joint joint) {
		super(source, id, command);
		this.joint=joint;
	}

	public Joint getJoint() {
		return joint;
	}
	
}
