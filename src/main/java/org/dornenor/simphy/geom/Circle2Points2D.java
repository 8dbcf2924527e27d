/*
 * Keeps a circle tied to two points: the first is the center and the distance to the second is the
 * radius. update recomputes it through Circle2D.set, and marks it undefined when either point is
 * undefined or null or the two coincide.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

/**
 * the Circle with O(point 0) as the center & point 1 on its circumference
 */
public class Circle2Points2D extends Circle2D 
{
	public Circle2Points2D(Point2D o, Point2D p)
	{
		parents = new Shape2D[] {o, p};
		update();
	}
	@Override
	public void update()
	{
		if(parents == null)
			return;
		if(!parents[0].isDefined() || !parents[1].isDefined())
		{
			isDefined = false;
			return;
		}
		Vector2 o, p;
		o = ((Point2D)parents[0]).pt;
		p = ((Point2D)parents[1]).pt;
		if(o == null || p == null || (o.equals(p)))
		{
			equationText = null;
			isDefined = false;
			return;
		} 
		super.set(o.x, o.y, p.distance(o));
	}
	@Override
	public String getShapeInfo() 
	{
	    return new StringBuilder("Circle through ").append(parents[1].getName())
	    .append(" & center ").append(parents[0].getName()).toString();
	}
	
}
