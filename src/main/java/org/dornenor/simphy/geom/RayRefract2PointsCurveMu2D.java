/*
 * Builds the refracted ray where the infinite line through two points meets a curve, using one
 * expression parameter as the relative index n. update evaluates n, intersects the line with the
 * curve and takes the first intersection returned. It then rotates the incident direction by the
 * difference between the incidence and refraction angles and clips the result.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.utilities.MathUtils;

public class RayRefract2PointsCurveMu2D extends Ray2D {

    Line2D line;

    public RayRefract2PointsCurveMu2D(Point2D pt1, Point2D pt2, Curve2D curve, String n1n2) {
        parents = new Shape2D[]{pt1, pt2, curve};
        params = new String[]{n1n2};
        update();
    }

    @Override
    public void update() {
        if (parents == null) {
            return;
        }

        equation = null;
        isDefined = false;

        if (!parents[0].isDefined() || !parents[1].isDefined()) {
            return;
        }

        float n = 1;
        try {
            n = (float) MathUtils.evaluateExpression(params[0], null, null);
        } catch (Exception ex) {
            return;
        }

        Vector2 pt1 = ((Point2D) parents[0]).pt;
        Vector2 pt2 = ((Point2D) parents[1]).pt;

        if (pt1 == null || pt2 == null || pt1.equals(pt2)) {
            return;
        }

        line = new Line2D(pt1, pt2.difference(pt1));

        Curve2D curve = ((Curve2D) parents[2]);
        Vector2[] intrs = CurveUtils.getIntersections(line, curve, pt2);
        if (intrs == null) {
            return;
        }

        Vector2 intr = intrs[0];
        double t = curve.t(intr);

        Vector2 normal = curve.tangent(t).right();
        Vector2 inc = line.getDirection();

        // The cross product of normal and direction is taken as the sine of the signed incidence
        // angle. Snell's law then gives sin r = sin i / n. For example, cross 0.5 and n 1.5 give
        // angr = asin(0.333) ≈ 0.340 rad against angi ≈ 0.524 rad.
        double cross = normal.cross(inc);
        double angi = Math.asin(cross);
        double angr;
        if (cross / n > 1) {
            angr = Math.PI - angi;
        } else {
            angr = Math.asin(cross / n);
        }

        // An out-of-range asin argument yields NaN, and the ray then stays undefined.
        if (Double.isNaN(angr)) {
            return;
        }

        // Rotating by angi - angr turns the incident direction from the incidence angle to the
        // refraction angle.
        inc.rotate(angi - angr);

        x0 = intr.x;
        y0 = intr.y;
        dx = inc.x;
        dy = inc.y;
        isDefined = true;
        clip();
    }

    @Override
    public String getShapeInfo() {
        if (parents == null) {
            return "Refracted Ray " + name;
        }
        return "from " + parents[2].getName() + " to " + parents[1].getName();
    }
}
