/*
 * Builds a closed outline from a sequence of points, joining them with Segment2D edges or
 * CircleArc2D arcs through flagged middle points, and keeps those curves as its children.
 * createPath builds the curve list on the first call and on later calls moves the existing curves
 * to the new positions, then, when a fill colour is set, traces the same outline into fillPath.
 * Rendering fills that path and draws each curve, while snapping and distance use the nearest
 * curve.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;

import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.Vectors;
import org.dornenor.simphy.renderer.RenderUtilities;

public class Path2D extends ParentShapeArray2D
{
	/**
	 * fillPath holds the outline for filling; curves is both the drawn geometry and the child
	 * list.
	 */
	org.dornenor.simphy.gfx.Path2D fillPath = new org.dornenor.simphy.gfx.Path2D();
	protected ArrayList<Curve2D> curves = new ArrayList<Curve2D>();

	// condition[i] marks points[i] as the middle point of an arc through its neighbours.
	public void createPath(Vector2[] points, boolean[] condition)
	{
		isDefined = false;

		// Fewer than two points leaves the path undefined.
		if (points.length < 2) return;

		fillPath.beginPath();

		int nPoints = points.length;
		Vector2 startPt = points[0], midPt, endPt;
		// Example with four points and only condition[2] set: edge p0-p1, arc p1-p2-p3, then
		// closing edge p3-p0.
		if (curves.size() <= 0)    // initialise once
		{
			for (int i = 1; i < nPoints; ++i)
			{
				midPt = points[i];

				if (!condition[i])
				{
					// Skipped when the previous point was an arc middle, because that arc already
					// ends at this point.
					if (!condition[i - 1]) curves.add(new Segment2D(startPt, midPt));

					if (i == nPoints - 1 && nPoints > 2)   // to add last segment
					{
						curves.add(new Segment2D(midPt, points[0]));
					}
					startPt = midPt;
					continue;
				}

				endPt = points[(i + 1) % nPoints];

				// Collinear or degenerate arcs become a straight segment from start to end, still
				// consuming the middle point.
				if (Vectors.isCollinear(startPt, midPt, endPt))
				{
					curves.add(new Segment2D(startPt, endPt));
					startPt = endPt;
					// Skips the end point, except when it is the last point, which must still be
					// visited to add the closing edge.
					if (i < nPoints - 2) ++i;
					continue;
				}

				CircleArc2D arc = new CircleArc2D();
				arc.set(startPt, midPt, endPt);
				if (!arc.isDefined)
				{
					curves.add(new Segment2D(startPt, endPt));
					startPt = endPt;
					if (i < nPoints - 2) ++i;
					continue;
				}
				curves.add(arc);
				startPt = endPt;
				if (i < nPoints - 2) ++i;
			}
		}
		else     // update to reflect last known positions
		{
			// Each segment consumes one point, or two where it stands in for an arc, and each arc
			// two, in the order of the first build.
			// Any curve that is not a Segment2D is taken to be a CircleArc2D.
			for (int i = 0, j = 0; j < nPoints && i < curves.size(); ++j)
			{
				Curve2D curve = curves.get(i++);
				// A segment followed by a flagged point stood in for an arc, so it spans two
				// points.
				if (curve instanceof Segment2D && j + 1 < nPoints && condition[j + 1])
				{
					((Segment2D) curve).set(points[j], points[(j + 2) % nPoints]);
					j++;
				}
				else if (curve instanceof Segment2D) ((Segment2D) curve).set(points[j], points[(j + 1) % nPoints]);
				else
				{
					((CircleArc2D) curve).set(points[j], points[(j + 1) % nPoints], points[(j + 2) % nPoints]);
					j++;
				}
			}
		}

		if (fillColor != null)
		{
			fillPath.beginPath();
			Vector2 lastPt = points[0];
			fillPath.moveTo((float) lastPt.x, (float) lastPt.y);

			for (Curve2D curve2d : curves)
			{
				if (curve2d instanceof Segment2D)
				{
					Segment2D edge = (Segment2D) curve2d;
					lastPt = edge.p1;
					endPt = edge.p2;
					fillPath.lineTo((float) endPt.x, (float) endPt.y);
					continue;
				}

				CircleArc2D arc = (CircleArc2D) curve2d;
				midPt = arc.center();

				// Undefined arcs and arcs spanning under 0.01 in parameter are filled as a
				// straight line to their last point.
				if (!arc.isDefined || Math.abs(arc.endParameter - arc.startParameter) < 0.01)
				{
					endPt = curve2d.lastPoint();
					fillPath.lineTo((float) endPt.x, (float) endPt.y);
				}
				else fillPath.arc((float) midPt.x, (float) midPt.y, (float) arc.radius, (float) (arc.startAngle), (float) (arc.startAngle + arc.angleExtent), !arc.isDirect());
			}

			fillPath.closePath();

		}
		isDefined = true;
	}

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
		return "Path2D";
	}

	@Override
	public void render(GL2 gl)
	{
		if (!isDefined) return;

		// Filling is skipped when fillPath cannot be triangulated.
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
				// Each curve takes the path's draw colour before drawing.
				curve2d.drawColor = drawColor;
				if (!curve2d.isDefined && curve2d instanceof CircleArc2D) curve2d.render(gl);
				else curve2d.render(gl);
			}
		}
	}

	@Override
	public boolean isSnapped(Vector2 p)
	{
		for (Curve2D c : curves)
		{
			if (c.isSnapped(p)) return true;
		}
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

	// returns number of curves in path
	@Override
	public int getChildrenCount()
	{
		return curves.size();
	}

	@Override
	public Shape2D getChild(int n)
	{
		// Returns null past the end, which ends the child loop in
		// ParentShapeArray2D.onAddShapeToSimulation.
		if (n >= curves.size()) return null;
		return curves.get(n);
	}

	@Override
	public String getChildInfo(int n)
	{
		if (n >= curves.size()) return null;
		// Anything that is not a Line2D is reported as an arc.
		if (curves.get(n) instanceof Line2D) return "Edge";
		else return "arc";
	}
}
