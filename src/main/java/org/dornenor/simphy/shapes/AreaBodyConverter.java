/*
 * Bridges dyn4j bodies and java.awt Area geometry. Fixtures are turned into polygons, placed in
 * world space and merged into Areas, Area boolean operations combine or cut them, and toConvexes
 * walks the resulting outline to rebuild convex pieces for new or edited SimphyBody objects.
 * Converted world-space pieces are shifted and rotated back toward a body frame before being
 * attached. A second path splits bodies along a ray: fixtures are cut or sorted by side, regrouped
 * into touching clusters, and each cluster becomes a new body that copies the parent's look,
 * motion and joints. The static tolerance and AppSettings.timeStep govern polygon conversion, path
 * flattening and size thresholds.
 */
package org.dornenor.simphy.shapes;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dyn4j.collision.Fixture;
import org.dyn4j.collision.narrowphase.DistanceDetector;
import org.dyn4j.collision.narrowphase.Gjk;
import org.dyn4j.collision.narrowphase.Separation;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.RaycastResult;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Ray;
import org.dyn4j.geometry.Shape;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Triangle;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.decompose.Decomposer;
import org.dyn4j.geometry.decompose.EarClipping;
import org.dyn4j.geometry.decompose.SweepLine;
import org.dyn4j.geometry.GeometryUtil;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.logging2.TaggedLogger;
import org.dornenor.simphy.renderer.Brush;

/**
 * Converts between dyn4j bodies and java.awt areas for constructive area geometry.
 */
public final class AreaBodyConverter
{

    /**
     * Passed to GeometryUtil.shapeToPolygon by the shape-to-polygon conversions in this class; it
     * is public and mutable, so a change affects all later conversions. The tolerance parameters
     * of combineAreas and carveCircle shadow it only inside those methods.
     */
    public static int tolerance = 30;
    private static TaggedLogger log = TaggedLogger.forTag(AreaBodyConverter.class.getName());

    /**
     * Returns a single Area bounded by the polygon outline of the shape, in the shape's own
     * coordinates with no body transform, or null when shapeToPolygon gives null; the polygon is
     * not split into convex parts here.
     */
    public static Area decomposeToConvex(Shape shape)
    {
        Polygon polygon = null;
        polygon = GeometryUtil.shapeToPolygon(shape, tolerance);
        if (polygon != null)
        {
            GeneralPath p = new GeneralPath();
            // Starts the path at the first vertex, so the polygon must have at least one vertex;
            // the loop then joins the rest in stored order.
            p.moveTo(polygon.getVertices()[0].x, polygon.getVertices()[0].y);
            for (int i = 1; i < polygon.getVertices().length; i++)
            {
                p.lineTo(polygon.getVertices()[i].x, polygon.getVertices()[i].y);
            }
            // Closing the path joins the last vertex back to the first, so the Area encloses the
            // whole polygon even though the vertex list does not repeat its start.
            p.closePath();
            return new Area(p);
        }
        return null;
    }

    /**
     * Builds the fixture's polygon outline in body-local coordinates, as decomposeToConvex does,
     * then moves it into world space with the body's current rotation and translation; null when
     * the shape yields no polygon.
     */
    public static Area fixtureToArea(Body body, Fixture fixture)
    {
        Polygon polygon = null;
        polygon = GeometryUtil.shapeToPolygon(fixture.getShape(), tolerance);
        if (polygon != null)
        {
            GeneralPath p = new GeneralPath();
            p.moveTo(polygon.getVertices()[0].x, polygon.getVertices()[0].y);
            for (int i = 1; i < polygon.getVertices().length; i++)
            {
                p.lineTo(polygon.getVertices()[i].x, polygon.getVertices()[i].y);
            }
            p.closePath();
            Area a = new Area(p);
            AffineTransform t = AffineTransform.getRotateInstance(body.getTransform().getRotationAngle());
            // preConcatenate makes the translation act after the rotation, giving world =
            // translate(rotate(local)). Example: local (1,0) with angle 90 degrees and translation
            // (5,2) rotates to (0,1) and ends at (5,3); concatenating the other way would rotate
            // the translation as well.
            t.preConcatenate(AffineTransform.getTranslateInstance(body.getTransform().getTranslationX(), body.getTransform().getTranslationY()));
            a.transform(t);
            return a;
        }
        return null;
    }

    /**
     * Unions the world-space areas of all fixtures. Returns null only for a body without fixtures;
     * if every fixture conversion gives null the result is an empty Area rather than null.
     */
    public static Area bodyToArea(Body body)
    {
        if (body.getFixtureCount() == 0)
        {
            return null;
        }
        Area area = new Area();
        for (int v = 0; v < body.getFixtureCount(); v++)
        {
            Area fixtureArea = fixtureToArea(body, body.getFixture(v));
            if (fixtureArea != null)
            {
                area.add(fixtureArea);
            }
        }
        return area;
    }

    /**
     * Turns a shape outline, usually an Area, into convex pieces. Each subpath is converted when
     * the next MOVETO or CLOSE arrives: three cleansed points make a Triangle, more go to ear
     * clipping, fewer are dropped. Points left after the last segment, which happens when the
     * final subpath is never closed, are simplified and split by a sweep line. Returns null only
     * when that last sweep-line step throws; ear-clipping failures are logged and that subpath is
     * skipped.
     */
    public static Convex[] toConvexes(java.awt.Shape shape)
    {
        List<Convex> polygonList = new ArrayList<Convex>();
        Decomposer decomposer = new EarClipping();
        Decomposer sweepLineDecomposer = new SweepLine();
        // The identity transform leaves coordinates unchanged and the flatness argument makes the
        // iterator replace curves with straight segments, so only MOVETO, LINETO and CLOSE need
        // handling, with seg[0] and seg[1] holding each end point.
        PathIterator pi = shape.getPathIterator(AffineTransform.getTranslateInstance(0, 0), AppSettings.timeStep);
        float[] seg = new float[6];
        ArrayList<Vector2> vertList = new ArrayList<Vector2>();
        Set<String> set = new LinkedHashSet<String>(); // Preserves insertion order. Used to remove duplicates
        while (!pi.isDone())
        {
            // currentSegment writes no coordinates for SEG_CLOSE, so on CLOSE seg still holds the
            // previous end point; that point is already listed and is skipped, and after the clear
            // it is added again as the first entry of the next list, where the following MOVETO
            // flushes it as a two-point list that yields nothing.
            int type = pi.currentSegment(seg);
            if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_CLOSE)
            {
                Vector2 vertex = new Vector2(seg[0], seg[1]);
                // Vertices are compared by their toString text, so any repeat within the current
                // subpath, not only a consecutive one, is dropped and the first occurrence keeps
                // its place.
                if (!set.contains(vertex.toString()))
                {
                    vertList.add(vertex);
                    set.add(vertex.toString());
                }
                // Example: MOVETO(0,0), LINETO(1,0), LINETO(1,1), LINETO(0,1), CLOSE has four
                // points listed when CLOSE arrives; the repeated (0,1) is skipped and four
                // vertices go to ear clipping. The count is taken after Geometry.cleanse, so the
                // Triangle-or-decompose choice uses the cleansed vertices.
                Vector2[] vertices = vertList.toArray(new Vector2[0]);
                vertices = Geometry.cleanse(vertices);
                if (vertices.length == 3)
                {
                    polygonList.add(new Triangle(vertices[0], vertices[1], vertices[2]));
                }
                else if (vertices.length > 3)
                {
                    try
                    {
                        polygonList.addAll(decomposer.decompose(vertices));
                    }
                    catch (Exception e)
                    {
                        // The log reports the raw point count, which can differ from the cleansed
                        // count that was decomposed.
                        log.error("Error in creating Poly: numVertices=" + vertList.size() + " Because.." + e.getMessage());
                    }
                }
                // Clearing both the list and the key set starts the next subpath fresh, so a point
                // shared by two subpaths is kept in each.
                vertList.clear();
                set.clear();
            }
            // Runs for every segment, including the MOVETO or CLOSE just handled, so a MOVETO
            // point becomes the first vertex of the new subpath.
            Vector2 vertex = new Vector2(seg[0], seg[1]);
            if (!set.contains(vertex.toString()))
            {
                vertList.add(vertex);
                set.add(vertex.toString());
            }
            pi.next();
        }
        Vector2[] vertices = vertList.toArray(new Vector2[0]);
        vertices = Geometry.cleanse(vertices);
        // The check uses the raw list size, not the cleansed length. After a final CLOSE the list
        // holds only the carried-over point, so this branch runs only for a trailing unclosed
        // subpath.
        if (vertList.size() > 2)
        {
            // Before sweep-line decomposition the outline goes through ShapeBodies.simplify with a
            // tolerance of one fifteenth of AppSettings.timeStep.
            List<Vector2> simplerShape = ShapeBodies.simplify(Arrays.asList(vertices), AppSettings.timeStep / 15.0);
            vertices = simplerShape.toArray(new Vector2[0]);
            try
            {
                polygonList.addAll(sweepLineDecomposer.decompose(vertices));
            }
            catch (Exception e)
            {
                log.error("Error in creating Poly:" + vertList.size() + ".." + e.getMessage());
                // A failure here discards the pieces already collected from earlier subpaths and
                // returns null, which callers in this class test before using the array.
                return null;
            }
        }
        return polygonList.toArray(new Convex[0]);
    }

    /**
     * Lists the end point of every flattened segment in path order with no deduplication. MOVETO
     * and CLOSE entries appear twice, and a CLOSE entry repeats the previous point because
     * currentSegment leaves seg unchanged for SEG_CLOSE. Example: MOVETO A, LINETO B, LINETO C,
     * CLOSE gives A, A, B, C, C, C.
     */
    public static ArrayList<Vector2> collectVertices(java.awt.Shape shape)
    {
        ArrayList<Convex> polygonList = new ArrayList<Convex>();
        Decomposer decomposer = new EarClipping();
        Decomposer sweepLineDecomposer = new SweepLine();

        PathIterator pi = shape.getPathIterator(AffineTransform.getTranslateInstance(0, 0), AppSettings.timeStep);
        float[] seg = new float[6];

        ArrayList<Vector2> vertList = new ArrayList<Vector2>();

        while (!pi.isDone())
        {
            int type = pi.currentSegment(seg);
            if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_CLOSE)
            {
                vertList.add(new Vector2(seg[0], seg[1]));
            }
            vertList.add(new Vector2(seg[0], seg[1]));
            pi.next();
        }
        int num = vertList.size();
        return vertList;
    }

    /**
     * Builds a body from the convex pieces of the shape. A first body exists only to compute the
     * centre of mass; the final body is rebuilt from the same Convex objects. With move set,
     * pieces are shifted so the centre of mass sits at the local origin and the body is translated
     * back by the same amount, keeping the shape's world position. Example: centre (4,3) shifts
     * each piece by (-4,-3) and the body by (4,3). When decomposition gives null or nothing, an
     * empty body is returned.
     */
    public static SimphyBody createBody(java.awt.Shape shape, boolean move)
    {
        Convex[] polys = toConvexes(shape);
        SimphyBody body = new SimphyBody();
        if (polys != null && polys.length > 0)
        {
            for (Convex p : polys)
            {
                BodyFixture fixture = new BodyFixture(p);
                fixture.setUserData("Polygon");
                body.addFixture(fixture);
            }
            body.setMassData(MassType.NORMAL);
            // center holds the negated centre of mass computed by setMassData just above, so that
            // call must come first.
            Vector2 center = body.getWorldCenter().copy().getNegative();
            // The temporary body is discarded; its fixtures wrap the same Convex objects that are
            // moved in place below.
            body = new SimphyBody();
            for (Convex p : polys)
            {
                if (move)
                {
                    p.translate(center);
                }
                BodyFixture fixture = new BodyFixture(p);
                // dyn4j's Triangle is a Polygon, so both Triangle pieces and three-vertex polygons
                // from decomposition are labelled Triangle.
                if (p instanceof Polygon && ((Polygon)p).getVertices().length == 3)
                {
                    fixture.setUserData("Triangle");
                }
                else
                {
                    fixture.setUserData("Polygon");
                }
                body.addFixture(fixture);
            }
            body.setName("Polygon");
            if (move)
            {
                body.translate(center.getNegative());
            }
        }
        return body;
    }

    /**
     * Applies the operation chosen by op (0 union, 1 intersection, 2 subtraction, 3 exclusive or;
     * any other value leaves area1 as is) and returns the result's convex pieces, or null when the
     * result is empty or its outline fails to convert. Both areas may be changed in place. Op 2
     * computes area2 minus area1 and leaves area1 itself unmodified, which lets callers reuse
     * their first area for several fixtures.
     */
    public static Convex[] combineAreas(Area area1, Area area2, int op, double tolerance)
    {
        Area extra = null;
        switch (op)
        {
            case 0:
                area1.add(area2);
                break;
            case 1:
                area1.intersect(area2);
                break;
            case 2:
                // Subtracting area2 from a copy tests whether area1 lies entirely within area2;
                // only then can removing area1 leave area2 enclosing a hole.
                Area backup = new Area(area1);
                backup.subtract(area2);
                if (backup.isEmpty())
                {
                    area2.subtract(area1);
                    Rectangle2D bounds = area2.getBounds2D();
                    // A strip 0.2 high spanning area2's bounds through its vertical centre is cut
                    // out and kept separately as extra, so the remainder splits into parts.
                    // Example: area2 the square (0,0)-(10,10) minus area1 (4,4)-(6,6): the strip
                    // is y 4.9 to 5.1, extra becomes strips at x 0-4 and 6-10, and area2 becomes
                    // two U shapes without a hole.
                    Area jaw = new Area(new Rectangle2D.Double(bounds.getMinX(), bounds.getCenterY() - 0.1, bounds.getWidth(), 0.2));
                    extra = new Area(area2);
                    extra.intersect(jaw);
                    area2.subtract(jaw);
                }
                else
                {
                    area2.subtract(area1);
                }
                // The subtraction result replaces area1 from here on, so the emptiness test and
                // conversion below work on area2 minus area1.
                area1 = area2;
                break;
            case 3:
                area1.exclusiveOr(area2);
                break;
        }
        Convex[] convexes = null;
        if (area1.isEmpty())
        {
            return null;
        }
        convexes = toConvexes(area1);
        Convex[] extraConvexes = null;
        // Strip pieces are appended after the main pieces, and only when the main conversion
        // produced some; extra is non-null only on the enclosed-subtraction path.
        if (convexes != null && convexes.length > 0 && extra != null)
        {
            extraConvexes = toConvexes(extra);
            if (extraConvexes != null && extraConvexes.length > 0)
            {
                Convex[] mergedConvexes = Arrays.copyOf(convexes, convexes.length + extraConvexes.length);
                System.arraycopy(extraConvexes, 0, mergedConvexes, convexes.length, extraConvexes.length);
                convexes = mergedConvexes;
            }
        }
        return convexes;
    }

    /**
     * Performs the same boolean step as combineAreas, then builds a body around body2: each piece
     * is moved by body2's negated world centre and rotated by minus body2's angle, mass is set,
     * and the body is then rotated by body2's rotation and moved to body2's world centre. Returns
     * null for an empty result and an empty body when conversion yields nothing.
     */
    public static SimphyBody combineBodies(Body body1, Body body2, Area area1, Area area2, int op)
    {
        Area extra = null;
        switch (op)
        {
            case 0: // Add
                area1.add(area2);
                break;
            case 1: // Intersection
                area1.intersect(area2);
                break;
            case 2: // Subtract
                Area backup = new Area(area1);
                backup.subtract(area2);
                if (backup.isEmpty())
                {
                    area2.subtract(area1);
                    Rectangle2D bounds = area2.getBounds2D();
                    Area jaw = new Area(new Rectangle2D.Double(bounds.getMinX(), bounds.getCenterY() - 0.1, bounds.getWidth(), 0.2));
                    extra = new Area(area2);
                    extra.intersect(jaw);
                    area2.subtract(jaw);
                }
                else
                {
                    area2.subtract(area1);
                }
                area1 = area2;
                break;
            case 3: // Exclusive Or
                area1.exclusiveOr(area2);
                break;
        }
        Convex[] convexes = null;
        if (area1.isEmpty())
        {
            return null;
        }
        convexes = toConvexes(area1);
        Convex[] extraConvexes = null;
        if (convexes != null && convexes.length > 0 && extra != null)
        {
            extraConvexes = toConvexes(extra);
            if (extraConvexes != null && extraConvexes.length > 0)
            {
                Convex[] mergedConvexes = Arrays.copyOf(convexes, convexes.length + extraConvexes.length);
                System.arraycopy(extraConvexes, 0, mergedConvexes, convexes.length, extraConvexes.length);
                convexes = mergedConvexes;
            }
        }
        SimphyBody body = new SimphyBody();
        if (convexes != null && convexes.length > 0)
        {
            Vector2 center = body2.getWorldCenter().getNegative();
            for (Convex p : convexes)
            {
                p.translate(center);
                p.rotate(-body2.getTransform().getRotationAngle());
                BodyFixture fixture = new BodyFixture(p);
                fixture.setUserData("Polygon");
                body.addFixture(fixture);
            }
            body.setName("CAG_Body");
            body.setMassData(MassType.NORMAL);
            body.rotate(body2.getTransform().getRotation());
            body.translate(center.getNegative());
        }
        return body;
    }

    /**
     * Despite its name, the result is the input body with area cut away: each fixture whose world
     * area overlaps area is replaced by the pieces of that fixture minus area, and each
     * non-overlapping fixture is carried over as is. A new body is returned and the input body's
     * fixture list is not changed here.
     */
    public static SimphyBody intersectBody(Body body, Area area)
    {
        // center is the local centre minus the world centre; it is added to every replacement
        // piece before the inverse rotation.
        Vector2 center = body.getWorldCenter().getNegative().add(body.getLocalCenter());
        ArrayList<Convex[]> convexes = new ArrayList<Convex[]>();
        Iterator<BodyFixture> it = body.getFixtureIterator();
        ArrayList<BodyFixture> fixtures = new ArrayList<BodyFixture>();
        while (it.hasNext())
        {
            BodyFixture f = it.next();
            Area b = fixtureToArea(body, f);
            Area test = new Area(area);
            test.intersect(b);
            if (!test.isEmpty())
            {
                // Op 2 yields b minus area and never changes area, so the same area serves every
                // fixture; a fixture wholly inside area gives null and is dropped.
                Convex[] cvx = combineAreas(area, b, 2, AppSettings.timeStep);
                if (cvx != null)
                {
                    for (Convex p : cvx)
                    {
                        p.translate(center);
                        p.rotate(-body.getTransform().getRotationAngle());
                    }
                    convexes.add(cvx);
                }
            }
            else
            {
                // Untouched fixtures are listed first, so replacement fixtures always follow them
                // in the output body.
                fixtures.add(f);
            }
        }
        for (Convex[] cvx : convexes)
        {
            for (Convex p : cvx)
            {
                BodyFixture fixture = new BodyFixture(p);
                fixture.setUserData("CAG Fixture");
                fixtures.add(fixture);
            }
        }
        SimphyBody output = new SimphyBody();
        output.setName("CAG Body");
        for (BodyFixture fixture : fixtures)
        {
            output.addFixture(fixture);
        }
        // The output takes the source rotation and is moved by the world centre minus the local
        // centre; mass is computed last, after all fixtures are attached.
        output.rotate(body.getTransform().getRotation());
        output.translate(body.getWorldCenter().difference(body.getLocalCenter()));
        output.setMassData(MassType.NORMAL);
        return output;
    }

    /**
     * Cuts a circle of the given radius, centred on the world point mouse, out of the body in
     * place. Each fixture overlapping the circle's polygon area is removed and replaced by
     * fixtures for its remaining pieces; a fixture lying wholly inside the circle is removed with
     * no replacement. The circle is converted to a polygon first, so the cut edge is made of
     * straight segments.
     */
    public static void carveCircle(Body body, Vector2 mouse, double radius, double tolerance)
    {
        Circle shape = new Circle(radius);
        shape.translate(mouse.x, mouse.y);
        Area area1 = AreaBodyConverter.decomposeToConvex(shape);
        Vector2 center = body.getWorldCenter().getNegative().add(body.getLocalCenter());
        ArrayList<Convex[]> convexes = new ArrayList<Convex[]>();
        Iterator<BodyFixture> it = body.getFixtureIterator();
        ArrayList<BodyFixture> fixtures = new ArrayList<BodyFixture>();
        while (it.hasNext())
        {
            BodyFixture f = it.next();
            Area b = AreaBodyConverter.fixtureToArea(body, f);
            Area test = new Area(area1);
            test.intersect(b);
            if (!test.isEmpty())
            {
                // Removal goes through the iterator while the list is being walked, and
                // replacement fixtures are added only after the loop finishes.
                it.remove();
                // Op 2 returns the fixture's area minus the circle and leaves area1 intact for the
                // next fixture; the tolerance argument is only forwarded.
                Convex[] cvx = AreaBodyConverter.combineAreas(area1, b, 2, tolerance);
                if (cvx != null)
                {
                    for (Convex p : cvx)
                    {
                        p.translate(center);
                        p.rotate(-body.getTransform().getRotationAngle());
                    }
                    convexes.add(cvx);
                }
            }
        }
        for (Convex[] cvx : convexes)
        {
            for (Convex p : cvx)
            {
                BodyFixture fixture = new BodyFixture(p);
                fixture.setUserData("CAG Fixture");
                body.addFixture(fixture);
            }
        }
        for (BodyFixture f : fixtures)
        {
            body.removeFixture(f);
        }
        // Mass is recomputed with the normal type from the fixtures left after carving.
        body.setMass(MassType.NORMAL);
    }

    /**
     * Splits each movable, visible body the ray crosses; startPoints and endPoints hold entry and
     * exit hits and are consumed. The body of the first start hit is processed: fixtures hit at
     * both ends are cut along the hit segment, others are assigned to a side of the ray, and each
     * side is regrouped into touching clusters that become new bodies replacing the original. If
     * one side of a body ends up empty it returns false at once, leaving later hits unprocessed.
     */
    public static boolean splitByRays(World world, Ray ray, List<RaycastResult> startPoints, List<RaycastResult> endPoints)
    {
        if (startPoints.isEmpty() || endPoints.isEmpty())
        {
            return false;
        }
        boolean split = false;
        while (startPoints.size() > 0)
        {
            SimphyBody body = (SimphyBody)startPoints.get(0).getBody();
            // Static or hidden bodies are not split; only this one hit is dropped and the loop
            // moves to the next start hit.
            if (body.isStatic() || !body.isVisible())
            {
                startPoints.remove(0);
                continue;
            }
            ArrayList<BodyFixture> group1 = new ArrayList<BodyFixture>();
            ArrayList<BodyFixture> group2 = new ArrayList<BodyFixture>();
            split = true;
            for (BodyFixture fixture : body.getFixtures())
            {
                Vector2 start = null, end = null;
                // If a fixture has several start hits the last one wins, while the end search
                // stops at the first match.
                for (RaycastResult result : startPoints)
                {
                    if (result.getFixture() == fixture)
                    {
                        start = result.getRaycast().getPoint();
                    }
                }
                for (RaycastResult result : endPoints)
                {
                    // With no start point the end search is skipped, so the fixture goes to the
                    // side test below.
                    if (start == null)
                    {
                        break;
                    }
                    if (result.getFixture() == fixture)
                    {
                        end = result.getRaycast().getPoint();
                        break;
                    }
                }
                if (start != null && end != null)
                {
                    BodyFixture[] cut = splitFixture(body, fixture, start, end);
                    if (cut[0] != null)
                    {
                        group1.add(cut[0]);
                    }
                    if (cut[1] != null)
                    {
                        group2.add(cut[1]);
                    }
                }
                else
                {
                    // The sign of the cross product of the ray direction with the vector from the
                    // ray start to the fixture's world centre picks the side. Example: direction
                    // (1,0) and relative centre (0,2) give 1*2 - 0*0 = 2, so group1; a centre
                    // exactly on the ray line gives 0 and goes to group2.
                    double offset = ray.getDirectionVector().cross(body.getWorldPoint(fixture.getShape().getCenter()).difference(ray.getStart()));
                    if (offset > 0)
                    {
                        group1.add(fixture);
                    }
                    else
                    {
                        group2.add(fixture);
                    }
                }
            }
            // If every fixture fell on one side there is nothing to split, and this body and its
            // hits are left unchanged.
            if (group1.isEmpty() || group2.isEmpty())
            {
                return false;
            }
            ArrayList<SimphyBody> bodies = new ArrayList<SimphyBody>();
            // Each side may hold several clusters that do not touch; each becomes its own body, so
            // one cut can yield more than two bodies.
            groupFixtures(group1, body.getTransform(), bodies);
            groupFixtures(group2, body.getTransform(), bodies);
            // Pieces are numbered from 1 in creation order, giving names like parent_1 and
            // parent_2.
            int counter = 1;
            for (SimphyBody newBody : bodies)
            {
                newBody.setName(body.getName() + "_" + counter++);
                newBody.setMassData(body.getMassData().getType());
                // Each piece keeps the parent's linear velocity, so the pieces carry on together.
                if (body.isDynamic())
                {
                    newBody.setLinearVelocity(body.getLinearVelocity());
                }
                if (body.isDynamic())
                {
                    newBody.setAngularVelocity(body.getAngularVelocity());
                }
                // Fixture geometry is still in the parent's local frame, so the parent transform
                // puts each piece where it was in the world; this must precede transferJoints,
                // which tests world anchor points against the piece.
                newBody.setTransform(body.getTransform());

                Brush brush = body.getBrush();
                if (brush != null)
                {
                    brush = body.getBrush().createCopy();
                    // The brush is shifted by the distance from the piece's centre to the parent's
                    // centre, scaled by 100 and truncated to int. Example: a difference of (0.5,
                    // -0.25) adds (50, -25).
                    Vector2 offset = body.getWorldCenter().difference(newBody.getWorldCenter());
                    offset.multiply(100);
                    brush.setTranslation(brush.getTranslationX() + (int)offset.x, brush.getTranslationY() + (int)offset.y);
                }
                // A null brush passes through as null; otherwise each piece gets the object
                // returned by createCopy with its own offset.
                newBody.setBrush(brush);
                newBody.setFillColor(body.getFillColor());
                newBody.setOutlineColor(body.getOutlineColor());
                newBody.setOpacity(body.getOpacity());
                newBody.setzOrder(body.getzOrder());
                newBody.setBorderDrawn(body.isBorderDrawn());
                newBody.setFilled(body.isFilled());
                SimphyFrame.instance.markBodyAdded(newBody);
                transferJoints(world, body, newBody);
            }
            // The parent is marked removed only after all pieces are added and have taken its
            // joints.
            SimphyFrame.instance.markBodyRemoved(body);
            // Every remaining hit on this body is removed, walking backwards so removals do not
            // shift unvisited indices; the hit at index 0 is among them, so the outer loop always
            // progresses.
            for (int i = startPoints.size() - 1; i >= 0; i--)
            {
                if (startPoints.get(i).getBody() == body)
                {
                    startPoints.remove(i);
                }
            }
            for (int i = endPoints.size() - 1; i >= 0; i--)
            {
                if (endPoints.get(i).getBody() == body)
                {
                    endPoints.remove(i);
                }
            }
        }
        return split;
    }

    /**
     * Splits fixtures into clusters whose members overlap or lie within AppSettings.timeStep/100
     * of one another and appends one body per cluster to output. The group list grows while it is
     * scanned, so fixtures reached through any member join. The input list is emptied as fixtures
     * are assigned and the method recurses on what is left. Example: A touches C, C touches B, A
     * is far from B: scanning A adds C, scanning C adds B, one body.
     */
    private static void groupFixtures(List<BodyFixture> fixtures, Transform transform, List<SimphyBody> output)
    {
        if (fixtures.size() == 0)
        {
            return;
        }
        DistanceDetector detector = new Gjk();
        Separation separation = new Separation();
        List<BodyFixture> group = new ArrayList<BodyFixture>();
        group.add(fixtures.get(0));
        fixtures.remove(0);
        for (int i = 0; i < group.size() && fixtures.size() > 0; i++)
        {
            BodyFixture a = group.get(i);
            for (int j = 0; j < fixtures.size(); j++)
            {
                BodyFixture b = fixtures.get(j);
                // The detector reports false when the shapes overlap, so overlapping fixtures join
                // at once; otherwise the separation distance is compared with the threshold. Both
                // shapes use the same transform, so only their relative placement matters.
                boolean sameGroup = !detector.distance(a.getShape(), transform, b.getShape(), transform, separation) || separation.getDistance() < AppSettings.timeStep / 100.0;
                if (sameGroup)
                {
                    group.add(b);
                    fixtures.remove(j);
                    // Stepping back after removal keeps the element that slid into index j from
                    // being skipped.
                    j--;
                }
            }
        }
        // The new body holds only fixtures; the caller sets its transform, mass and appearance.
        SimphyBody body = new SimphyBody();
        for (BodyFixture fixture : group)
        {
            body.addFixture(fixture);
        }
        output.add(body);
        if (fixtures.size() > 0)
        {
            groupFixtures(fixtures, transform, output);
        }
    }

    /**
     * Cuts a fixture along the line through two world points. Its polygon and the points are taken
     * in body-local coordinates, both cut points go into each half, and each vertex goes to the
     * first half when its orientation relative to the line is positive and to the second
     * otherwise. If a half's hull has signed area below timeStep squared, no cut is made and the
     * original fixture is returned on the other side. Otherwise both halves copy the original's
     * density, friction, restitution, sensor and sticky flags, filter and user data.
     */
    private static BodyFixture[] splitFixture(SimphyBody body, BodyFixture fixture, Vector2 point1, Vector2 point2)
    {
        Polygon p = GeometryUtil.shapeToPolygon(fixture.getShape(), tolerance);
        Vector2[] v = p.getVertices();
        int num = v.length;
        ArrayList<Vector2> a = new ArrayList<Vector2>();
        ArrayList<Vector2> b = new ArrayList<Vector2>();
        Vector2 li = body.getLocalPoint(point1);
        Vector2 lf = body.getLocalPoint(point2);
        a.add(li);a.add(lf);
        // The second half gets copies of the cut points so the two point lists share no Vector2
        // objects.
        b.add(li.copy());b.add(lf.copy());
        for (int j = 0; j < num; j++)
        {
            if (ShapeBodies.orientation(li, lf, v[j]) > 0)
            {
                a.add(v[j]);
            }
            else
            {
                b.add(v[j]);
            }
        }
        Vector2[] hulla = ShapeBodies.partitionHull(a);
        Vector2[] hullb = ShapeBodies.partitionHull(b);
        // The first half is tested first, so if both halves fall below the threshold the whole
        // fixture goes to the second group.
        if (ShapeBodies.signedArea(hulla) < AppSettings.timeStep * AppSettings.timeStep)
        {
            return new BodyFixture[] {null, fixture};
        }
        if (ShapeBodies.signedArea(hullb) < AppSettings.timeStep * AppSettings.timeStep)
        {
            return new BodyFixture[] {fixture, null};
        }
        Polygon poly1 = new Polygon(hulla);
        Polygon poly2 = new Polygon(hullb);
        BodyFixture fixture1 = new BodyFixture(poly1);
        fixture1.setDensity(fixture.getDensity());
        fixture1.setFriction(fixture.getFriction());
        fixture1.setRestitution(fixture.getRestitution());
        fixture1.setSensor(fixture.isSensor());
        fixture1.setSticky(fixture.isSticky());
        fixture1.setFilter(fixture.getFilter());
        fixture1.setUserData(fixture.getUserData());
        BodyFixture fixture2 = new BodyFixture(poly2);
        fixture2.setDensity(fixture.getDensity());
        fixture2.setFriction(fixture.getFriction());
        fixture2.setRestitution(fixture.getRestitution());
        fixture2.setSensor(fixture.isSensor());
        fixture2.setSticky(fixture.isSticky());
        fixture2.setFilter(fixture.getFilter());
        fixture2.setUserData(fixture.getUserData());
        return new BodyFixture[] {fixture1, fixture2};
    }

    /**
     * Moves joints from source to target when target contains the joint's world anchor on source's
     * end. Such a joint is removed from the world, rebound to target, has its local anchor shifted
     * by minus source's local centre, and is added back; example: local centre (0.5,0) shifts the
     * anchor by (-0.5,0). A joint whose body1 is not source is taken to have source as body2;
     * joints whose anchor lies outside target stay on source.
     */
    public static void transferJoints(World world, SimphyBody source, SimphyBody target)
    {
        Vector2 offset = source.getLocalCenter().getNegative();
        for (Joint j : source.getJoints())
        {
            if (j.getBody1() == source)
            {
                if (target.contains(j.getAnchor1()))
                {
                    // The joint leaves the world before its body changes and rejoins afterwards,
                    // so the world registers it against target instead of source.
                    world.removeJoint(j);
                    j.setBody1(target);
                    j.translateLocalAnchor1(offset);
                    world.addJoint(j);
                }
            }
            else
            {
                if (target.contains(j.getAnchor2()))
                {
                    world.removeJoint(j);
                    j.setBody2(target);
                    j.translateLocalAnchor2(offset);
                    world.addJoint(j);
                }
            }
        }
    }

}
