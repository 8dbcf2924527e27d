/*
 * Path whose vertices are Point2D parent shapes, with a string of flags marking which points are
 * arc middles. createPath builds Segment2Points2D and CircleArc3Points2D children tied to those
 * parents, and update copies the parents' current positions into vertices and hands them to
 * Path2D.createPath, which, finding curves already present, moves them in place and rebuilds the
 * fill.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;

import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.Vectors;
import org.dornenor.simphy.renderer.RenderUtilities;

public class PathNpoints2D extends Path2D
{
	/**
	 * arcInfo[i] is true when parent i is the middle point of an arc; vertices holds the parents'
	 * current positions.
	 */
	protected boolean[] arcInfo;
	protected Vector2[] vertices;

	public PathNpoints2D() { }

	public PathNpoints2D(Shape2D[] parent, String[] arcInfoParam)
	{
		this.params = arcInfoParam;

		parents = new Shape2D[parent.length];
		vertices = new Vector2[parent.length];
		arcInfo = new boolean[parent.length];
		for (int i = 0; i < parent.length; ++i)
		{
			parents[i] = parent[i];
			// Character i of arcInfoParam[0] gives the flag, '0' for a plain vertex and anything
			// else for an arc middle, so 0010 over four points draws an arc through points 1, 2
			// and 3.
			arcInfo[i] = arcInfoParam[0].charAt(i) != '0';
		}

		fillColor = ShapesManager.defaultFillColor.copy();
		drawColor = ShapesManager.defaultStrokeColor.copy();
		// The fill is half transparent.
		fillColor.a = 0.5f;
		createPath();
	}

	protected void createPath()
	{
		curves.clear();

		int nPoints = parents.length;
		Point2D startPt = (Point2D) parents[0], midPt, endPt;

		for (int i = 1; i < nPoints; ++i)
		{
			midPt = (Point2D) parents[i];

			if (!arcInfo[i])
			{
				// Compares references, so no edge joins a point to itself.
				if (startPt != midPt) curves.add(new Segment2Points2D(startPt, midPt));

				if (i == nPoints - 1 && nPoints > 2)   // to add last Segment
				{
					curves.add(new Segment2Points2D(midPt, (Point2D) parents[0]));
				}
				startPt = midPt;
				continue;
			}

			endPt = (Point2D) parents[(i + 1) % nPoints];

			if (Vectors.isCollinear(startPt.pt, midPt.pt, endPt.pt))
			{
				// Clearing the flag is permanent, so later updates treat this point as a vertex
				// even if it stops being collinear.
				arcInfo[i] = false;
				--i;   // retry this point as a segment
				continue;
			}

			CircleArc3Points2D arc = new CircleArc3Points2D(startPt, midPt, endPt);
			curves.add(arc);

			startPt = endPt;
			if (i < nPoints - 2) ++i;
		}

		update();
	}

	@Override
	public void update()
	{
		isDefined = false;

		// The path stays undefined while it has no parents or any parent point is undefined.
		if (parents.length < 1) return;

		for (Shape2D parent1 : parents)
		{
			if (!parent1.isDefined) return;
		}

		for (int i = 0; i < vertices.length; ++i)
			vertices[i] = ((Point2D) parents[i]).pt;

		super.createPath(vertices, arcInfo);
	}

	@Override
	public ArrayList<Curve2D> getCurves()
	{
		return curves;
	}

	@Override
	public String getEquation()
	{
		return null;
	}

	@Override
	public String getShapeInfo()
	{
		if (parents != null && parents[0] instanceof ParentShapeArray2D) return parents[0].getShapeInfo();
		return "Path from Pts";
	}

	@Override
	public void render(GL2 gl)
	{
		if (!isDefined) return;

		if (fillColor != null && fillPath.triangulate() != null)
		{
			RenderUtilities.setColor(gl, fillColor);
			fillPath.fill(gl);
		}

		if (drawColor != null)
		{
			RenderUtilities.setColor(gl, drawColor);
			for (Curve2D curve2d : curves)
			{
				curve2d.drawColor = drawColor;
				// An undefined arc is drawn as a straight line between its first and third parent
				// points.
				if (!curve2d.isDefined && curve2d instanceof CircleArc3Points2D)
				{
					Vector2 p1 = ((Point2D) curve2d.parents[0]).pt;
					Vector2 p2 = ((Point2D) curve2d.parents[2]).pt;
					RenderUtilities.drawLineSegment(gl, p1.x, p1.y, p2.x, p2.y, false);
				}
				else curve2d.render(gl);
			}
		}
	}

	@Override
	public boolean isSnapped(Vector2 p)
	{
		for (Curve2D c : curves)
			if (c.isSnapped(p)) return true;
		return false;
	}

	@Override
	public double distance(Vector2 p)
	{
		double min = Double.POSITIVE_INFINITY;
		for (Curve2D c : curves)
		{
			double d = c.distance(p);
			min = Math.min(d, min);
		}
		return min;
	}
}
