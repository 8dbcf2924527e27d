/*
 * Defines a point fixed at the center of one conic. update reads the center from the conic, drags
 * are ignored, and the point is undefined whenever the conic is.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class PointConicCenter extends Point2D{

	public PointConicCenter(Conic2D conic){
		parents=new Shape2D[]{conic};
		update();
	}
	
	@Override
	public void update() {
		
		// If the conic is undefined, pt keeps its last value but is hidden by isDefined.
		if (!parents[0].isDefined){
			isDefined=false;
			return;
		}
		
		pt=((Conic2D) parents[0]).center();
		isDefined=true;
		
	}
	
	@Override
	public void mouseDragged(Vector2 startPt,Vector2 endPt,boolean snap) {
		return;
	}
	
	@Override
	public String getShapeInfo() {
		return "Center of "+parents[0].getName();
	}

	@Override
	public boolean isFreeToMove() {
		return false;
	}
}
