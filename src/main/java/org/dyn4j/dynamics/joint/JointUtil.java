package org.dyn4j.dynamics.joint;

import org.dyn4j.dynamics.Body;
import org.dyn4j.geometry.Vector2;

/**
 * Joint operations the program uses that the dyn4j jar's joints lack.
 */
public final class JointUtil {
	private JointUtil() {}
	
	/**
	 * Creates a prismatic joint with an anchor on each body: body2's anchor is its own point, so the
	 * joint's translation starts at the anchors' distance along the axis (the jar's constructor puts
	 * both anchors on one point).
	 */
	public static PrismaticJoint createPrismaticJoint(Body body1, Body body2, Vector2 anchor1, Vector2 anchor2, Vector2 axis) {
		PrismaticJoint joint = new PrismaticJoint(body1, body2, anchor1, axis);
		joint.localAnchor2 = body2.getLocalPoint(anchor2);
		return joint;
	}
	
	/**
	 * Returns the rope force on body1 of a pulley joint; the jar's getReactionForce gives the one on
	 * body2's rope. Both ropes carry the joint's impulse, along the direction from their pulley
	 * anchor to their body anchor.
	 */
	public static Vector2 getReactionForce2(PulleyJoint joint, double invdt) {
		Vector2 n1 = joint.getPulleyAnchor1().to(joint.getAnchor1());
		Vector2 n2 = joint.getPulleyAnchor2().to(joint.getAnchor2());
		n1.normalize();
		n2.normalize();
		return n1.multiply(joint.getReactionForce(invdt).dot(n2));
	}
}
