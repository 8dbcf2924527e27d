/*
 * Defines a point at one intersection of two curves. The previous position pt selects which
 * intersection is tracked: it is projected onto the first curve as a hint for
 * CurveUtils.getIntersections, and among several results the closest one is kept. The last
 * coordinates are stored in params as strings, which the String constructor can parse back.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.gfx.Color;

public class PointIntersection2Curves2D extends Point2D {
	
	public PointIntersection2Curves2D(Curve2D curve1,Curve2D curve2,Vector2 pt0){
		
		parents=new Shape2D[]{curve1,curve2};
	
		// The starting position is required; update uses it as the hint and as the reference for
		// picking among several intersections.
		pt=pt0;
		params=new String[]{pt.x+"",pt.y+""};
		
		fillColor=Color.LIGHTGREY;
		drawColor=Color.DARKGREY;
		
		update();
		
	}
	
	public PointIntersection2Curves2D(Curve2D curve1,Curve2D curve2,String pointX,String pointY){
		this(curve1,curve2,new Vector2(Double.parseDouble(pointX),Double.parseDouble(pointY)));
	}
	
	public void update(){
		
		if (!(parents[0].isDefined() && parents[1].isDefined())){
			isDefined=false;
			return;
		}
		
		// The previous position is projected onto the first curve, through its parameter t, to
		// give the search a starting point on that curve.
		Vector2 mid = ((Curve2D) parents[0]).point(((Curve2D) parents[0]).t(pt));
		Vector2[] vecs=CurveUtils.getIntersections((Curve2D)parents[0], (Curve2D)parents[1],mid);	
		
		if (vecs==null || vecs.length==0){
			isDefined=false;
			return;
		}
		
		// With several candidates, the closest to the old pt wins. From (1,0), candidates
		// (0.9,0.1) and (-1,0) lie at about 0.14 and 2, so the first is chosen.
		if (vecs.length!=1 || vecs[0]==null){
			
			double d=Double.MAX_VALUE;
			Vector2 pt2=null;
			
			isDefined=false;
			
			// keep the intersection closest to the previous position
			for (Vector2 v:vecs){			
				if (v==null)
					continue;				
				double d2=v.distance(pt);
				if (d2<d){
					isDefined=true;
					d=d2;
					pt2=v;
				}
			}
		
			// If every candidate is null, the point stays undefined and pt keeps its old value.
			if (pt2==null)
				return;
			pt=pt2;
			
		}else{
			isDefined=true;
			pt=vecs[0];
		}
		
		params[0]=pt.x+"";
		params[1]=pt.y+"";
		
	}

	@Override
	public String getShapeInfo() {
		return "Intersection of "+parents[0].getName()+" & "+parents[1].getName();
	}

	
}
