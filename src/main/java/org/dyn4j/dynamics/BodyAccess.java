package org.dyn4j.dynamics;

import java.util.List;

/**
 * Reaches the package-private world and contact list of a dyn4j Body. The class shares the jar's
 * package on the classpath, so it reads the fields directly.
 */
public final class BodyAccess {
	private BodyAccess() {}
	
	/** Returns the world the body was added to, or null. */
	public static World worldOf(Body body) {
		return body.world;
	}
	
	/** Sets the world a body belongs to without adding it there (for bodies kept outside it). */
	public static void setWorld(Body body, World world) {
		body.world = world;
	}
	
	/** Returns the body's live list of contact edges. */
	public static List<ContactEdge> contactsOf(Body body) {
		return body.contacts;
	}
}
