/*
 * Models an ideal curved mirror for the ray-optics scene: the first parent point is the vertex,
 * the mirror segment runs through it to the second parent point, and a signed focal length sets
 * the focus, the reflected rays and which way the drawn curve bows. update() must run after any
 * parent or focal-length change, because shot(), render(), intersection() and the children all
 * read the segment, axis, focus and arc it rebuilds. Hit tests and reflection work on the straight
 * segment, while the curve is only drawn, by scaling one shared unit-arc buffer filled in the
 * constructor. Edits arrive as text in params and are parsed back into the live fields.
 */
package org.dornenor.simphy.geom.optics;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;

import java.nio.DoubleBuffer;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.dynamics.DynamicValue;
import org.dornenor.simphy.geom.AngleUtils;
import org.dornenor.simphy.geom.CircleArc2D;
import org.dornenor.simphy.geom.CurveUtils;
import org.dornenor.simphy.geom.Line2D;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Ray2D;
import org.dornenor.simphy.geom.Segment2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class OpticalIdealMirror2D extends OpticalDevice2D {

    private Vector2 vertex = new Vector2();
    /**
     * Static, so one instance is shared by every mirror; shot() overwrites it on each call and the
     * constructor keeps it hidden.
     */
    private static Line2D altLine = new Line2D();
    /**
     * Mirror chord centred on the vertex, rebuilt by update() and used for hit tests, shot type
     * and reflection.
     */
    private Segment2D       segment = new Segment2D();
    private CircleArc2D      arc     = new CircleArc2D();

    private Point2D focus = new Point2D();
    private Line2D axis = new Line2D();

    /**
     * Unit arc shared by all mirrors: 21 (x, y) pairs with y from -1 to 1 and x bowing back to
     * about -0.1 at both ends; each constructor refills it with the same values and render()
     * scales it.
     */
    private static DoubleBuffer arcVertices;

    /**
     * Parsed from params[0]; update() refreshes it before reading the value.
     */
    DynamicValue focalLength;

    public OpticalIdealMirror2D(Point2D frompt, Point2D topt) {
        // Defaults are the settings focal length, with focus, axis and images all shown.
        this(frompt, topt,
                OpticalSettings.defaultFocalLength_Mirror + "", "true", "true", "true");
    }

    @SuppressWarnings("unused")
    public OpticalIdealMirror2D(Point2D frompt, Point2D topt, String focalLength,
                                String params2, String params3, String params4) {
        parents = new Shape2D[] {
                frompt, topt
        };
        params = new String[] {
                focalLength, params2, params3, params4
        };
        minIntersectionsNeeded = 1;
        altLine.setVisible(false);

        axis.setDrawPattern(DrawMode.DASHED);

        drawColor = OpticalSettings.defaultStrokeColor.copy();
        fillColor = OpticalSettings.defaultFillColor.copy();
        fillColor.a = 0.5f;

        // No range limit here; update() later rejects a NaN or infinite value.
        this.focalLength = new DynamicValue(focalLength, -Double.MAX_VALUE, Double.MAX_VALUE);

        boolean visible = Boolean.parseBoolean(params2);
        focus.setVisible(visible);
        visible = Boolean.parseBoolean(params3);
        axis.setVisible(visible);

        showImagesExpr = params4;
        // The raw text is kept so it can be shown in the editor and evaluated again on each edit.
        showImages = MathUtils.evaluateBoolean(showImagesExpr);
        showName = false;
        showEqn = false;

        final double length = 1;
        final double height = .1;
        // Circle through the chord ends and a point at depth height: r = (h² + L²)/(2h) = (0.01 +
        // 1)/0.2 = 5.05, and asin(1/5.05) ≈ 0.199 rad is the half-angle that reaches y = ±1.
        final double radius = 0.5 * (height * height + length * length) / height;
        final double maxAngle = Math.asin(length / radius);
        final int N = 21;

        double angle = -maxAngle, dAngle = 2 * maxAngle / (N-1);
        double x1 = 0, y1 = length;
        // A centre at (-r, 0) puts the angle-0 point at the origin, so the middle of the arc is
        // the vertex and the ends sit at x = r(cos maxAngle - 1) ≈ -0.1; dAngle splits the span
        // into 20 steps so the last point lands on +maxAngle.
        double centerx = -radius, centery = 0, xnew, ynew;

        arcVertices = Buffers.newDirectDoubleBuffer(N * 2);

        for (int i = 0; i <= N - 1; i++, angle += dAngle) {
            xnew = centerx + radius * Math.cos(angle);
            ynew = centery + radius * Math.sin(angle);
            arcVertices.put(xnew);
            arcVertices.put(ynew);
        }
        // Rewinding lets glVertexPointer read from the first pair; the limit stays at 42 doubles,
        // which render() halves to 21 vertices.
        arcVertices.rewind();

        update();
    }

    @Override
    public EditInfo getEditInfo(int n) {
        // Indices 0 to 3 line up with params[0..3]; any other index returns null.
        if (n == 0) { return editInfo.set("Focal Length", params[0], null); }
        if (n == 1) { return editInfo.set("Show Foci", focus.isVisible()); }
        if (n == 2) { return editInfo.set("Show Axis", axis.isVisible()); }
        if (n == 3) { return editInfo.set("Show Images", showImagesExpr, null); }
        return null;
    }

    @Override
    public void setEditValue(int n, Object value) {
        // Each edit stores its value as text in the matching params slot; only the focal-length
        // and axis edits call update(), while the focus toggle and image expression take effect
        // without it.
        if (n == 0) {
            params[0] = "" + value;
            focalLength.set(params[0]);
            update();
        }
        else if (n == 1) {
            params[1] = "" + value;
            boolean visible = Boolean.parseBoolean(params[1]);
            focus.setVisible(visible);
        }
        else if (n == 2) {
            params[2] = "" + value;
            boolean visible = Boolean.parseBoolean(params[2]);
            axis.setVisible(visible);
            update();
        }
        else if (n == 3) {
            params[3] = "" + value;
            showImagesExpr = params[3];
            showImages = MathUtils.evaluateBoolean(showImagesExpr);
        }
    }

    @Override
    public void update() {
        if (!segment.isDefined()) { isDefined = false; return; }

        focalLength.update();

        Vector2 p0 = ((Point2D) parents[0]).pt,
                p1 = ((Point2D) parents[1]).pt;
        // Missing or coincident parent points, or a focal length that is not finite, leave the
        // mirror undefined and keep the old geometry.
        if (p0 == null || p1 == null || p0.equals(p1) ||
                !Double.isFinite(focalLength.getValue())) {
            isDefined = false;
            return;
        }
        vertex.set(p0);

        // Starts at p1 reflected through p0 with twice the p0→p1 offset, so the vertex is the
        // midpoint: p0 = (0, 0), p1 = (1, 0) give start (-1, 0) and offset (2, 0), ending at p1.
        segment.set((2 * p0.x) - p1.x, (2 * p0.y) - p1.y, 2 * (p1.x - p0.x), 2 * (p1.y - p0.y));

        // The axis goes through the vertex along (dy, -dx), perpendicular to the segment.
        axis.set(vertex.x, vertex.y, segment.dy, -segment.dx);

        // xa is how far the chord ends are pushed along the axis, the same sag render() draws (0.1
        // times its x scale), with sign opposite to f; f = 2 and length 2 give 0.6 - 0.3e^-1 ≈
        // 0.490 and xa ≈ -0.098, while f = 0 makes signum 0, so xa is 0 and the three points are
        // collinear.
        double signum = -Math.signum(focalLength.getValue());
        double xa = signum * 0.1 * segment.getLength() *
                (.6 - .3 * Math.exp(-Math.abs(2.0 / focalLength.getValue())));

        // Circle through both shifted ends and the unshifted vertex.
        fitCircleArc(segment.p1.sum(xa * axis.dx, xa * axis.dy), vertex,
                     segment.p2.sum(xa * axis.dx, xa * axis.dy));

        // The focus sits at vertex + f·(-dy, dx), so a negative f puts it on the other side of the
        // mirror.
        focus.set(vertex.x + (-segment.dy * focalLength.getValue()),
                  vertex.y + ( segment.dx * focalLength.getValue()));
        isDefined = true;
    }

    /**
     * Finds the circumcentre of three points where the perpendicular bisectors of p1p2 and p2p3
     * cross; the radius is the centre's distance to p1.
     */
    private void fitCircleArc(Vector2 p1, Vector2 p2, Vector2 p3) {
        Line2D l1 = new Line2D(
                new Vector2((p1.x + p2.x) / 2, (p1.y + p2.y) / 2),
                p1.to(p2).right()
        );
        Line2D l2 = new Line2D(
                new Vector2((p2.x + p3.x) / 2, (p2.y + p3.y) / 2),
                p2.to(p3).right()
        );
        Vector2[] pts = CurveUtils.LineLineIntersection(l1, l2);
        // With no crossing, as for collinear points when f = 0, the old centre is kept with an
        // infinite radius.
        if (pts == null) {
            arc.set(arc.cx, arc.cy, Double.POSITIVE_INFINITY);
            return;
        }
        Vector2 c = pts[0];
        double radius = c.distance(p1);
        double p1a = AngleUtils.horizontalAngle(c, p1),
               p2a = AngleUtils.horizontalAngle(c, p2),
               p3a = AngleUtils.horizontalAngle(c, p3);
        // The sweep direction depends on whether p2's angle lies between the two end angles.
        boolean clockwise = AngleUtils.containsAngle(p1a, p3a, p2a);

        arc.set(c.x, c.y, radius, p1a, p3a, clockwise);
    }

    @Override
    public int shot(OpticalRay2D ray) {
        TMP_RAY.set(ray);
        int shotType = getShotType(TMP_RAY);
        // Only rays whose cross product with the segment direction is negative (type 1) reflect;
        // all others return 0.
        if (shotType != 1) return 0;

        double d = OpticsUtils.intersection(segment, TMP_RAY);
        double f = focalLength.getValue();

        // Distances not above Shape2D.ACCURACY return -1.
        if (d > Shape2D.ACCURACY) {
            Vector2 p = TMP_RAY.point(d);
            // TMP_LINE and altLine run parallel to the segment at ±2f from the vertex along (-dy,
            // dx); l1 is the one nearer the ray's start and l2 the far one.
            TMP_LINE.set(vertex.x + (-segment.dy * 2 * f),
                         vertex.y + (segment.dx  * 2 * f),
                         segment.dx, segment.dy);
            altLine.set(vertex.x + (segment.dy * 2 * f),
                        vertex.y + (-segment.dx  * 2 * f),
                        segment.dx, segment.dy);
            Line2D l1 = TMP_LINE, l2 = altLine;
            if (TMP_RAY.p1.distanceSquared(TMP_LINE.x0,  TMP_LINE.y0) >
                TMP_RAY.p1.distanceSquared(altLine.x0, altLine.y0)) {
                l1 = altLine;
                l2 = TMP_LINE;
            }
            // For f < 0 the incoming line meets l1, and the line from the vertex through that
            // point meets l2 at X; for f > 0 the incoming line meets l2, the vertex line through
            // it meets l1, and the line from p through that meets l2 at X; TMP_RAY then runs from
            // p to X, and with f = 0 neither branch runs, so the ray's own points give a plain
            // flat-mirror reflection.
            if (f < 0) {
                TMP_VEC.set(CurveUtils.LineLineIntersection(l1.p1, l1.p2, TMP_RAY.p1, TMP_RAY.p2));
                TMP_RAY.set(p, CurveUtils.LineLineIntersection(l2.p1, l2.p2, vertex, TMP_VEC));
            } else if (f > 0) {
                TMP_VEC.set(CurveUtils.LineLineIntersection(l2.p1, l2.p2, TMP_RAY.p1, TMP_RAY.p2));
                TMP_VEC.set(CurveUtils.LineLineIntersection(l1.p1, l1.p2, vertex, TMP_VEC));
                TMP_RAY.set(p, CurveUtils.LineLineIntersection(l2.p1, l2.p2, TMP_RAY.point(d), TMP_VEC));
            }

            // turn the ray back through p, then reflect its direction about the mirror segment
            TMP_RAY.p1.x = 2 * TMP_RAY.p1.x - TMP_RAY.p2.x;
            TMP_RAY.p1.y = 2 * TMP_RAY.p1.y - TMP_RAY.p2.y;
            // The formula mirrors (x01, y01) across the segment's normal and scales it by x12² +
            // y12², since nothing divides by that sum; after the flip above, the result points
            // along X - p mirrored across the segment line.
            double x01 = TMP_RAY.p1.x - p.x,
                    y01 = TMP_RAY.p1.y - p.y;
            double x12 = segment.p2.x - segment.p1.x,
                    y12 = segment.p2.y - segment.p1.y;
            TMP_VEC.set(p.x + (x01 * (y12 * y12 - x12 * x12)) - (2 * y01 * x12 * y12),
                        p.y + (y01 * (x12 * x12 - y12 * y12)) - (2 * x01 * x12 * y12));

            // (-y12, x12) is the segment normal, passed along with the hit point and the target
            // point.
            OpticsUtils.addReflectedRay(ray, p, TMP_VEC, ray.brightness, new Vector2(-y12, x12));
            return 1;
        }
        return -1;
    }

    @Override
    public double intersection(Ray2D ray) {
        if (arc.isDefined()) { }
        // The hit distance is always taken on the straight segment and never on the arc.
        return OpticsUtils.intersection(segment, ray);
    }

    @Override
    public int getShotType(Ray2D ray) {
        // z part of the cross product of ray direction and segment direction; its sign tells which
        // side the ray comes from.
        double slope = (ray.p2.x - ray.p1.x) * (segment.p2.y - segment.p1.y) -
                (ray.p2.y - ray.p1.y) * (segment.p2.x - segment.p1.x);

        // Only a negative value gives type 1; parallel rays count as type 2, like positive ones.
        if      (slope > 0) return 2;
        else if (slope < 0) return 1;
        else                return 2;
    }

    @Override
    public int getChildrenCount() { return 3; }

    @Override
    public Shape2D getChild(int i) {
        // Returns the curved arc when update() fitted one, otherwise the straight segment.
        if (i == 0) return arc.isDefined()? arc: segment;
        if (i == 1) return focus;
        if (i == 2) return axis;
        return null;
    }

    @Override
    public String getShapeInfo() { return "Mirror " + name + "(f=" + params[0] + "m)"; }

    @Override
    public String getChildInfo(int i) {
        if (i == 0) return getShapeInfo();
        if (i == 1) return "Focus of " + name;
        if (i == 2) return "Axis of " + name;
        return null;
    }

    @Override
    public void render(GL2 gl) {
        // Local frame: origin at the vertex, x along the axis, y along the segment.
        gl.glPushMatrix();
        gl.glTranslated(vertex.x, vertex.y, 0);
        gl.glRotated(Math.toDegrees(axis.getDirection().getDirection()), 0, 0, 1);

        double f = focalLength.getValue(), width = segment.getLength();
        // Flat mirror: a unit line from y = -1 to 1, scaled by half the width, spans the whole
        // segment.
        if (f == 0) {
            //line
            gl.glScaled(1, width/2, 1);
            if (fillColor != null) {
                // dx shifts the thick fill line a few screen pixels behind the stroke, converted
                // to world units.
                double dx = 5.0F * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor / width;

                gl.glTranslated(-dx, 0, 0);
                RenderUtilities.setColor(gl, fillColor);
                float oldWidth = RenderUtilities.setLineWidth(gl, 7.0F);
                gl.glBegin(GL2.GL_LINES);
                gl.glVertex2d(0, -1); // x1, y1
                gl.glVertex2d(0,  1); // x2, y2
                gl.glEnd();
                RenderUtilities.setLineWidth(gl, oldWidth);
                gl.glTranslated(dx, 0, 0);
            }
            if (drawColor != null) {
                RenderUtilities.setColor(gl, drawColor);
                gl.glBegin(GL2.GL_LINES);
                gl.glVertex2d(0, -1); // x1, y1
                gl.glVertex2d(0,  1); // x2, y2
                gl.glEnd();
            }
        } else {
            //arc
            arc.setFillColor(null);
            // The x scale uses the same factor that update() uses for xa, so the unit sag of 0.1
            // becomes the fitted arc's sag, and the unit ends at y = ±1 meet the segment ends.
            gl.glScaled(width * (.6 - .3 * Math.exp(-Math.abs(2.0 / f))), width/2, 1);
            gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
            gl.glVertexPointer(2, GL2.GL_DOUBLE, 0, arcVertices);

            boolean selected = ShapesManager.getSelectedShape() == this;
            RenderUtilities.setColor(gl, fillColor == null? Color.CYAN: fillColor);
            // The outline uses the selection colour while this mirror is the selected shape.
            Color dc = selected? Shape2D.selectedColor: drawColor;
            // For positive f the unit arc bows its ends toward -x, against the axis direction,
            // just as a negative xa does in update().
            if (f > 0) {
                if (fillColor != null) {
                    double dx = 3.0F * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor / width;
                    gl.glTranslated(-dx, 0, 0);
                    RenderUtilities.setColor(gl, fillColor);
                    float oldWidth = RenderUtilities.setLineWidth(gl, 7.0F);
                    gl.glDrawArrays(GL2.GL_LINE_STRIP, 0, arcVertices.limit()/ 2);
                    RenderUtilities.setLineWidth(gl, oldWidth);
                    gl.glTranslated(dx, 0, 0);
                }
                if (dc != null) {
                    RenderUtilities.setColor(gl, dc);
                    gl.glDrawArrays(GL2.GL_LINE_STRIP, 0, arcVertices.limit()/ 2);
                }
            } else {
                // Negative f flips x so the arc bows the other way; the +dx fill offset here is
                // -dx in the unflipped frame, as in the f > 0 case, and the flip is undone at the
                // end of the branch.
                gl.glScaled(-1, 1, 1);
                if (fillColor != null) {
                    double dx = 5.0F * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor / width;
                    gl.glTranslated(dx, 0, 0);
                    RenderUtilities.setColor(gl, fillColor);
                    float oldWidth = RenderUtilities.setLineWidth(gl, 7.0F);
                    gl.glDrawArrays(GL2.GL_LINE_STRIP, 0, arcVertices.limit()/ 2);
                    RenderUtilities.setLineWidth(gl, oldWidth);
                    gl.glTranslated(-dx, 0, 0);
                }
                if (dc != null) {
                    RenderUtilities.setColor(gl, dc);
                    gl.glDrawArrays(GL2.GL_LINE_STRIP, 0, arcVertices.limit()/ 2);
                }
                gl.glScaled(-1, 1, 1);
            }
            gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
        }
        gl.glPopMatrix();

        super.render(gl);
    }

    @Override
    public boolean isSnapped(Vector2 pt) {
        return super.isSnapped(pt);
    }

    @Override
    public double distance(Vector2 point) {
        // Distance is measured to the straight segment, not the drawn arc.
        return segment.distance(point);
    }
}
