/*
 * Models a rotated hyperbola by its centre, semi-transverse axis r1, semi-conjugate axis r2 and
 * axis angle, and answers geometric queries about it. Every constructor goes through set, which
 * stores these values, builds the local-to-global transform and its inverse, caches the equation
 * text and recomputes the parameter ranges visible on screen. Points are parametrized by an angle
 * θ as (r1 sec θ, r2 tan θ) in the local frame. Intersection, normal, tangent and
 * nearest-parameter queries substitute the half-tangent tan(θ/2), solve a polynomial with
 * EquationUtils and map the roots back through getTheta_from_t. render draws each branch from the
 * cached ranges.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.Collections;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.EquationUtils;
import org.dornenor.simphy.utilities.MathUtils;

public class Hyperbola2D extends Conic2D {

    /**
     * Maps local coordinates, with the centre at the origin and the transverse axis along +x, to
     * global ones. point and inverseTransformPoint use it, and getIntersections passes it to
     * Conics2D.transform.
     */
    Transform2D forwardTransform = new Transform2D();
    /**
     * The global-to-local counterpart, refreshed by set and read by transformPoint and
     * intersections(Line2D).
     */
    Transform2D inverseTransform = new Transform2D();

    org.dornenor.simphy.gfx.math.Vector2 scratchPoint = new org.dornenor.simphy.gfx.math.Vector2();
    /**
     * Equation text cached by set for getEquation; it stays null while no defined values have been
     * set.
     */
    String equation = null;

    /**
     * r1 is the semi-transverse axis, r2 the semi-conjugate axis and theta the angle of the
     * transverse axis in radians. Change them only through set, so that the transforms, the
     * equation and the bounds stay in step.
     */
    protected double xc, yc, r1, r2, theta = 0;

    /**Initializes an empty Hyperbola of semiTransAxis and semiConjugateAxis set to 1 and angle to 0 radian.*/
    public Hyperbola2D(){
        this(0, 0, 1, 1, 0);
    }

    public Hyperbola2D(double xc, double yc, double semiTransAxis, double semiConjugateAxis){
        this(xc, yc, semiTransAxis, semiConjugateAxis, 0);
    }

    /**
     * When the hyperbola is visible, set reads the canvas through SimphyFrame.instance, so the
     * frame must already exist while the object is being built.
     */
    public Hyperbola2D(double xc, double yc, double a, double b, double theta){
        set(xc,yc,a,b,theta);
    }

    /**
     * D is used as the full transverse length 2a, and the axis runs along the line through the two
     * foci.
     */
    public void set(Vector2 focus1, Vector2 focus2, double D){
        double x1 = focus1.x;
        double y1 = focus1.y;

        double x2 = focus2.x;
        double y2 = focus2.y;


        // This is the full distance between the foci, not a semi-axis. For foci (0,0) and (4,0)
        // with D = 2, the centre is (2,0), the first semi-axis is 1 and the second is
        // sqrt(16-4)/2 = sqrt(3). When D is larger than this distance, the root is NaN and set
        // leaves the shape undefined.
        double b = focus1.distance(focus2);
        double theta = AngleUtils.horizontalAngle(x1,y1,x2,y2);

        set((x1+x2)/2, (y1+y2)/2, D/2, Math.sqrt(b*b - D*D)/2, theta);
    }

    public void set(double xc, double yc, double semiTransverseAxis, double semiConjugateAxis, double theta){
        this.xc = xc;
        this.yc = yc;
        this.r1 = semiTransverseAxis;
        this.r2 = semiConjugateAxis;
        this.theta = theta;

        // Zero axes pass this check. A negative or non-finite axis, such as the NaN from the foci
        // setter, returns early and leaves the transforms, the equation and the bounds at their
        // previous values.
        isDefined = (Double.isFinite(r1) && r1 >= 0 && Double.isFinite(r2) && r2 >= 0);
        if(!isDefined) return;

        // Translates to the centre and rotates by theta with unit scale; the values are narrowed
        // to float here.
        forwardTransform.setToTrnRotScl((float) xc, (float) yc, (float) theta, 1, 1);
        inverseTransform = forwardTransform.getInverse().copy(inverseTransform);

        // Runs after every field is assigned, because formatConic receives this object.
        equation = MathUtils.formatConic(this);
        // Comes last because updateBounds calls intersections and point, and both depend on the
        // transforms just built.
        updateBounds();
    }

    /**
     * Nothing here is derived from parents; the point-based subclasses override this method and
     * call set.
     */
    @Override
    public void update() {

    }

    /**
     * These ranges are read only by render. lowerBound..upperBound hold tan(θ/2) values on the
     * branch through point(0). reciprocalMin..reciprocalMax hold 1/tan(θ/2) values on the branch
     * through point(π).
     */
    private double lowerBound = -0.5, upperBound = 0.5, reciprocalMin = -2, reciprocalMax = 2; // bounds of parameter
    private void updateBounds() {
        // updateBounds is called only from set. An invisible hyperbola therefore keeps its old
        // ranges, and moving the view alone does not refresh them.
        if(!visible) return;

        double width = SimphyFrame.instance.glCanvas.getWidth(), height = SimphyFrame.instance.glCanvas.getHeight();
        // Screen y grows downward, so the screen origin maps to world (xMin, yMax) and the far
        // screen corner maps to (xMax, yMin).
        Vector2 topLeft = SimphyFrame.instance.screenToWorld(new Vector2());
        Vector2 bottomRight = SimphyFrame.instance.screenToWorld(new Vector2(width, height));

        double xMin = topLeft.x, xMax = bottomRight.x;
        double yMin = bottomRight.y, yMax = topLeft.y;

        ArrayList<Double> t_intersections = new ArrayList<>();
        Segment2D line = new Segment2D();

        // The two corner vectors are reused as the endpoints of the left, top, right and bottom
        // edges in turn, and the crossings from all four edges are pooled.
        line.set(topLeft.set(xMin, yMin), bottomRight.set(xMin, yMax));
        for(double tmp: intersections(line))
            t_intersections.add(tmp);
        line.set(topLeft.set(xMin, yMax), bottomRight.set(xMax, yMax));
        for(double tmp: intersections(line))
            t_intersections.add(tmp);
        line.set(topLeft.set(xMax, yMax), bottomRight.set(xMax, yMin));
        for(double tmp: intersections(line))
            t_intersections.add(tmp);
        line.set(topLeft.set(xMax, yMin), bottomRight.set(xMin, yMin));
        for(double tmp: intersections(line))
            t_intersections.add(tmp);

        ArrayList<Double> finalT = new ArrayList<>(), finalU = new ArrayList<>();
        for(double t : t_intersections){
            // |tan(θ/2)| < 1 exactly when cos θ > 0, which is the +x branch. The other branch
            // stores the reciprocal, so its vertex at θ = π falls near 0 and its range stays
            // finite. For example, θ = π/3 gives 0.577 into finalT, while θ = 2π/3 gives 1.732,
            // stored as 0.577 in finalU.
            double v = halfTangent(t);
            if (Math.abs(v) < 1) finalT.add(v);
            else finalU.add(1/v);
        }
        Collections.sort(finalT);
        Collections.sort(finalU);

        // With fewer than two crossings, a branch gets an empty range with equal ends, and render
        // skips it. Otherwise the range spans the smallest to the largest value.
        if(finalT.size() > 1){
            this.lowerBound = finalT.get(0);
            this.upperBound = finalT.get(finalT.size() -1);
        }else this.upperBound = this.lowerBound = 0;

        if(finalU.size() > 1){
            this.reciprocalMin = finalU.get(0);
            this.reciprocalMax = finalU.get(finalU.size() -1);
        }else this.reciprocalMax = this.reciprocalMin = 1;
    }

    @Override
    public Conic2D.Type conicType() {
        return Conic2D.Type.HYPERBOLA;
    }

    /**
     * Returns the implicit equation coefficients in the order x², xy, y², x, y, constant, all
     * negated, which describes the same curve. For centre (0,0), r1 = r2 = 1 and theta = 0, it
     * gives {-1, 0, 1, 0, 0, 1}, that is -x² + y² + 1 = 0.
     */
    @Override
    public double[] conicCoefficients() {
        double a2 = r1*r1;
        double b2 = r2*r2;
        double a2r = 1 / a2;
        double b2r = 1 / b2;
        double sin = Math.sin(theta);
        double cos = Math.cos(theta);
        double _2sin_cos = 2 * sin * cos;
        double sin2 = sin*sin;
        double cos2 = cos*cos;
        double xc2 = xc * xc;
        double yc2 = yc * yc;

        // A, B and C come from expanding x'²/r1² - y'²/r2² = 1 with x' = (x-xc)cos θ + (y-yc)sin θ
        // and y' = -(x-xc)sin θ + (y-yc)cos θ. D, E and F are the terms that the centre shift
        // adds.
        double A = cos2/a2 - sin2/b2;
        double B = (b2 + a2) * _2sin_cos/ (a2*b2);
        double C = sin2/a2 - cos2/b2;
        double D = -yc*B - 2*xc*A;
        double E = -xc*B - 2*yc*C;
        double F = -1 + (xc2+yc2)*(a2r - b2r)/2
                  +(cos2 - sin2)*(xc2 - yc2)*(a2r + b2r)/2
                  +xc*yc*(a2r + b2r)*_2sin_cos;
        return new double[]{-A, -B, -C, -D, -E, -F};
    }

    @Override
    public double eccentricity() {
        // This is sqrt(1 + (r2/r1)²); for r1 = 3 and r2 = 4 it is 5/3.
        return Math.hypot(1, r2/r1);
    }

    @Override
    public Vector2 center() {
        return new Vector2(xc, yc);
    }

    @Override
    public Vector2[] foci() {
        // The focal distance is sqrt(r1² + r2²), which is 5 for r1 = 3 and r2 = 4, laid off in
        // both directions along the axis.
        double c = Math.hypot(r1, r2);
        return new Vector2[]{
                new Vector2(xc + c*Math.cos(theta), yc + c*Math.sin(theta)),
                new Vector2(xc - c*Math.cos(theta), yc - c*Math.sin(theta))
        };
    }

    @Override
    public Vector2 axis() {
        return new Vector2(theta);
    }

    @Override
    public boolean isInside(Vector2 point) {
        // In local units, the test x² - y² > 1 selects the regions between each branch and its
        // focus, and points on the curve return false. For example, local (2, 0) with r1 = r2 = 1
        // gives 4 > 1, so it is inside.
        point = transformPoint(point);
        double x = point.x / r1, y = point.y/r2;

        if(x * x - y * y > 1 ) return true;
        return false;
    }

    @Override
    public double[] getFeetOfNormals(Vector2 point) {
        // Requiring the normal at the point with half-tangent t to pass through (x1, y1) gives
        // this quartic, with c0 as the t⁴ coefficient; t(Vector2) solves the same quartic.
        point = transformPoint(point);
        double a = r1, b =r2;
        double x1 = point.x, y1 = point.y;

        double c0 = -b * y1,
               c1 = -2*a*(a + x1) - 2*b*b,
               c2 = 0,
               c3 = -2*b*b + 2*a*(x1 - a),
               c4 = b * y1;

        double r[] = new double[4];
        // The flag is static and is raised only for this call. This lets a root at infinity be
        // reported, which happens when y1 = 0, because the axis is then the normal at the vertex θ
        // = π.
        EquationUtils.allowInfinityAsRoot = true;
        int rootCount = EquationUtils.SolveBiQuartic(c0, c1, c2, c3, c4, r);
        EquationUtils.allowInfinityAsRoot = false;

        double ans[] = new double[rootCount];
        if(rootCount >= 1){
            for(int i = 0; i < rootCount; i++){ // return as radian
                ans[i] = getTheta_from_t(r[i]);
            }
        }
        return ans;
    }

    @Override
    public double[] getFeetOfTangents(Vector2 point) {
        // No tangent reaches a point inside a branch, and a point on the curve returns only its
        // own parameter.
        if(isInside(point)) return new double[]{};
        if(isSnapped(point)) return new double[]{t(point)};

        point = transformPoint(point);
        double a = r1, b =r2;
        double x1 = point.x, y1 = point.y;

        // Requiring the tangent x·xp/r1² - y·yp/r2² = 1 at half-tangent t to pass through (x1, y1)
        // gives A t² + B t + C = 0.
        double A = a*b + b*x1,
               B = -2*a*y1,
               C = b*x1 - a*b;

        // A = 0 means x1 = -r1. One tangent is then the vertical line at the vertex θ = π, and the
        // equation reduces to B t + C = 0. B is nonzero here, because y1 = 0 would be that vertex
        // itself, already handled by the snap test.
        if(A == 0) return new double[]{Math.PI, getTheta_from_t(-C/B)};

        double r[] = new double[2];
        EquationUtils.allowInfinityAsRoot = true;
        int rootCount = EquationUtils.SolveQuadratic(A, B, C, r);
        EquationUtils.allowInfinityAsRoot = false;

        double ans[] = new double[rootCount];
        for(int i = 0; i < rootCount; i++){ // return as radian
            ans[i] = getTheta_from_t(r[i]);
        }
        return ans;
    }

    @Override
    public double[] getFeetOfParallelTangents(Vector2 lineDir) {
        // This is the direction's slope in the local frame. The tangent at θ has slope r2/(r1 sin
        // θ), so no tangent is flatter than r2/r1.
        double t = Math.tan(lineDir.copy().rotate(-theta).getDirection());
        if (Math.abs(t) < r2/r1) return new double[]{};

        double t0;
        // A near-vertical slope matches the tangents at the vertices, θ = 0 and π.
        if (Math.abs(t) > 1/ Shape2D.ACCURACY) {
            double unbounded = Double.POSITIVE_INFINITY;
            t0 = 0;
        }
        else t0 = Math.asin(r2 / (r1 * t));
        return new double[]{t0, Math.PI - t0};
    }

    @Override
    public double[] getFeetOfParallelNormals(Vector2 lineDir) {
        // A normal is parallel to lineDir where the tangent is perpendicular to it, so the
        // direction is turned a quarter turn and passed to getFeetOfParallelTangents.
        return getFeetOfParallelTangents(lineDir.copy().right());
    }

    @Override
    public double[] getIntersections(Conic2D conic) {
        double coefficients[] = Conics2D.transform(conic.conicCoefficients(), forwardTransform);
        double a = coefficients[0],
                b = coefficients[1],
                c = coefficients[2],
                d = coefficients[3],
                e = coefficients[4],
                f = coefficients[5];

        // Substituting x = r1(1+t²)/(1-t²) and y = 2·r2·t/(1-t²) into these coefficients and
        // multiplying by (1-t²)² gives this quartic, with c0 as the t⁴ coefficient and c4 as the
        // constant.
        double c0 = a*r1*r1 - d*r1 + f,
                c1 = 2*b*r1*r2 - 2*e*r2,
                c2 = 2*a*r1*r1 + 4*c*r2*r2 - 2*f,
                c3 = 2*b*r1*r2 + 2*e*r2,
                c4 = a*r1*r1 + d*r1 + f;
        double r[] = new double[4];

        int rootCount = EquationUtils.SolveBiQuartic(c0, c1, c2, c3, c4, r);

        double ans[] = new double[rootCount];
        if(rootCount >= 1){
            for(int i = 0; i < rootCount; i++){ // return as radian
                ans[i] = getTheta_from_t(r[i]);
            }
        }
        return ans;
    }

    @Override
    public double[] intersections(Line2D otherLine) {
        double coefficients[] = otherLine.transform(inverseTransform).coeff();
        double A = coefficients[0], B = coefficients[1], C = coefficients[2];

        // The same substitution into A x + B y + C = 0, multiplied by 1 - t², gives (A r1 - C) t²
        // + 2 r2 B t + (A r1 + C). SolveQuadric receives these with the constant first.
        double c0 = A * r1 + C,
                c1 = 2 * r2 * B,
                c2 = A * r1 - C;
        double r[] = new double[2];

        EquationUtils.allowInfinityAsRoot = true;
        int rootCount = EquationUtils.SolveQuadric(new double[]{c0, c1, c2}, r);
        EquationUtils.allowInfinityAsRoot = false;

        ArrayList<Double> list = new ArrayList<>(2);
        double thetaFinal = 0;
        for(int i = 0; i < rootCount; i++){
            thetaFinal = getTheta_from_t(r[i]);
            if(otherLine.isSnapped(point(thetaFinal))) list.add(thetaFinal);
        }

        double ans[] = new double[list.size()];
        int k = 0;
        for(double root: list) ans[k++]= root;
        return ans;
    }

    /**@param point is in global frame*/
    @Override
    public Vector2 transformPoint(Vector2 point) { // transforms point from global frame to local frame
        point = inverseTransform.transform(point.x, point.y);
        return new Vector2(point.x, point.y);
    }

    @Override
    public Vector2 inverseTransformPoint(Vector2 point) {
        point = forwardTransform.transform(point.x, point.y);
        return new Vector2(point.x, point.y);
    }

    public double semiTransverseAxisLength() {
        return r1;
    }

    public double semiConjugateAxisLength() {
        return r2;
    }

    private double halfTangent(double theta){
        return Math.tan(theta / 2);
    }

    /**@param t is the tan(t/2) value
     * @return the generated angle*/
    protected double getTheta_from_t(double t){
        // An infinite tan(θ/2) means θ = π, the vertex of the -x branch. Otherwise θ = 2·atan(t);
        // for example, t = 1 gives π/2 before formatAngle.
        if(Double.isInfinite(t)) return Math.PI;
        return AngleUtils.formatAngle(2 * Math.atan(t));
    }

    @Override
    public double t0() {
        // The parameter runs from 0 to 2π; at π/2 and 3π/2, point diverges along the asymptotes.
        return 0;
    }

    @Override
    public double t1() {
        return 2*Math.PI;
    }

    @Override
    public Vector2 firstPoint() {
        // Both ends are the vertex at θ = 0, the same point as point(0).
        return new Vector2(xc + r1*Math.cos(theta), yc + r1*Math.sin(theta));
    }

    @Override
    public Vector2 lastPoint() {
        return new Vector2(xc + r1*Math.cos(theta), yc + r1*Math.sin(theta));
    }

    @Override
    public Vector2 point(double theta) {
        // The parameter shadows the field theta, so the rotation comes from forwardTransform. θ in
        // (-π/2, π/2) traces the +x branch, and θ in (π/2, 3π/2) traces the other branch.
        return inverseTransformPoint(new Vector2(r1/Math.cos(theta), r2 * Math.tan(theta)));
    }

    @Override
    public double t(Vector2 point) {
        Vector2 local = transformPoint(point);

        double a = r1, b =r2;
        double x1 = local.x, y1 = local.y;

        double c0 = -b * y1,
                c1 = -2*a*(a + x1) - 2*b*b,
                c2 = 0,
                c3 = -2*b*b + 2*a*(x1 - a),
                c4 = b * y1;

        double r[] = new double[4];
        EquationUtils.allowInfinityAsRoot = true;
        int rootCount = EquationUtils.SolveBiQuartic(c0, c1, c2, c3, c4, r);
        EquationUtils.allowInfinityAsRoot = false;

        if(rootCount >= 1){
            // Among the normal-foot roots, this keeps the parameter whose point is nearest,
            // comparing squared distances; a tie keeps the earlier root.
            double theta = getTheta_from_t(r[0]), best = theta, dist, min = point.distanceSquared(point(theta));
            for(int i = 1; i < rootCount; i++){ // return as radian
                dist = point.distanceSquared(point( theta = getTheta_from_t(r[i]) ));
                if(min > dist){
                    min = dist;
                    best = theta;
                }
            }
            return best;
        }
        return Double.NaN;
    }

    @Override
    public Vector2 tangent(double t_theta) {
        // Differentiating (r1 sec θ, r2 tan θ) gives slope r2/(r1 sin θ). Vector2.create takes a
        // magnitude and a direction, so the general case is the unit vector at that slope's angle.
        // At the vertices tan θ = 0, giving (0, 1). The result is rotated by the field theta.
        double t = Math.tan(t_theta);
        Vector2 res;
        if(t == 0) res = new Vector2(0, 1);
        else if(!Double.isFinite(t)) res = new Vector2(1, Math.signum(t) * Math.atan(r2/r1));
        else res = Vector2.create(1, Math.atan(r2/Math.sin(t_theta)/r1) );
        return res.rotate(theta);
    }

    @Override
    public double curvature(double t_theta) {
        // With t = tan(θ/2), dx equals sec θ and dy equals tan θ, so the magnitude is
        // r1·r2/(r2²sec²θ + r1²tan²θ)^1.5. At θ = 0 with r1 = r2 = 1 this is 1, returned as -1. An
        // infinite t means θ = π.
        double t = halfTangent(t_theta);
        double dx, dy;

        if(Double.isInfinite(t)){
            dx = -1; dy = 0;
        }else {
            dx = (1 + t * t) / (1 - t * t);
            dy = 2 * t / (1 - t * t);
        }

        // tangent() points along local +x (up at the vertices), so the sign is negative where the
        // centre of curvature lies to its right: y > 0, or the vertex of the right branch.
        return  -Math.signum(dy != 0 ? dy : dx) * r1 * r2 / Math.pow(Math.hypot(r2 * dx, r1 * dy), 3);
    }

    @Override
    public double distance(Vector2 point) {
        // Measures the distance to the point's projection onto the curve, the same measure
        // isSnapped compares with SNAP_DISTANCE.
        return project(point).distance(point);
    }

    @Override
    public String toString() {
        return String.format("Hyperbola2D(%f,%f,%f,%f,%f)",xc, yc , r1, r2, theta);
    }

    @Override
    public String getEquation() {
        return equation;
    }

    @Override
    public String getShapeInfo() {
        // A ParentShapeArray2D as the first parent supplies the description. Without parents, the
        // axes and the angle, marked Θ, are printed.
        if(parents == null || !(parents[0] instanceof ParentShapeArray2D))
            return "Hyperbola [ a = "+ MathUtils.formatValue(r1, false) + ", " +
                " b = "+ MathUtils.formatValue(r2, false) + ", " +
                '\u0398'+" = "+ MathUtils.formatValue(theta, true) + "]" ;
        return parents[0].getShapeInfo();
    }

    @Override
    public boolean isSnapped(Vector2 point) {
        if(project(point).distance(point) < SNAP_DISTANCE) return true;
        return false;
    }

    @Override
    public void render(GL2 gl) {
        // Each branch is sampled in 200 equal steps of its stored range, and a branch with an
        // empty range is skipped.
        if(!isDefined) return;
        if(fillColor != null){
            RenderUtilities.setColor(gl, fillColor);

            // draw T
            if(lowerBound < upperBound){
                // The fan's hub is the point at upperBound, so the triangles fill between the
                // chord and the arc; the sweep starts one step before lowerBound.
                gl.glBegin(GL2.GL_TRIANGLE_FAN);
                double step = (upperBound - lowerBound) / 200;
                double t = lowerBound - step;
                Vector2 point = point(getTheta_from_t(upperBound));
                gl.glVertex2d(point.x, point.y);

                for(; t < upperBound; t += step){
                    point = point(getTheta_from_t(t));
                    gl.glVertex2d(point.x, point.y);
                }
                gl.glEnd();
            }

            // draw U
            if(reciprocalMin < reciprocalMax){
                gl.glBegin(GL2.GL_TRIANGLE_FAN);
                double step = (reciprocalMax - reciprocalMin) / 200;
                double t = reciprocalMin - step;
                // This branch stores 1/tan(θ/2), so each value is inverted before conversion; an
                // exact 0 becomes infinity, which maps to θ = π.
                Vector2 point = point(getTheta_from_t(1/reciprocalMax));
                gl.glVertex2d(point.x, point.y);

                for(; t < reciprocalMax; t += step){
                    point = point(getTheta_from_t(1/t));
                    gl.glVertex2d(point.x, point.y);
                }
                gl.glEnd();
            }
        }

        if(drawColor != null){
            RenderUtilities.setColor(gl, drawColor);
            // draw  T
            if(lowerBound < upperBound){
                gl.glBegin(GL2.GL_LINE_STRIP);
                double step = (upperBound - lowerBound) / 200;
                double t = lowerBound - step;
                Vector2 point;
                // Incrementing first puts the first vertex at lowerBound, and the last vertex
                // lands at most one step past upperBound.
                while(t < upperBound){
                    t += step;
                    point = point(getTheta_from_t(t));
                    gl.glVertex2d(point.x, point.y);
                }
                gl.glEnd();
            }

            // draw U
            if(reciprocalMin < reciprocalMax){
                gl.glBegin(GL2.GL_LINE_STRIP);
                double step = (reciprocalMax - reciprocalMin) / 200;
                double t = reciprocalMin - step;
                Vector2 point;
                while(t < reciprocalMax){
                    t += step;
                    point = point(getTheta_from_t(1/t));
                    gl.glVertex2d(point.x, point.y);
                }
                gl.glEnd();
            }
        }

        // The label is placed using the two vertices, point(0) and point(π).
        if(showEqn || showName)
            renderInfo(gl, getInfo(), point(0), point(Math.PI), 1, 0, drawColor, null);
    }

}
