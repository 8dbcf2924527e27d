package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.Collections;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.EquationUtils;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * Parabola of the form y^2 = 4ax in its local coordinate system
 */
public class Parabola2D extends Conic2D {

    /* parameters defining sub-arc of parabola*/
    double tMin = -10, tMax = 10;

    String equation = null;

    Transform2D forwardTransform = new Transform2D();
    Transform2D inverseTransform = new Transform2D();
    Vector2 scratchPoint = new Vector2();

    protected double xv = 0, yv = 0;
    protected double theta = 0;
    protected double a = 1;

    private boolean debugOutput = false;

    /**
     * Vertex at the origin, focal length 1, axis along +x.
     */
    public Parabola2D() {
        this(0, 0, 1, 0);
    }

    /**
     * @param vertex the vertex of the parabola
     * @param focalLength distance from the vertex to the focus
     * @param theta angle of the axis of the parabola
     */
    public Parabola2D(Vector2 vertex, double focalLength, double theta) {
        this(vertex.x, vertex.y, focalLength, theta);
    }

    public Parabola2D(double x, double y, double focalLength, double theta) {
        set(x, y, focalLength, theta);
    }

    public void set(double xv, double yv, double focalLength, double theta) {
        this.xv = xv;
        this.yv = yv;
        this.a = focalLength;
        this.theta = theta;

        // Only a finite, positive focal length defines a parabola. The early return leaves the
        // transforms, equation and clip range as they were, so callers must check isDefined first.
        isDefined = Double.isFinite(focalLength) && focalLength > 0;
        if (!isDefined) {
            return;
        }

        // Maps local coordinates of y^2 = 4ax to world: rotate by theta, then move the origin to
        // the vertex, with no scaling.
        forwardTransform.setToTrnRotScl((float) xv, (float) yv, (float) theta, 1.0, 1.0);
        // The inverse maps world points into the local frame, where all the curve tests below are
        // written.
        inverseTransform = forwardTransform.getInverse().copy(inverseTransform);

        // Runs after both transforms are set, and clip() runs last because it intersects the
        // screen edges through inverseTransform.
        equation = MathUtils.formatConic(this);
        clip();
    }

    @Override
    public void update() {
    }

    @Override
    public Type conicType() {
        return Conic2D.Type.PARABOLA;
    }

    /* Must Override methods from Conic2D */
    /**
     * Conic coefficients representing the parabola.
     *
     * Ax^2 + Bxy + Cy^2 + Dx + Ey + F = 0, obtained by substituting the
     * inverse transform into y^2 = 4ax.
     *
     * @return array {A, B, C, D, E, F}
     */
    @Override
    public double[] conicCoefficients() {

        // The local a, h, g, b, f, c are rows of the inverse (local x = aX + hY + g, local y = bX
        // + fY + c), and this.a is the focal length. With the identity inverse and focal length 1
        // the result is {0, 0, 1, -4, 0, 0}, i.e. y^2 - 4x = 0.
        final double a = inverseTransform.m11;
        final double h = inverseTransform.m12;
        final double g = inverseTransform.m13;

        final double b = inverseTransform.m21;
        final double f = inverseTransform.m22;
        final double c = inverseTransform.m23;

        final double A = b * b;
        final double B = 2 * b * f;
        final double C = (f * f);
        final double D = 2 * b * c - 4 * a * this.a;
        final double E = 2 * f * c - 4 * h * this.a;
        final double F = (c * c) - 4 * g * this.a;

        return new double[]{A, B, C, D, E, F};
    }

    @Override
    public double eccentricity() {
        return 1;
    }

    /**
     * A parabola has no center.
     *
     * @return null
     */
    @Override
    public Vector2 center() {
        return null;
    }

    /**
     * Returns the unit vector along the axis of the parabola.
     *
     * @return A unit vector representing the direction of the axis
     */
    @Override
    public Vector2 axis() {
        return new Vector2(theta);
    }

    /**
     * Returns an array containing the single focus of the parabola.
     *
     * @return array of foci
     */
    @Override
    public Vector2[] foci() {
        Vector2 focus = new Vector2();

        // The focus sits at (a, 0) in the local frame.
        scratchPoint.set((float) a, 0);
        forwardTransform.transform(scratchPoint);

        return new Vector2[]{focus.set(scratchPoint.x, scratchPoint.y)};
    }

    /**
     * Returns TRUE if the point is inside the parabola such that y^2 < 4ax.
     *
     * @param vector test point
     * @return boolean value indicating inside of parabola.
     */
    @Override
    public boolean isInside(Vector2 vector) {
        Vector2 point = transformPoint(vector);
        double x = point.x;
        double y = point.y;

        // Strict inequality, so points exactly on the curve are not inside.
        if (y * y < 4 * a * x) {
            return true;
        }

        return false;
    }

    @Override
    public Vector2 transformPoint(Vector2 vector) {
        return inverseTransform.transform(vector.x, vector.y);
    }

    @Override
    public Vector2 inverseTransformPoint(Vector2 vector) {
        return forwardTransform.transform(vector.x, vector.y);
    }

    /**
     * Returns an array of parameter values corresponding to foot of normals
     * drawn through the point. Requirement: parabola must be defined.
     *
     * @param vector source point
     * @return array of feet parameters
     */
    @Override
    public double[] getFeetOfNormals(Vector2 vector) {
        /* get point in local coordinate system */
        Vector2 point = transformPoint(vector);
        double x = point.x;
        double y = point.y;

        /* roots */
        double roots[] = new double[3];
        // The normal at (at^2, 2at) has direction perpendicular to (t, 1), giving a t^3 + (2a - x)
        // t - y = 0, with up to three real feet.
        int nroots = EquationUtils.SolveCubic(a, 0, 2 * a - x, -y, roots);
        double[] intersectionParams = new double[nroots];

        /* copy the real roots */
        if (nroots >= 1) {
            for (int i = 0; i < nroots; i++) {
                intersectionParams[i] = roots[i];
            }
        }

        return intersectionParams;
    }

    /**
     * Returns an array of parameter values corresponding to foot of tangents
     * drawn through the point. Requirement: parabola must be defined.
     *
     * @param vector source point
     * @return array of feet of tangents
     */
    @Override
    public double[] getFeetOfTangents(Vector2 vector) {
        /* there are three cases - source point lies inside, on or outside the parabola */
        if (isInside(vector)) {
            // No tangent can be drawn from inside the parabola.
            return new double[]{};
        }

        // A point on the curve has one tangent, the one at its own parameter.
        if (isSnapped(vector)) {
            return new double[]{t(vector)};
        }

        /* get point in local coordinate system */
        Vector2 point = transformPoint(vector);
        double x = point.x;
        double y = point.y;

        double roots[] = new double[2];
        // The tangent at t is t*y = x + a t^2; passing it through (x, y) gives a t^2 - y t + x =
        // 0.
        int nroots = EquationUtils.SolveQuadratic(a, -y, x, roots);
        double[] parameters = new double[nroots];
        for (int i = 0; i < nroots; i++) {
            parameters[i] = roots[i];
        }
        return parameters;
    }

    /* 
     * Get Feet of Parallel Tangents
     *
     * @param vector : direction of the parallel set
     * @return array of t values
     */
    @Override
    public double[] getFeetOfParallelTangents(Vector2 vector) {
        Vector2 v = vector.copy();
        scratchPoint = inverseTransform.transformDir((float) v.x, (float) v.y);
        v.set(scratchPoint.x, scratchPoint.y);

        // The local tangent slope at t is 1/t, so t = 1/tan. A horizontal direction maps to
        // infinity and a vertical one to the vertex (t = 0).
        double tan = Math.tan(v.getDirection());
        double t;

        if (Math.abs(tan) < ACCURACY) {
            t = Double.POSITIVE_INFINITY;
        } else if (Math.abs(tan) > 1 / ACCURACY) {
            t = 0;
        } else {
            t = 1 / tan;
        }

        double[] params = new double[1];
        params[0] = t;
        return params;
    }

    /* 
     * Get Feet of Parallel Normals
     *
     * @param vector : direction of the parallel set
     * @return array of t values
     */
    @Override
    public double[] getFeetOfParallelNormals(Vector2 vector) {

        // A normal parallel to the direction is a tangent perpendicular to it.
        return getFeetOfParallelTangents(vector.copy().right());
    }

    @Override
    public double[] getIntersections(Conic2D conic2D) {
        // Composing the other conic with forwardTransform expresses it in this parabola's local
        // frame.
        final double[] abhigfc = Conics2D.transform(conic2D.conicCoefficients(), forwardTransform);

        final double A = abhigfc[0];
        final double B = abhigfc[1];
        final double C = abhigfc[2];
        final double D = abhigfc[3];
        final double E = abhigfc[4];
        final double F = abhigfc[5];

        /* quartic equation in t obtained by substituting x = a t^2, y = 2 a t */
        final double Acap = A * a * a;
        // Substitution gives A a^2 t^4 + 2B a^2 t^3 + (4C a^2 + D a) t^2 + 2E a t + F = 0, with up
        // to four real roots.
        final double Bcap = 2 * B * a * a;
        final double Ccap = 4 * C * a * a + D * a;
        final double Dcap = 2 * E * a;
        final double Ecap = F;

        double roots[] = new double[4];
        int nroots = EquationUtils.SolveBiQuartic(Acap, Bcap, Ccap, Dcap, Ecap, roots);
        double[] params = new double[nroots];

        if (nroots >= 1) {
            for (int i = 0; i < nroots; i++) {
                params[i] = roots[i];
            }
        }
        return params;
    }

    /**
     * @return Focus distance of the parabola
     */
    public double focusDistance() {
        return a;
    }

    /**
     * @return Vertex of the parabola
     */
    public Vector2 vertex() {
        return new Vector2(xv, yv);
    }

    @Override
    public double t0() {
        // The full parabola is unbounded in both directions.
        return Double.NEGATIVE_INFINITY;
    }

    @Override
    public double t1() {
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public Vector2 point(double t) {
        // Example: a = 1, t = 2 gives local (4, 4) before transforming.
        scratchPoint = forwardTransform.transform((float) (a * t * t), (float) (2 * a * t));
        return new Vector2(scratchPoint.x, scratchPoint.y);
    }

    @Override
    public double t(Vector2 vector) {
        /* transform point to local coordinate system and get projection */
        Vector2 point = transformPoint(vector);
        double x = point.x;
        double y = point.y;

        /* feet of normals through the point; the nearest one is the projection */
        double roots[] = new double[3];
        // The nearest point is one of the feet of normals, so the root with the least squared
        // distance is kept.
        int nroots = EquationUtils.SolveCubic(a, 0, 2 * a - x, -y, roots);

        if (nroots > 0) {

            double t = roots[0];
            double bestDist2 = (x - a * t * t) * (x - a * t * t) + (y - 2 * a * t) * (y - 2 * a * t);
            double bestT = t;

            for (int i = 1; i < nroots; i++) {
                t = roots[i];
                double dist2 = (x - a * t * t) * (x - a * t * t) + (y - 2 * a * t) * (y - 2 * a * t);
                if (bestDist2 > dist2) {
                    bestDist2 = dist2;
                    bestT = t;
                }
            }

            return bestT;
        } else {
            return Double.NaN;
        }
    }

    @Override
    public Vector2 tangent(double t) {
        // (t, 1) is proportional to the local derivative (2at, 2a); at t = 0 it is perpendicular
        // to the axis.
        return new Vector2(t, 1).rotate(theta).getNormalized();
    }

    @Override
    public double derivative(double t) {
        return Math.tan(new Vector2(t, 1).rotate(theta).getDirection());
    }

    /**
     * Returns the double derivative (acceleration} at the parameter {@code t}.
     *
     * @param t Parameter
     * @return The double derivative at {@code t}
     */
    @Override
    public double doubleDerivative(double t) {
        // In the local frame dy/dx = 1/t, so d2y/dx2 = (-1/t^2)/(2at) = -1/(2a t^3). This is
        // undefined at the vertex and ignores theta.
        return -1 / (2 * a * t * t * t);
    }

    /**
     * Returns the signed curvature at the parameter {@code t}.
     *
     * @param t Parameter along the parabola
     * @return The signed curvature at {@code t}
     */
    @Override
    public double curvature(double t) {
        // From x' = 2at, y' = 2a, x'' = 2a, y'' = 0. At the vertex this is -1/(2a), a radius of
        // 2a.
        return -1 / (2 * a * Math.pow(Math.hypot(1, t), 3));
    }

    /**
     * Returns the parameters of the intersection points with a line.
     *
     * @param line the line to intersect with
     * @return array of t values
     */
    @Override
    public double[] intersections(Line2D line) {

        // Working on the local copy turns the problem into y^2 = 4ax against a transformed line.
        Line2D l = line.transform(inverseTransform);

        /* direction of the line in the local coordinate system */
        double dx = l.dx;
        double dy = l.dy;

        ArrayList<Double> intersections = new ArrayList<Double>(2);

        /* line is horzontal**/
        if (Math.abs(dy) < ACCURACY) {
            if (debugOutput) {
                System.out.println("intersect parabola with horizontal line ");
            }
            // On the local line y = y0, 2at = y0 has exactly one solution.
            double t = l.y0 / (2 * a);
            // point(t) is in world coordinates, so candidates are checked against the original,
            // untransformed line.
            if (line.isSnapped(point(t))) {
                intersections.add(t);
            }
        } /* line is vertical */ else if (Math.abs(dx) < ACCURACY) {
            if (debugOutput) {
                System.out.println("intersect parabola with vertical line ");
            }
            // On x = x0, a t^2 = x0 gives t = +-sqrt(x0/a) when x0/a is positive.
            double ysq = l.x0 / a;

            if (ysq > 0) {
                double t = Math.sqrt(ysq);
                if (line.isSnapped(point(t))) {
                    intersections.add(t);
                }

                t = -Math.sqrt(ysq);
                if (line.isSnapped(point(t))) {
                    intersections.add(t);
                }
            }
        } /* line is generic one defined by equation of the form y = mx+c */ else {
            /* 
             * y = mx + c ==> m^2x^2 + 2mcx + c^2 - 4ax = 0
             */
            double m = dy / dx;
            double c = l.y0 - m * l.x0;
            // Solves m a t^2 - 2a t + c = 0, i.e. t = (1 +- sqrt(1 - mc/a))/m. Example: a = 1 with
            // the line y = x gives dr = 16 and t = 2 and 0, the points (4, 4) and (0, 0).
            double dr = 4 * a / m * (4 * a / m) - 4 * (4 * a * c / m);
            // A near-zero discriminant is treated as tangency, so both branches yield the same t.
            if (Math.abs(dr) < 10 * ACCURACY) {
                dr = 0;
            }

            if (dr >= 0) { //real roots
                double t = ((2 * a / m + Math.sqrt(dr) * 0.5) / (2 * a));
                if (line.isSnapped(point(t))) {
                    intersections.add(t);
                }

                t = ((2 * a / m - Math.sqrt(dr) * 0.5) / (2 * a));
                if (line.isSnapped(point(t))) {
                    intersections.add(t);
                }
            }
        }

        double[] ts = new double[intersections.size()];
        int i = 0;
        for (double t : intersections) {
            ts[i++] = t;
        }
        return ts;
    }

    /**
     * Returns distance of a point from parabola, measured to its projection
     * on the parabola.
     *
     * @param vector the point
     * @return distance from the parabola
     */
    @Override
    public double distance(Vector2 vector) {
        return (vector.distance(project(vector)));
    }

    /**
     * Restricts the drawn parameter range to the part of the parabola that is
     * visible on screen.
     */
    protected void clip() {
        if (!visible) {
            return;
        }

        // The screen rectangle is converted to world extents. Screen top-left maps to world (xmin,
        // ymax).
        double swidth = SimphyFrame.instance.glCanvas.getWidth();
        double sheight = SimphyFrame.instance.glCanvas.getHeight();

        Vector2 worldPointTopLeft = SimphyFrame.instance.screenToWorld(new Vector2());
        Vector2 worldPointBottomRight = SimphyFrame.instance.screenToWorld(new Vector2(swidth, sheight));

        // The extents must be read before the corner vectors are reused as edge endpoints below.
        double xmin = worldPointTopLeft.x;
        double ymin = worldPointBottomRight.y;
        double xmax = worldPointBottomRight.x;
        double ymax = worldPointTopLeft.y;

        ArrayList<Double> interList = new ArrayList<Double>();
        Segment2D segment = new Segment2D();

        /* left edge is of form x = xmin, [ymin, ymax]*/
        segment.set(worldPointTopLeft.set(xmin, ymin), worldPointBottomRight.set(xmin, ymax));
        for (double t : intersections(segment)) {
            interList.add(t);
        }

        /* top edge is of form y = ymax, [xmin, xmax]*/
        segment.set(worldPointTopLeft.set(xmin, ymax), worldPointBottomRight.set(xmax, ymax));
        for (double t : intersections(segment)) {
            interList.add(t);
        }

        /* right edge is of form x = xmax, [ymin, ymax]*/
        segment.set(worldPointTopLeft.set(xmax, ymax), worldPointBottomRight.set(xmax, ymin));
        for (double t : intersections(segment)) {
            interList.add(t);
        }

        /* bottom edge is of form y = ymin, [xmin, xmax]*/
        segment.set(worldPointTopLeft.set(xmax, ymin), worldPointBottomRight.set(xmin, ymin));
        for (double t : intersections(segment)) {
            interList.add(t);
        }

        // With fewer than two crossings the previous tMin/tMax are kept, which start at -10 and
        // 10.
        if (interList.size() > 1) {

            Collections.sort(interList);

            tMin = interList.get(0);
            tMax = interList.get(interList.size() - 1);
        }
    }

    @Override
    public boolean isSnapped(Vector2 vector) {
        /* transform point to local coordinate system and get projection */
        Vector2 point = transformPoint(vector);
        double x = point.x;
        double y = point.y;

        // The residual y^2 - 4ax is not a distance, so the tolerance is not a fixed distance from
        // the curve.
        double dr = y * y - 4 * a * x;
        return (Math.abs(dr) < 2 * SNAP_DISTANCE);
    }

    @Override
    public String getEquation() {
        return equation;
    }

    @Override
    public String getShapeInfo() {
        // A parabola belonging to a ParentShapeArray2D reports that parent's info instead.
        if (parents != null && parents[0] instanceof ParentShapeArray2D) {
            return parents[0].getShapeInfo();
        }

        return new StringBuilder("Parabola")
                .append(" [ ")
                .append("a = ").append(MathUtils.formatValue(a, false))
                .append(", ").append('\u0398').append(" = ").append(MathUtils.formatValue(theta, true))
                .append("]").toString();
    }

    @Override
    public void render(GL2 gl) {

        if (!isDefined()) {
            return;
        }

        /* render filled shape */
        if (fillColor != null) {
            RenderUtilities.setColor(gl, fillColor);
            gl.glBegin(GL2.GL_TRIANGLE_FAN);

            // Starting one step before tMin makes the first sample exactly tMin. About 200 samples
            // are drawn.
            final double step = (tMax - tMin) / 200.0;
            double t = tMin - step;

            Vector2 p;
            // The fan hub is the tMax end, so the fill covers the region between the arc and its
            // chord.
            p = point(tMax);
            gl.glVertex2d(p.x, p.y);

            while (t < tMax) {
                t += step;
                p = point(t);
                gl.glVertex2d(p.x, p.y);
            }

            gl.glEnd();
        }

        /* render edge */
        if (drawColor != null) {
            RenderUtilities.setColor(gl, drawColor);
        }

        gl.glBegin((GL2.GL_LINE_STRIP));

        final double step = (tMax - tMin) / 200.0;
        double t = tMin - step;
        Vector2 p;

        while (t < tMax) {
            t += step;
            p = point(t);
            // An arc's point() returns null outside its range, which rounding of the last step can
            // reach.
            if (p == null) {
                continue;
            }

            gl.glVertex2d(p.x, p.y);
        }

        gl.glEnd();

        if (showEqn) {
            //render vertex and focus
            renderInfo(gl, this.vertex(), this.foci()[0]);
        }
    }

}
