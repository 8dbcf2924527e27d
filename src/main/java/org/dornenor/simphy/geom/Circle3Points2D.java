/*
 * Keeps the circle through three points, recomputed by update. Every early return leaves it
 * undefined, covering undefined or collinear points. Otherwise the center is where the
 * perpendicular bisectors of AB and BC meet.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.Vectors;

/**
 * the circle passing through 3 points
 */
public class Circle3Points2D extends Circle2D
{
	public Circle3Points2D(Point2D p1, Point2D p2, Point2D p3)
	{
		parents = new Shape2D[] {p1, p2, p3};
		update();
	}
	@Override
	public void update()
	{
		equationText = null;
		isDefined = false;
		if(!parents[0].isDefined() || !parents[1].isDefined() || !parents[2].isDefined())
			return;
		Vector2 a, b, c;
		a = ((Point2D)parents[0]).pt;
		b = ((Point2D)parents[1]).pt;
		c = ((Point2D)parents[2]).pt;
		if(Vectors.isCollinear(a, b, c))
			return;
		Vector2 c1;
		// Each bisector passes through a side's midpoint, perpendicular to it: (0,0), (2,0), (0,2)
		// meet at (1,1), radius √2.
		Vector2[] cen = CurveUtils.LineLineIntersection(
				new Line2D(new Vector2((a.x + b.x)/2, (a.y + b.y)/2), a.to(b).right()),
				new Line2D(new Vector2((b.x + c.x)/2, (b.y + c.y)/2), b.to(c).right()));
		if(cen == null)
			return;
		c1 = cen[0];
		super.set(c1.x, c1.y, c1.distance(a));
	}
	@Override
	public String getShapeInfo() 
	{
	    return new StringBuilder("Arc through Points ").append(parents[0].getName()).append(" , ").
	    		append(parents[1].getName()).append(" , ").append(parents[2].getName()).toString();
	}
	
}
