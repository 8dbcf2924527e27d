package org.dornenor.simphy.mouseactions;

import java.awt.Cursor;

/**
 * The base class for mouse actions.  Provides the standard methods for a mouse
 * action in this simulation.
 */
public abstract class MouseAction {
	
	/** True if the MouseAction is being performed */
	protected boolean active;
	/** The cursor to restore after the action is complete */
	protected Cursor cursor;
	
	/**
	 * Sets whether or not this MouseAction is active.
	 * @param flag
	 */
	public synchronized void setActive(boolean flag) {
		// Both accessors lock the action, so a flag set on one thread is seen by isActive on
		// another.
		this.active = flag;
	}
	
	/**
	 * Returns true if this MouseAction is active.
	 * @return boolean
	 */
	public synchronized boolean isActive() {
		return this.active;
	}
	
}
