package org.dornenor.simphy.dynamics;

import org.dyn4j.collision.AbstractBounds;
import org.dyn4j.collision.Bounds;
import org.dyn4j.collision.Collidable;

/**
 * Class that represents no bounds. This is used when no bounds are required in world
 *
 */

public class NullBounds extends AbstractBounds implements Bounds {

	/**
	 * Every collidable counts as inside, so nothing is ever out of bounds.
	 */
	@Override
	public boolean isOutside(Collidable collidable) {
		return false;
	}
	
}
