/*
 * Defines a point that follows the pole of a conic with respect to a line, and recomputes it from
 * both parents on each update.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class PoleConicLine2D extends Point2D {

	public PoleConicLine2D(Conic2D conic, Line2D l) {
		super();
		parents = new Shape2D[] { conic, l };
		update();
	}

	@Override
	public void update() {
		// The point starts undefined, so it stays undefined when either parent is undefined or the
		// conic returns no pole.
		isDefined = false;
		if(!parents[0].isDefined() || !parents[1].isDefined())
			return;
		Vector2 p = ((Conic2D)parents[0]).getPole((Line2D)parents[1]);
		if(p != null) {
			pt.set(p.x, p.y);
			isDefined = true;
		}
	}
	
	
	@Override
	public String getShapeInfo() {
		return "Pole of conic " + " " + parents[0].getName() + " wrt Line " + parents[1].getName();
	}
	
}
