/*
 * Defines the mirror image of a point across a line. Each update recomputes it from the line's
 * anchor point and direction (dx, dy) and the source point's position.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class PointReflectionLine2D extends Point2D{

	public PointReflectionLine2D(Line2D line,Point2D point){
		parents=new Shape2D[]{line,point};
		params=null;
		update();
	}
	
	@Override
	public void update(){
		
		if (!parents[0].isDefined() || !parents[1].isDefined()){
			isDefined=false;
			return;
		}
		
		Vector2 pt2=((Point2D)parents[1]).pt;
		Line2D line=((Line2D)parents[0]);
		
		Vector2 start = line.getPoint();
		
		// TMP_VEC starts as the vector from the source point to the line's anchor.
		TMP_VEC.set(start.x-pt2.x,start.y-pt2.y);
		double d=TMP_VEC.dot(line.dx, line.dy);
		// Removing the component along (dx, dy) leaves the perpendicular from the point to the
		// line, exact when (dx, dy) has unit length.
		TMP_VEC.set(TMP_VEC.x-d*line.dx,TMP_VEC.y-d*line.dy); 		
		
		//reflection = point + 2*(foot - point)
		if (pt==null)
			pt=pt2.copy();
		else 
			pt.set(pt2);
		
		pt.add(TMP_VEC.x * 2, TMP_VEC.y * 2);
		isDefined=true;
		
	}
	
	@Override
	public String getShapeInfo() {
		return "Reflection of "+parents[1].getName()+" on "+parents[0].getName();
	}
}
