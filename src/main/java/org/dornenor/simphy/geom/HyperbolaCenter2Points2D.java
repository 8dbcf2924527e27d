package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.Vectors;

public class HyperbolaCenter2Points2D extends Hyperbola2D {


    /**
     * @param center        is the center of hyperbola
     * @param pointVertex        is the point on the transverse axis
     * @param pointOnCurve is any point lying on hyperbola
     */
    public HyperbolaCenter2Points2D(Point2D center, Point2D pointVertex, Point2D pointOnCurve) {
        parents = new Shape2D[]{center, pointVertex, pointOnCurve};
        update();
    }

    @Override
    public void update() {
        // The flag is cleared first so that any early return leaves the shape undefined.
        isDefined = false;
        if (!(parents[0].isDefined() && parents[1].isDefined() && parents[2].isDefined())) return;

        Vector2 center = ((Point2D) parents[0]).pt;
        Vector2 pointVertex = ((Point2D) parents[1]).pt;
        Vector2 pointOnCurve = ((Point2D) parents[2]).pt;

        // A point on the transverse axis line would give r2 = 0, so the shape stays undefined.
        if(Vectors.isCollinear(center, pointVertex, pointOnCurve)) return;

        double xc = center.x, yc = center.y;
        Vector2 transverseAxisDirection = center.to(pointVertex);
        // normalize makes the direction a unit vector and returns the original length, which
        // becomes r1.
        double r1 = transverseAxisDirection.normalize();
        double theta = transverseAxisDirection.getDirection();
        // The cross product with the unit axis is the point's distance from the transverse axis,
        // the dot product its distance along it; r2 = |y| / sqrt(x^2/r1^2 - 1).
        // For centre (0,0), vertex (3,0) and point (5,4), this gives r1 = 3 and r2 = 3.
        Vector2 toPoint = center.to(pointOnCurve);
        double y = Math.abs(toPoint.cross(transverseAxisDirection)); // get distance of point from transverse axis
        double x = toPoint.dot(transverseAxisDirection);
        double k = x * x / (r1 * r1) - 1;
        if (k <= 0) return;
        r2 = y / Math.sqrt(k);

        super.set(xc, yc, r1, r2, theta);
    }
}
