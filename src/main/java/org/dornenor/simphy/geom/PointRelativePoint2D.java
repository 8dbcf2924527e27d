/*
 * Defines a point held at a fixed offset from another point. params stores the x and y offsets as
 * decimal strings, and update adds them to the origin's current position. Dragging moves the point
 * and rewrites the offsets from its new position.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.utilities.MathUtils;

public class PointRelativePoint2D extends FreePoint2D{

	public PointRelativePoint2D(Point2D origin, Point2D relPoint) {

		parents=new Shape2D[]{origin};
		
		Vector2 p1=origin.pt;
		Vector2 p2=relPoint.pt;
		
		// The offset is taken from the two positions at creation; origin (1,1) and point (3,2)
		// store "2.0" and "1.0".
		double x=p2.x-p1.x;
		double y=p2.y-p1.y;
		
		params=new String[]{x+"",y+""};		
		
		update();
		
	}
	
	public PointRelativePoint2D(Point2D origin,String x,String y){
		parents=new Shape2D[]{origin};
		params=new String[]{x+"",y+""};
		update();
	}
	
	@Override
	public String getShapeInfo() {
		return "Point relative to Point "+parents[0].getName();
	}
	
	@Override
	public void update() {
		
		if (!parents[0].isDefined)
			return;
		
		Vector2 p1=((Point2D)parents[0]).pt;
		
		try {
			
			// An offset string that does not parse leaves pt and isDefined as they were.
			double x=Double.parseDouble(params[0]);
			double y=Double.parseDouble(params[1]);
			
			pt=new Vector2(p1.x+x,p1.y+y);
			isDefined=true;
			
		} catch (Exception ex){
		
		}
		

	}
	
	@Override
	public void mouseDragged(Vector2 startPt,Vector2 endPt, boolean snap) {
		
		if (!isDefined())
			return;
		
		super.mouseDragged(startPt,endPt, snap);
		
		Vector2 old=pt.copy();
		
		// As on a curve, drag steps add up in dragOffset until the point moves, and only then is
		// it cleared.
		dragOffset.add(startPt);
		pt.add(dragOffset);
		if (snap)
			pt=SimphyFrame.instance.snapToGrid(pt);
		
		boolean eq=MathUtils.approxEqual(pt, old);
		if (!eq)
			dragOffset.set(0,0);		
		
		Vector2 p1=((Point2D)parents[0]).pt;

		// The offsets are rebuilt from the dragged position, so later origin moves carry the point
		// along at its new offset.
		params=new String[]{(pt.x-p1.x)+"",(pt.y-p1.y)+""};		
		
	}


}
