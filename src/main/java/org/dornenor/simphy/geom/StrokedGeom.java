/*
 * Turns a polyline into a flat list of triangle vertices, three per triangle, that paint it as a
 * thick stroke. getStrokeGeometry splits the path into corners: each interior vertex gets a join
 * from addJoin covering its two neighbouring half-segments, and the two ends get round or square
 * caps from addArc or addQuad. addJoin shifts each segment sideways by thickness on both sides, so
 * the stroke is twice thickness wide, and uses cross and intersect to find where the shifted edges
 * meet. The static tolerance is shared by intersect and addArc, and only the short overload resets
 * it, so a direct call to the long overload uses whatever value was set last.
 */
package org.dornenor.simphy.geom;

import java.util.ArrayList;

import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.Vectors;
import org.dornenor.simphy.renderer.RenderUtilities;

public class StrokedGeom
{
    /**
     * Threshold for near-parallel lines in intersect and for near half-turns in addArc; it starts
     * at 0.0001 and is overwritten on each call to the short overload.
     */
    static double tolerance = 0.0001;
    
    /**
     * Uses round joins, round caps and a miter limit of 10; tolerance first becomes a tenth of
     * thickness, e.g. 0.2 for a thickness of 2.
     */
    public static ArrayList<Vector2> getStrokeGeometry(Vector2 [] points, float thickness)
    {
        tolerance = (thickness / 10);
        return getStrokeGeometry(points, "round", "round", thickness, 10);
    }
    
    
    /*
     * Triangulates a polyline of the given thickness.
     * The result is a flat list of vertices, three per triangle.
     */
    public static ArrayList<Vector2> getStrokeGeometry(Vector2 [] v, String joinStyle, String capStyle,
            float thickness, float miterLimit)
    {
    	// Fewer than two points return an empty list, which also keeps the cap code below from
    	// reading faces.get(0) on an empty list.
    	if(v.length < 2)
    	{
    		return new ArrayList<Vector2>();
    	}
        ArrayList<Vector2> faces = new ArrayList();
        ArrayList<Vector2> nodes = new ArrayList();
        boolean degenerate = false;        
   
    	// A single segment is drawn as a join whose corner is its own midpoint; the three points
    	// are collinear, so intersect returns null, addJoin takes its two-quad branch, and the
    	// faces still start and end in the layout the caps read.
    	if (v.length == 2) 
    	{
            addJoin(v[0], Vectors.midPoint(v[0], v[1]), v[1], faces, thickness, "bevel", miterLimit);
        }
        else 
        {
            // nodes holds one point per segment: the first and last input points and, between
            // them, the midpoint of each interior segment, e.g. v0, mid(v1,v2), v3 for four
            // points.
            for (int i = 0; i < v.length - 1; i++) 
			{
                if (i == 0) 
                {
                    nodes.add(v[0].copy());
                    
                } else if (i == v.length - 2) 
                {
                    nodes.add(v[v.length - 1].copy());
                    // last node
                } 
                else 
                {
                    nodes.add(Vectors.midPoint(v[i],v[i + 1]));
                }
            }
            // Consecutive nodes bracket exactly one input vertex v[i], so each join draws the
            // half-segments on either side of it and neighbouring joins meet at the shared
            // midpoint.
            for (int i = 1; i < nodes.size(); i++)
            {
                addJoin(nodes.get(i - 1), v[i], nodes.get(i), faces, thickness, joinStyle, miterLimit);
            }
        }

        // add caps
        if (!degenerate)
        {
            // Compared by content, so any string equal to a literal such as "round"
            // matches.
            if ("round".equals(capStyle)) 
            {
                // Faces 0 and 1 are the two edge points beside v[0], and the last and third-last
                // faces are the two beside the final vertex; they are read before any cap is
                // added, because addArc appends to faces and would shift the end indices.
                Vector2 o0 = faces.get(0);
                Vector2 i0 = faces.get(1);
                // o1 and o2 only choose the sweep side in addArc, which matters here because the
                // two edge points at a cap lie a half-turn apart around the end point.
                Vector2 o1 = v[1];
                Vector2 i1 = faces.get(faces.size() - 1);
                Vector2 i2 = faces.get(faces.size() - 3);
                Vector2 o2 = v[v.length - 2];
                addArc(v[0], o0, i0, o1, faces);
                addArc(v[v.length - 1], i1, i2, o2, faces);
            } 
            else if ("square".equals(capStyle)) 
            {
                // Read before the first addQuad appends, for the same index reason as the round
                // caps.
                Vector2 o0 = faces.get(faces.size() - 1);
                Vector2 i0 = faces.get(faces.size() - 3);
                // Each square cap pushes the end edge outward along the segment, away from the
                // neighbouring point, by the distance from the end point to its edge point, which
                // is thickness.
                addQuad(faces.get(0), faces.get(1), v[0].difference(v[1]).getNormalized().multiply(v[0].difference(faces.get(0)).getMagnitude()), faces);
                addQuad(o0, i0, v[v.length - 1].difference(v[v.length - 2]).getNormalized().multiply(i0.difference(v[v.length - 1]).getMagnitude()), faces);
            }
        }

        return faces;
    }

    /**
     * Appends the two triangles (o0, o0+q, o1+q) and (o1, o1+q, o0), together the rectangle
     * between edge o0-o1 and that edge shifted by q.
     */
    private static void addQuad(Vector2 o0, Vector2 o1, Vector2 q,ArrayList<Vector2>faces) 
    {
        faces.add(o0.copy());
        faces.add(o0.sum(q));
        faces.add(o1.sum(q));
        faces.add(o1.copy());
        faces.add(o1.sum(q));
        faces.add(o0.copy());
    }

    /**
     * Appends a fan of triangles centred on c over the arc of radius |c-s| between s and e, with m
     * used only to pick the side for a half-turn; a zero radius adds nothing.
     */
    private static void addArc(Vector2 c, Vector2 s, Vector2 e, Vector2 m,ArrayList<Vector2>faces) 
    {
        double r = c.distance(s);
        if (r == 0)
        {
        	return;
        }
        // The sweep starts at e's angle and runs through th = t2 - t1 towards s; the loops shift
        // one angle by 2π until the gap is under π minus tolerance, so the shorter way round is
        // taken: t1 = 3 and t2 = -3 give t1 ≈ -3.28 and th ≈ 0.28, while startAngle stays 3, the
        // same direction.
        double t1 = Math.atan2(e.y - c.y, e.x - c.x);
        double t2 = Math.atan2(s.y - c.y, s.x - c.x);
        double startAngle = t1;

        if (t2 > t1) {
            while (t2 - t1 >= Math.PI - tolerance) 
            {
                t2 -= 2 * Math.PI;
            }
        }
        else {
            while (t1 - t2 >= Math.PI - tolerance) 
            {
                t1 -= 2 * Math.PI;
            }
        }
        double th = t2 - t1;

  

        // precondition arcs:
        if ((Math.abs(th) >= Math.PI - tolerance) && Math.abs(th) <= Math.PI + tolerance) 
        {
            // For a half-turn both ways are equally short, so the sign of th comes from c - m:
            // with x exactly 0 it is negated only when y is positive, otherwise only when x is at
            // least -tolerance.
            Vector2 cm = c.difference(m);
            if (cm.x == 0) {
                if (cm.y > 0) 
                {
                    th = -th;
                }
            }
            else 
            {
                if (cm.x >= -tolerance) 
                {
                    th = -th;
                }
            }
        }

        // One segment per 7 units of arc length times RenderUtilities.scaleFactor, plus one so
        // even a tiny arc gets a triangle: th = π, r = 1 and a scaleFactor of 20 give 62.8 / 7 =
        // 8.97, truncated to 8, so 9 segments.
        int segs = ((int) (Math.abs(th * r * RenderUtilities.scaleFactor) / 7.0) >> 0) + 1;
        double dt = th / segs;
        for (int i = 0; i < segs; i++) 
        {
            faces.add(new Vector2(c.x,c.y));
            faces.add(new Vector2(c.x + r * Math.cos(startAngle + dt * i),c.y + r * Math.sin(startAngle + dt * i)));
            faces.add(new Vector2(c.x + r * Math.cos(startAngle + dt * (1 + i)),c.y + r * Math.sin(startAngle + dt * (1 + i))));
        }
    }

    /**
     * Twice the signed area of triangle o, a, b; its sign tells which way the path o, a, b turns,
     * and collinear points give 0.
     */
    private static double cross(Vector2 o, Vector2 a, Vector2 b)
    {
        return (a.x - o.x) * (b.y - o.y) - (b.x - o.x) * (a.y - o.y);
        
    }

    private static Vector2 intersect(Vector2 p, Vector2 q, Vector2 r, Vector2 s)
    {
        // intersection of line pq with line rs, null if they are parallel
        double A1 = q.y - p.y;
        double B1 = p.x - q.x;
        double C1 = A1 * p.x + B1 * p.y;
        double A2 = s.y - r.y;
        double B2 = r.x - s.x;
        double C2 = A2 * r.x + B2 * r.y;
        // Each line is solved as A x + B y = C by Cramer's rule; a determinant within ±tolerance
        // counts as parallel, so the shifted edges of a nearly straight corner give null instead
        // of a far-off point.
        double det = A1 * B2 - A2 * B1;
        if (det > -tolerance && det < tolerance) 
        {
            return null;
        }
        return new Vector2((B2 * C1 - B1 * C2) / det, (A1 * C2 - A2 * C1) / det);
    }

    /**
     * Draws half-segments a-b and b-c and the join that fills the gap between them at b; in both
     * branches the last six vertices are the two triangles of b-c ending at c, which the caps
     * read.
     */
    private static void addJoin(Vector2 a, Vector2 b, Vector2 c, ArrayList<Vector2>faces, double thickness, String joinStyle, double miterLimit) 
    {

        // offsets: each segment rotated 90 degrees, normalized and scaled by thickness
        Vector2 ab = b.difference(a);
        Vector2 bc = c.difference(b);
        Vector2 ab_xform = ab.right().getNormalized().multiply(thickness);
        Vector2 bc_xform = bc.right().getNormalized().multiply(thickness);

        // flip the offsets depending on the turn direction
        if(cross(a, b, c) > 0)
        {
            // negate both
            ab_xform.negate(); 
            bc_xform.negate();
        }

        // After the flip both offsets lie on the same side of the turn; p is where the two shifted
        // edges on that side meet, and b - d mirrors it across b to the crossing of the opposite
        // edges. With no meeting point incr stays at Double.MAX_VALUE.
        Vector2 p = intersect(a.sum(ab_xform), b.sum(ab_xform), c.sum(bc_xform), b.sum(bc_xform));
        Vector2 d = null;
        double incr = Double.MAX_VALUE;
        if (p != null) 
        {
           d = p.difference(b);
           incr = d.getMagnitude();
        }

        // Miter length in units of thickness, truncated: a right angle gives incr = thickness·√2,
        // so miter = 1, while a null p makes the cast saturate to Integer.MAX_VALUE, so a limit
        // such as 10 selects bevel.
        int miter = (int) (incr / thickness);

        double inboardA = a.difference(b).getMagnitude();
        double inboardB = b.difference(c).getMagnitude();

        // Example: thickness 1 at a right angle gives incr ≈ 1.41, so a half-segment of length 1
        // takes this branch, as does any corner where p is null.
        if (incr > inboardA || incr > inboardB) {
            // the offset lines meet beyond one of the segments,
            // so both segments are drawn as plain quads around b
            faces.add(a.sum(ab_xform));
            faces.add(a.difference(ab_xform));
            faces.add(b.sum(ab_xform));

            faces.add(a.difference(ab_xform));
            faces.add(b.sum(ab_xform));
            faces.add(b.difference(ab_xform));

            if ("round".equals(joinStyle)) 
            {
                addArc(b, b.sum(ab_xform), b.sum(bc_xform), c, faces);
            }
            else if("bevel".equals(joinStyle) || ("miter".equals(joinStyle) && miter >= miterLimit))
            {
                faces.add(b.copy());
                faces.add(b.sum(ab_xform));
                faces.add(b.sum(bc_xform));
            }
            else if("miter".equals(joinStyle) && miter < miterLimit && p != null)
            {
                faces.add(b.sum(ab_xform));
                faces.add(b.copy());
                faces.add(p);

                faces.add(b.sum(bc_xform));
                faces.add(b.copy());
                faces.add(p);
            }
            faces.add(c.sum(bc_xform));
            faces.add(b.difference(bc_xform));
            faces.add(b.sum(bc_xform));

            faces.add(c.sum(bc_xform));
            faces.add(b.difference(bc_xform));
            faces.add(c.difference(bc_xform));
        }
        else
        {

            // Each half-segment is a quad whose far side ends at the shared corner b - d, so the
            // halves meet without overlap and the join only fills the wedge between b plus each
            // offset.
            faces.add(a.sum(ab_xform));
            faces.add(a.difference(ab_xform));
            faces.add(b.difference(d));

            faces.add(a.sum(ab_xform));
            faces.add(b.difference(d));
            faces.add(b.sum(ab_xform));

            // The two triangles on either side of the fan link b to b - d, so the arc and the
            // quads meet without a gap.
            if ("round".equals(joinStyle))
            {
            	Vector2 arcStart = b.sum(ab_xform);
            	Vector2 arcEnd = b.sum(bc_xform);
            	Vector2 center = b.difference(d);
            	Vector2 pivot = b;
                faces.add(arcStart);
                faces.add(pivot.copy());
                faces.add(center);

                addArc(pivot, arcStart, arcEnd, center, faces);

                faces.add(pivot.copy());
                faces.add(arcEnd.copy());
                faces.add(center.copy());

            }
            else if("bevel".equals(joinStyle) || ("miter".equals(joinStyle) && miter >= miterLimit))
            {
		        // fill the gap between the 2 verts on the outside of the join
                faces.add(b.sum(ab_xform));
                faces.add(b.sum(bc_xform));
                faces.add(b.difference(d));
            }
            // Only a miter style below the limit enters, so no second join is added; p is non-null
            // here because this branch requires a finite incr.
            if("miter".equals(joinStyle) && miter < miterLimit)
            {
                faces.add(p);
                faces.add(b.sum(ab_xform));
                faces.add(b.sum(bc_xform));
            }

            faces.add(c.sum(bc_xform));
            faces.add(b.difference(d));
            faces.add(b.sum(bc_xform));

            faces.add(c.sum(bc_xform));
            faces.add(b.difference(d));
            faces.add(c.difference(bc_xform));
        }
    }
}
