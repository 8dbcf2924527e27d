/*
 * Produces both angle bisectors of two lines as two child Line2D objects, each of which lists this
 * shape as its only parent. update() intersects the two lines and sets both bisectors through the
 * crossing point. Parallel or undefined lines leave the shape undefined and do not reset the
 * children.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class LineAngleBisector2D extends ParentShapeArray2D {

    /**
     * Each child points back to this shape, so Line2D.getShapeInfo() reports this shape's
     * description for them.
     */
    Line2D first_bisector, second_bisector;
    int childIndex;

    public LineAngleBisector2D(Line2D l1, Line2D l2, String showInfo) {
        parents = new Shape2D[]{l1, l2};
        Shape2D[] par = new Shape2D[]{this};
        first_bisector = new Line2D();
        first_bisector.parents = par;
        second_bisector = new Line2D();
        second_bisector.parents = par;
        update();
    }

    @Override
    public int getChildrenCount() {
        return 2;
    }

    @Override
    public Shape2D getChild(int i) {
        return i == 0 ? first_bisector : i == 1 ? second_bisector : null;
    }

    @Override
    public void update() {
        isDefined = false;
        if (!parents[0].isDefined || !parents[1].isDefined) {
            return;
        }
        Line2D l1 = (Line2D) parents[0], l2 = (Line2D) parents[1];
        Vector2[] p = CurveUtils.LineLineIntersection(l1, l2);
        if (p == null) {
            return;
        }
        isDefined = true;
        // Both parent directions are unit vectors, so their sum and difference are perpendicular
        // and bisect the two angle pairs: (1,0) and (0,1) give (1,1) and (1,-1).
        first_bisector.set(p[0].x, p[0].y, l1.dx + l2.dx, l1.dy + l2.dy);
        second_bisector.set(p[0].x, p[0].y, l1.dx - l2.dx, l1.dy - l2.dy);
    }

    @Override
    public String getShapeInfo() {
        return "Angle Bisector of " + parents[0].getName() + " & " + parents[1].getName();
    }
}
