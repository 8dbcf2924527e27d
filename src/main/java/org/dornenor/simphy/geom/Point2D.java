/*
 * Base point shape: it holds a position vector, draws it as a filled and outlined circle with an
 * optional label, and answers snapping, distance and equality queries against that position.
 * Subclasses that build the point from other shapes override update to recompute pt. Here update
 * does nothing, so in this class pt is replaced only by the constructors and set.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class Point2D extends Shape2D{
	public Vector2 pt;
	protected double radius;
	/**
	 * Drag movement carried between mouseDragged calls by subclasses. They add each step to it and
	 * reset it to zero once the point really moves.
	 */
	Vector2 dragOffset=new Vector2();
	
	public Point2D(){
		this(0.0,0.0);
	}
	
	public Point2D(Vector2 v){
		this(v.x,v.y);
	}
	
	public Point2D(double x,double y){
		pt=new Vector2(x,y);
		isDefined=true;
		showName=true;  //points show their name by default
	}
	
	public void set(double x,double y){
		// A new vector is assigned rather than the old one mutated, so a Vector2 obtained earlier
		// from getPosition keeps the old coordinates.
		pt=new Vector2(x,y);
		isDefined=true;
	}
	
	public void setX(double x){ set(x,pt.y); }
	public void setY(double y){ set(pt.x,y); }
	/**
	 * Both getters report NaN while pt is null, a state that a subclass's update can leave behind.
	 */
	public double getX(){ return pt==null?Double.NaN:pt.x; }
	public double getY(){ return pt==null?Double.NaN:pt.y; }
	public Vector2 getPosition(){ return pt; }
	public void update(){  }

	@Override
	public String getEquation() {
		
		if (pt==null)
			return "??";
		
		return MathUtils.formatPoint(pt, true);
		
	}


	@Override
	public void render(GL2 g2d) {
		
		if (!isDefined() || pt==null)
			return;
		
		// The radius grows with strokeWidth and shrinks as RenderUtilities.scaleFactor grows;
		// strokeWidth 2 gives 5·PIXEL_SCALE_FACTOR/scaleFactor.
		double size=strokeWidth*2.5* RenderUtilities.PIXEL_SCALE_FACTOR/ RenderUtilities.scaleFactor;

		if (fillColor!=null){
			RenderUtilities.setColor(g2d, fillColor);
			RenderUtilities.fillCircleFromCenter(g2d, size, pt.x, pt.y);
		}
		
		if (drawColor!=null){
			float prev=RenderUtilities.setLineWidth(g2d, 0.6f*(float)strokeWidth);
			RenderUtilities.setColor(g2d, drawColor);
			// A selected point's outline is drawn at 90% of the fill radius, and the earlier line
			// width is restored after it so later drawing is unaffected.
			RenderUtilities.drawCircleFromCenter(g2d, selected?size*0.9:size, pt.x, pt.y,false,false);
			RenderUtilities.setLineWidth(g2d,prev);
		}
		
		if (showEqn || showName){
			// The label sits diagonally up and to the right, 0.75·SNAP_DISTANCE along each axis,
			// so it does not cover the marker.
			double r=Shape2D.SNAP_DISTANCE*0.75;
			Vector2 p2=pt.sum(r,r);
			renderInfo(g2d, p2,p2);
		}
		
	}
	
	@Override
	public boolean isSnapped(Vector2 pos) {
		
		if (!isDefined || pt==null)
			return false;
		
        if (pt.distance(pos)<SNAP_DISTANCE)
        	return true;
        
        return false;
        
	}
	
	public String toString(){
		return super.toString();
	}
	
@Override
public double distance(Vector2 p1) {
	
	// Undefined points report Double.MAX_VALUE, so any search for the nearest shape passes over
	// them.
	if (!isDefined() || p1==null || pt==null)
		return Double.MAX_VALUE;
	
    return pt.distance(p1);
    
}

public boolean equals(Object p){
	
	if (this==p)
		return true;
	
	// Two points are equal when their coordinates are equal, whatever their subclass or name.
	if (p instanceof Point2D && isDefined() && pt!=null)
		return pt.equals(((Point2D) p).pt);
	
	return false;
	
}

@Override
public String getShapeInfo() {

	if (parents!=null && parents[0] instanceof ParentShapeArray2D)
		return parents[0].getShapeInfo();   // points belonging to a shape array report the array's info
	
	return name+getEquation();
}

@Override
public boolean isFreeToMove() {
	return false;
}
}
