package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class PointProjection2D extends Point2D{

	public PointProjection2D(Curve2D line,Point2D pt){
		parents=new Shape2D[]{line,pt};
		params=null;
		update();
	}
	
	@Override
	public void update() {
		
		if (!parents[0].isDefined() || !parents[1].isDefined()){
			isDefined=false;
			return;
		}
		
		Vector2 pt2=((Point2D)parents[1]).pt;
		
		// The foot is the curve point at the parameter that t returns for the source
		// point.
		double f=((Curve2D)parents[0]).t(pt2);
		Vector2 foot=((Curve2D)parents[0]).point(f);
		// A null foot leaves pt and isDefined as they were.
		if (foot!=null){
			pt=foot;
			isDefined=true;
		}
		
	}
	
	@Override
	public String getShapeInfo() {
		return "Foot of "+parents[1].getName()+" on "+parents[0].getName();
	}
	
}
