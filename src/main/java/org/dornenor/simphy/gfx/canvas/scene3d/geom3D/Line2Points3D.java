/*
 * Straight segment whose ends follow two Point3D parents, recopying their positions whenever
 * update runs.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.geom3D;

public class Line2Points3D extends Line3D {

	public Line2Points3D(	Point3D start, Point3D end ) {
		super(start.position, end.position );
		parents = new Shape3D[] { start, end };
		isDefined = true;
	}

	@Override
	public void update() {
		// Cleared first, so an undefined parent leaves the line undefined and unrendered.
		isDefined = false;
		final Point3D start = (Point3D) parents[0];
		final Point3D end = (Point3D) parents[1];
		if (!start.isDefined || !end.isDefined()) {
			return;
		}
		startPoint.set(start.position);
		endPoint.set(end.position);
		isDefined = true;
	}

}
