/*
 * Keeps an ellipse with the first two parent points as foci and passing through the third, rebuilt
 * on each update.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class Ellipse2FocusPoint2D extends Ellipse2D {
    public Ellipse2FocusPoint2D(Point2D p1, Point2D p2, Point2D center) {
        super();
        parents = new Shape2D[] {p1, p2, center};
        update();
    }

    @Override
    public void update() {
        isDefined = false;
        if(!parents[0].isDefined() || !parents[1].isDefined() || !parents[2].isDefined()) return;
        Vector2 p1 = ((Point2D) parents[0]).pt, p2 = ((Point2D) parents[1]).pt;
        Vector2 center = ((Point2D) parents[2]).pt;
        // The third point's distances to both foci add up to the full major axis, which the focal
        // set takes as a.
        double a = p1.distance(center) + p2.distance(center);
        if(a < p1.distance(p2)) return;
        super.set(p1, p2, a);
    }
}
