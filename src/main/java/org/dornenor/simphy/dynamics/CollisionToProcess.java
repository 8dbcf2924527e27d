/*
 * Holds the two bodies of a queued contact and the world-space anchor point where they met.
 */
package org.dornenor.simphy.dynamics;

import org.dyn4j.dynamics.Body;
import org.dyn4j.geometry.Vector2;

public class CollisionToProcess
{
	
	protected Body body1, body2;
	protected Vector2 worldAnchorPoint;
	
	public CollisionToProcess(Body body1, Body body2, Vector2 worldAnchorPoint)
	{
		this.body1 = body1;
		this.body2 = body2;
		this.worldAnchorPoint = worldAnchorPoint;
	}
}
