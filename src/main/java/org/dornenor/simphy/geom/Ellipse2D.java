/*
 * Models an ellipse, or a circle when both radii match, given by centre (xc, yc), radius r1 along
 * its own axis, radius r2 across it and axis angle theta. set stores these, rebuilds a
 * translate-and-rotate transform between the ellipse's local frame and the world, caches the
 * equation text and trims the drawn arc to the screen. Geometric queries map points into the local
 * frame, where the curve is (r1 cos θ, r2 sin θ). Most of them find the parameter through the
 * half-angle substitution t = tan(θ/2), which turns the trig conditions into polynomials in t.
 */
package org.dornenor.simphy.geom;

import static java.lang.Math.*;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.Collections;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.EquationUtils;
import org.dornenor.simphy.utilities.MathUtils;

public class Ellipse2D extends Conic2D {
    /**
     * Parameter range that render draws; the full 0 to 2π unless updateArcRange trims it to the
     * part on screen.
     */
    private double startAngle = 0;
    private double endAngle = 2 * PI;
    /**
     * Maps the local frame (centre at origin, r1 along +x) to world coordinates with scale 1, so
     * the radii are applied in point() and the solvers rather than here; inverseTransform maps
     * world to local.
     */
    Transform2D transform = new Transform2D();
    Transform2D inverseTransform = new Transform2D();
    org.dornenor.simphy.gfx.math.Vector2 scratchPoint = new org.dornenor.simphy.gfx.math.Vector2();
    String equation = null;
    /**
     * xc and yc are the centre, r1 and r2 the radii along the local x and y axes, and theta the
     * rotation of the local x axis.
     */
    protected double xc, yc, r1, r2, theta=0;

    public Ellipse2D() {
        this(0, 0, 1, 1, 0);
    }
    public Ellipse2D(double x, double y, double a, double b) {
        this(x, y, a, b, 0);
    }
    public Ellipse2D(double x, double y, double a, double b, double thetad) {
        set(x, y, a, b, thetad);
    }
    /**
     * a is the sum of distances from a curve point to both foci, i.e. the full major axis, so the
     * semi-axes are a/2 and sqrt(a² − d²)/2 for focal distance d: foci (−3, 0) and (3, 0) with a =
     * 10 give radii 5 and 4.
     */
    public void set(Vector2 F1, Vector2 F2, double a) {
        double x1 = F1.x;
        double y1 = F1.y;
        double x2 = F2.x;
        double y2 = F2.y;
        double df = F1.distance(F2);
        set((x1+x2)/2, (y1+y2)/2, a/2, Math.sqrt(a*a-df*df)/2, AngleUtils.horizontalAngle(x1, y1, x2, y2));
    }
    public void set(double x, double y, double a, double b, double thetad) {
        xc = x;
        yc = y;
        r1 = a; r2 = b;
        theta = thetad;
        // Negative, infinite or NaN radii mark the shape undefined and return before the
        // transforms, equation and arc range are touched, so those keep their previous values.
        isDefined = Double.isFinite(a) && a >= 0 && Double.isFinite(b) && b >= 0;
        if(!isDefined) return;
        transform.setToTrnRotScl((float)x, (float)y, (float)thetad, 1.0, 1.0);
        // The inverse is refreshed together with transform because transformPoint, intersections
        // and isSnapped all read it.
        inverseTransform = transform.getInverse().copy(inverseTransform);
        equation = MathUtils.formatConic(this);
        updateArcRange();
    }

    @Override
    public void update() { }

    // When exactly two screen edges cut the ellipse, only the visible arc is kept for drawing
    private void updateArcRange(){
        // Hidden shapes return at once and keep their last arc range.
        if(!visible) return;
        startAngle=0; endAngle=2 * PI;
        // The screen corners become a world rectangle: x1 and x2 are its left and right edges, y1
        // and y2 the y values of the bottom-right and top-left corners.
        double width = SimphyFrame.instance.glCanvas.getWidth();
        double height =  SimphyFrame.instance.glCanvas.getHeight();
        Vector2 topLeft = SimphyFrame.instance.screenToWorld(new Vector2());
        Vector2 bottomRight = SimphyFrame.instance.screenToWorld(new Vector2(width, height));
        double x1 = topLeft.x;
        double y1 = bottomRight.y;
        double x2 = bottomRight.x;
        double y2 = topLeft.y;

        // Each rectangle edge is tested as a segment; topLeft and bottomRight are reused as
        // scratch endpoints once their coordinates have been copied out.
        ArrayList<Double> angles = new ArrayList<Double>();
        Segment2D seg = new Segment2D();
        seg.set(topLeft.set(x1, y1), bottomRight.set(x1, y2));
        for(double i : intersections(seg)) angles.add(i);
        seg.set(topLeft.set(x1, y2), bottomRight.set(x2, y2));
        for(double i : intersections(seg)) angles.add(i);
        seg.set(topLeft.set(x2, y2), bottomRight.set(x2, y1));
        for(double i : intersections(seg)) angles.add(i);
        seg.set(topLeft.set(x2, y1), bottomRight.set(x1, y1));
        for(double i : intersections(seg)) angles.add(i);

        // With zero, one, three or four crossings the whole 0 to 2π range is kept.
        if(angles.size()==2) {
            Collections.sort(angles);
            startAngle = angles.get(0); endAngle = angles.get(angles.size()-1);
            Vector2 mid = point((startAngle+endAngle)/2);
            // the middle of the arc lies off screen, so the visible arc is the other one
            if(x1>=mid.x||x2<=mid.x||y1>=mid.y||y2<=mid.y) {
                // The arc then runs from the old end round to the old start plus 2π: crossings at
                // 1 and 2 give start 2 and end 1 + 2π ≈ 7.28, a span of about 5.28.
                double t = startAngle;
                startAngle = endAngle;
                endAngle = t+2 * PI-endAngle+startAngle;
            }
        }
    }

    @Override
    public void render(GL2 gl) {
        if (!isDefined) return;
        // A span above 6, just under 2π ≈ 6.283, counts as the whole curve and uses the ellipse
        // routines, which take full axis lengths.
        if(endAngle-startAngle>6) { //Whole Ellipse
            if(fillColor!=null) {
                RenderUtilities.setColor(gl, fillColor);
                RenderUtilities.fillEllipseFromCenter(gl, xc, yc, r1*2, r2*2, theta);
            }
            if(drawColor!=null) {
                RenderUtilities.setColor(gl, drawColor);
                RenderUtilities.drawEllipseFromCenter(gl, xc, yc, r1*2, r2*2, theta);
            }
        }
        else {
            if (fillColor != null) {
                RenderUtilities.setColor(gl, fillColor);
                if (startAngle < endAngle) {
                    // The fan's first vertex is the arc's end point, so the 200 steps fill the
                    // region between the arc and its chord.
                    gl.glBegin(GL2.GL_TRIANGLE_FAN);
                    double dt = (endAngle - startAngle) / 200;
                    double t = startAngle;
                    Vector2 p = point(endAngle);
                    gl.glVertex2d(p.x, p.y);
                    for (; t < endAngle; t += dt) {
                        p = point(t);
                        gl.glVertex2d(p.x, p.y);
                    }
                    gl.glEnd();
            }
            }
            if (drawColor != null) {
                RenderUtilities.setColor(gl, drawColor);
                if (startAngle < endAngle) {
                    gl.glBegin(GL2.GL_LINE_STRIP);
                    double dt = (endAngle - startAngle) / 200;
                    // Starting one step early and stepping before each vertex makes the first
                    // vertex the start angle and the last the first angle at or past endAngle.
                    double t = startAngle - dt;
                    Vector2 p;
                    while (t < endAngle) {
                        t += dt;
                        p = point(t);
                        gl.glVertex2d(p.x, p.y);
                    }
                    gl.glEnd();
                }
            }
        }
        // The label is placed along the local x axis, between its ends at angles 0 and π.
        if(showEqn || showName)
            renderInfo(gl, getInfo(), point(0), point(PI), 1, 0, drawColor, null);
    }


    @Override
    public Conic2D.Type conicType() {
        if(abs(r1-r2)<ACCURACY) return Conic2D.Type.CIRCLE;
        else return Conic2D.Type.ELLIPSE;
    }


    /**
     * Returns A to F of A x² + B xy + C y² + D x + E y + F = 0 for the rotated, shifted ellipse; a
     * circle of radius 2 at (1, 0) gives A = C = 0.25, B = E = 0, D = −0.5, F = −0.75, i.e. x² +
     * y² − 2x − 3 = 0 times 1/4.
     */
    @Override
    public double[] conicCoefficients() {
        double r11 = r1*r1; double r22 = r2*r2; double sin = sin(theta);
        double cos = cos(theta); double sin2 = 2*sin*cos; double _sin2 = sin*sin;
        double _cos2 = cos*cos; double xc2 = xc*xc; double yc2 = yc*yc;
        double b = (r22-r11)*sin2/(r11*r22); double _r11=1/r11; double _r22=1/r22;
        double A = _cos2/r11+_sin2/r22; double B = b; double C = _cos2/r22+_sin2/r11;
        double D = -yc*b-2*xc*A; double E = - xc*B - 2*yc*C;
        double F = -1 + (xc2+yc2)*(_r11+_r22)/2 + (_cos2-_sin2)*(xc2-yc2)*(_r11-_r22)/2 + xc*yc*(_r11-_r22)*sin2;
        return new double[] {A, B, C, D, E, F};
    }

    @Override
    public double eccentricity() {
        double r = Math.max(r1, r2);
        double _r = Math.min(r1, r2)/r;
        return sqrt(1 - _r * _r);
    }

    @Override
    public Vector2 center() {
        return new Vector2(xc, yc);
    }

    @Override
    public Vector2[] foci() {
        // When r2 is larger or the radii are equal, r2 becomes the major axis and the focal
        // direction turns by π/2; the local xc is the focal distance sqrt(a² − b²), laid off both
        // ways from the centre, so radii 5 and 3 put the foci 4 away.
        double a, b, theta;
        if(r1>r2) { a=r1; b=r2; theta=this.theta;}
        else { a=r2; b=r1; theta=this.theta+PI/2; }

        double xc = (Math.sqrt(a * a - b * b));
        Vector2 focus1 = Vector2.create(xc, theta); focus1.add(this.xc, this.yc);
        Vector2 focus2 = Vector2.create(xc, theta+PI); focus2.add(this.xc, this.yc);
        return new Vector2[] { focus1, focus2 };
    }

    @Override
    public Vector2 axis() {
        return new Vector2(theta);
    }

    @Override
    public boolean isInside(Vector2 pt) {
        // Strict test in local coordinates, so points on the curve count as outside.
        double x = (pt=transformPoint(pt)).x; double y = pt.y;
        double _x=x/r1, _y=y/r2;
        if(_x*_x+_y*_y<1) return true;
        else return false;
    }

    @Override
    public double[] getFeetOfNormals(Vector2 pt) {
        Vector2 p = transformPoint(pt);
        double x = p.x;
        double y = p.y;
        double a = r1;
        double b = r2;

        double t_3 = (-b*y);
        double t_2 = (2*b*b-2*a*(x+a));
        double t_1 = 0;
        double t = (-2*b*b-2*a*(x-a));
        double t0 = b*y;

        double[] tans = new double[4];
        // The solver flag is static and shared, so it is raised only around this call: an infinite
        // root is then reported and maps to θ = π, since 2·atan(∞) = π.
        EquationUtils.allowInfinityAsRoot = true;
        int solutions = EquationUtils.SolveBiQuartic(t_3, t_2, t_1, t, t0, tans);
        EquationUtils.allowInfinityAsRoot = false;
        double[] feet = new double[solutions];
        for (int i = 0; i < solutions; i++)
            feet[i] = getTheta_from_t(tans[i]);
        return feet;
    }
    @Override
    public double[] getFeetOfTangents(Vector2 pt) {
        // A point inside has no tangents; a point on the curve has only its own parameter.
        if(isInside(pt)) return new double[0];
        if(isSnapped(pt)) return new double[]{t(pt)};
        Vector2 p = transformPoint(pt);
        double x = p.x;
        double y = p.y;
        // The tangent at θ passes through (x, y) when x cosθ / r1 + y sinθ / r2 = 1; multiplying
        // by r1 r2 and substituting t gives this quadratic, coefficients from t² down.
        double a = r1*r2 + x*r2;
        double b = -2*y*r1;
        double c = r1*r2 - x*r2;
        // A zero t² term means x = −r1: one root is t = ∞, the vertical tangent at θ = π, and the
        // other solves the remaining linear equation.
        if(a==0) return new double[]{PI, getTheta_from_t(-c/b)};
        double[] sol = new double[2];
        EquationUtils.allowInfinityAsRoot = true;
        int solutions = EquationUtils.SolveQuadratic(a, b, c, sol);
        EquationUtils.allowInfinityAsRoot = false;
        double[] feet = new double[solutions];
        for (int i = 0; i < solutions; i++)
            feet[i] = getTheta_from_t(sol[i]);
        return feet;
    }
    @Override
    public double[] getFeetOfParallelTangents(Vector2 dir) {
        // The tangent at θ has local slope −r2 cosθ / (r1 sinθ), so tanθ = −r2 / (r1 · slope);
        // near-zero slopes give θ = π/2, near-vertical ones θ = 0, and the opposite point θ + π
        // has a parallel tangent too.
        double tan = tan(dir.copy().rotate(-theta).getDirection());
        double theta1;
        if(abs(tan)<ACCURACY) {tan = 0.0; theta1=PI/2;}
        else if(abs(tan)>1/ACCURACY) {tan = Double.POSITIVE_INFINITY; theta1=0;}
        else theta1 = Math.atan(-r2/(r1*tan));
        return new double[]{theta1, theta1+PI};
    }
    @Override
    public double[] getFeetOfParallelNormals(Vector2 dir){
        // Tangents perpendicular to dir touch where the normals run along dir.
        return getFeetOfParallelTangents(dir.copy().right());
    }

    @Override
    public double[] getIntersections(Conic2D e) {
        // With the other conic rewritten in this ellipse's local frame, putting x = r1 cosθ, y =
        // r2 sinθ and t = tan(θ/2) into it and multiplying by (1 + t²)² gives this quartic, t⁴
        // first, so there are at most four crossings.
        double[] c = Conics2D.transform(e.conicCoefficients(), this.transform);
        double t_4 = c[0]*r1*r1 - c[3]*r1 + c[5];
        double t_3 = -2*c[1]*r1*r2 + 2*c[4]*r2;
        double t_2 = -2*c[0]*r1*r1 + 4*c[2]*r2*r2 + 2*c[5];
        double t_1 = 2*c[1]*r1*r2 + 2*c[4]*r2;
        double t = c[0]*r1*r1 + c[3]*r1 + c[5];
        double[] arcs = new double[4];
        EquationUtils.allowInfinityAsRoot = true;
        int solutions = EquationUtils.SolveBiQuartic(t_4, t_3, t_2, t_1, t, arcs);
        EquationUtils.allowInfinityAsRoot = false;
        double[] thetas = new double[solutions];
        if(solutions < 1) return thetas;
        else {
            for (int i = 0; i < solutions; i++)
                thetas[i] = getTheta_from_t(arcs[i]);
            return thetas;
        }
    }

    @Override
    public double[] intersections(Line2D l) {
        // The local line c0 x + c1 y + c2 = 0 becomes (c2 − c0 r1) t² + 2 c1 r2 t + (c2 + c0 r1) =
        // 0, stored from the constant term up.
        double[] c = l.transform(inverseTransform).coeff();
        double[] coeff = new double[3];
        coeff[0] = c[2]+c[0]*r1;
        coeff[1] = 2*r2*c[1];
        coeff[2] = c[2]-c[0]*r1;
        double[] sol = new double[2];
        EquationUtils.allowInfinityAsRoot = true;
        int solutions = EquationUtils.SolveQuadric(coeff, sol);
        EquationUtils.allowInfinityAsRoot = false;
        ArrayList<Double> t = new ArrayList<Double>(2);
        for(int i=0; i<solutions; i++) {
            double theta = getTheta_from_t(sol[i]);
            // Each root is kept only if l's own isSnapped accepts the point, so l decides which
            // crossings count.
            if(l.isSnapped(point(theta)))
                t.add(theta);
        }
        double[] arc = new double[t.size()];
        int i=0;
        for(double d : t)
            arc[i++] = d;
        return arc;
    }
    @Override
    public Vector2 transformPoint(Vector2 pt){
        return inverseTransform.transform(pt.x, pt.y);
    }
    @Override
    public Vector2 inverseTransformPoint(Vector2 pt){
        return transform.transform(pt.x, pt.y);
    }

    public double semiMajorAxisLength() {
        return r1;
    }

    public double semiMinorAxisLength() {
        return r2;
    }

    private double halfTangent(double theta) { return tan(theta/2); }

    // converts the half-angle tangent t = tan(theta/2) back to the angle theta
    protected double getTheta_from_t(double t) { return AngleUtils.formatAngle(2 * Math.atan(t)); }

    @Override
    public double t0() { return 0; }

    @Override
    public double t1() { return 2 * PI; }

    /**
     * The closed curve starts and ends at the same point, the r1 axis end at parameter 0.
     */
    @Override
    public Vector2 firstPoint() {
        return new Vector2(xc+r1*cos(theta), yc+r1*sin(theta));
    }

    @Override
    public Vector2 lastPoint() {
        return new Vector2(xc+r1*cos(theta), yc+r1*sin(theta));
    }

    @Override
    public Vector2 point(double theta) {
        return inverseTransformPoint(new Vector2(r1*cos(theta), r2*sin(theta)));
    }

    @Override
    public double t(Vector2 pt) {
        Vector2 p = transformPoint(pt);
        double x = p.x;
        double y = p.y;
        double a = r1;
        double b = r2;

        double t_3 = (-b*y);
        double t_2 = (2*b*b-2*a*(x+a));
        double t_1 = 0;
        double t = (-2*b*b-2*a*(x-a));
        double t0 = b*y;

        double[] tans = new double[4];
        EquationUtils.allowInfinityAsRoot = true;
        int solutions = EquationUtils.SolveBiQuartic(t_3, t_2, t_1, t, t0, tans);
        EquationUtils.allowInfinityAsRoot = false;
        if (solutions < 1) return Double.NaN;
        else {
            // pick the foot of normal closest to the point
            double best = getTheta_from_t(tans[0]);
            double d = pt.distanceSquared(point(best));
            for (int i = 1; i < solutions; i++) {
                double _t = getTheta_from_t(tans[i]);
                double _d = pt.distanceSquared(point(_t));
                if (d > _d) {
                    d = _d;
                    best = _t;
                }
            }
            return best;
        }
    }


    @Override
    public Vector2 tangent(double theta) {
        // The local tangent direction (−r1 sinθ, r2 cosθ) has slope −r2 / (r1 tanθ); zero and
        // infinite tan are the axis ends, where that slope is vertical or zero.
        double tan = tan(theta);
        Vector2 tangent;
        if(tan==0) tangent = new Vector2(0, 1);
        else if(!Double.isFinite(tan)) tangent = new Vector2(1, 0);
        else tangent = Vector2.create(1, atan(-r2/tan/r1));
        return tangent.rotate(this.theta);
    }

    @Override
    public double curvature(double theta) {
        double cos = cos(theta);
        double sin = sin(theta);
        // Magnitude is r1 r2 / (r2² cos² + r1² sin²)^(3/2). A circle of radius 2 gives 4/8 = 0.5.
        // tangent() points along local +x (up at the axis ends), so the sign is negative where the
        // centre of curvature lies to its right: the upper half and the end at PI.
        return -signum(sin != 0 ? sin : -cos)*r1*r2/pow(hypot(r2*cos, r1*sin), 3);
    }

    @Override
    public double distance(Vector2 pt) { return project(pt).distance(pt); }

    @Override
    public String toString() { return String.format("Ellipse2D(%f,%f,%f,%f,%f)", xc,yc,r1,r2,theta); }
    @Override
    public String getEquation() { return equation; }

    @Override
    public String getShapeInfo() {
        // When the first parent is a ParentShapeArray2D, its description stands for this shape.
        if(parents!=null && parents[0] instanceof ParentShapeArray2D)
            return parents[0].getShapeInfo();
        return "Ellipse [ a = "+MathUtils.formatValue(r1, false)+", "+" b = "+MathUtils.formatValue(r2, false)+", "
                +'\u0398'+" = "+MathUtils.formatValue(theta, true)+"]";
    }

    @Override
    public boolean isSnapped(Vector2 pt) {
        // The tolerance applies to the normalised value (x/r1)² + (y/r2)², not to a distance, so
        // the band widens with the radii: a circle of radius 10 snaps out to radius 10·sqrt(1 +
        // SNAP_DISTANCE).
        double x = (pt=transformPoint(pt)).x;
        double y = pt.y;
        double _x=x/r1, _y=y/r2;
        if(abs(_x*_x+_y*_y-1)<SNAP_DISTANCE) return true;
        else return false;
    }
}
