/*
 * Keeps a segment between two parent points current. update reads both points and passes them to
 * Segment2D.set. It marks the segment undefined when either parent is undefined or the points are
 * missing or equal.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class Segment2Points2D extends Segment2D {

    public Segment2Points2D(Point2D pt1, Point2D pt2) {
        this(pt1, pt2, 0);
    }

    public Segment2Points2D(Point2D pt1, Point2D pt2, int decor) {
        this.decoration = decor;
        parents = new Shape2D[]{pt1, pt2};
        update();
    }

    @Override
    public void update() {
        // Missing parents return without touching isDefined, so the previous state remains.
        if (parents == null || parents[0] == null || parents[1] == null) {
            return;
        }
        if (!parents[0].isDefined() || !parents[1].isDefined()) {
            isDefined = false;
            return;
        }
        Vector2 pt1 = ((Point2D) parents[0]).pt;
        Vector2 pt2 = ((Point2D) parents[1]).pt;
        if (pt1 == pt2 || ((pt1 == null || pt2 == null) || pt1.equals(pt2))) {
            equation = null;
            isDefined = false;
            return;
        }
        super.set(pt1, pt2);
    }

    @Override
    public String getShapeInfo() {
        return "Segment joining " + parents[0].getName() + " & " + parents[1].getName();
    }
}
