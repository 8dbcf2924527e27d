/*
 * The normal to a curve at the curve point given by its parameter for the parent point: the
 * tangent there is turned a quarter turn with right() and the line is set through that curve
 * point. A NaN parameter, null tangent or null point leaves it undefined.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class LineNormal2D extends Line2D {

    public LineNormal2D(Curve2D c, Point2D p) {
        parents = new Shape2D[]{c, p};
        update();
    }

    @Override
    public void update() {
        isDefined = false;
        if (!parents[0].isDefined() || !parents[1].isDefined()) {
            return;
        }
        Vector2 t = ((Point2D) parents[1]).pt;
        Curve2D c = ((Curve2D) parents[0]);
        // The line goes through the curve point at this parameter, not through the parent point
        // itself.
        double th = c.t(t);
        if (Double.isNaN(th)) {
            return;
        }
        Vector2 v = c.tangent(th);
        Vector2 p = c.point(th);
        if (v == null || p == null) {
            return;
        }
        v = v.right();
        super.set(p.x, p.y, v.x, v.y);
    }

    @Override
    public String getShapeInfo() {
        return "Line normal to " + parents[0].getName() + " at " + parents[1].getName();
    }

}
