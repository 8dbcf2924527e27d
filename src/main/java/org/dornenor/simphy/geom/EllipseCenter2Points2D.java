/*
 * Keeps an ellipse centred on the first parent, with its major axis reaching the second parent and
 * its minor radius set by the third.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.Vectors;

public class EllipseCenter2Points2D extends Ellipse2D {
    public EllipseCenter2Points2D(Point2D center, Point2D longAxis, Point2D shortAxisEdge) {
        super();
        parents = new Shape2D[] {center, longAxis, shortAxisEdge};
        update();
    }

    @Override
    public void update() {
        isDefined = false;
        if(!parents[0].isDefined() || !parents[1].isDefined() || !parents[2].isDefined()) return;
        Vector2 center = ((Point2D) parents[0]).pt,
                majorAxisEdge = ((Point2D) parents[1]).pt,
                minorAxisEdge = ((Point2D) parents[2]).pt;
        if(Vectors.isCollinear(center, majorAxisEdge, minorAxisEdge)) return;
        double x = center.x, y = center.y;
        Vector2 major = center.to(majorAxisEdge);
        double a = major.normalize();
        double theta = major.getDirection();
        // normalize leaves major as a unit vector and returns its old length, so the cross product
        // is the third point's distance from the major axis line: centre (0, 0), axis end (4, 0)
        // and third point (1, 2) give a = 4 and r2 = 2.
        r2 = Math.abs(center.to(minorAxisEdge).cross(major));
        super.set(x, y, a, r2, theta);
    }
}
