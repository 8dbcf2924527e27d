/*
 * Defines a ray anchored at the first parent point and aimed through the second. Each update
 * recomputes the ray's origin and unit direction from its parents, and it clips the ray only while
 * the ray is visible.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class Ray2Points2D extends Ray2D {

    public Ray2Points2D(Point2D pt1, Point2D pt2) {
        parents = new Shape2D[]{pt1, pt2};
        update();
    }

    @Override
    public void update() {
        if (!parents[0].isDefined() || !parents[1].isDefined()) {
            isDefined = false;
            return;
        }
        Vector2 pt1 = ((Point2D) parents[0]).pt;
        Vector2 pt2 = ((Point2D) parents[1]).pt;
        // Coincident or missing points give no direction. The ray is therefore marked undefined
        // instead of normalizing a zero vector.
        if (pt1 == pt2 || ((pt1 == null || pt2 == null) || pt1.equals(pt2))) {
            equation = null;
            isDefined = false;
            return;
        }
        isDefined = true;
        x0 = pt1.x;
        y0 = pt1.y;

        Vector2 dir = pt1.to(pt2);
        dir.normalize();
        dx = dir.x;
        dy = dir.y;
        if (visible) {
            clip();
        }
    }

    @Override
    public String getShapeInfo() {
        if (parents == null) {
            return "Ray " + name;
        }
        return "from " + parents[0].getName() + " to " + parents[1].getName();
    }
}
