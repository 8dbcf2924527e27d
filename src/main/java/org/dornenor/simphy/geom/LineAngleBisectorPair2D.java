/*
 * One angle bisector of two lines, chosen by bisectorType read from params[0]: 1 uses the sum of
 * the unit directions, 2 the difference, and 0 stands for both. A type-0 shape draws both
 * bisectors itself through TMP_LINE and, once added to the simulation while defined, replaces
 * itself with a type-1 and a type-2 shape. update() always recomputes the defined flag but sets
 * the line geometry only for types 1 and 2.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;

public class LineAngleBisectorPair2D extends Line2D {

    int bisectorType = 0;

    public LineAngleBisectorPair2D(Line2D l1, Line2D l2) {
        this(l1, l2, "0");
    }

    public LineAngleBisectorPair2D(Line2D l1, Line2D l2, String param) {
        parents = new Shape2D[]{l1, l2};
        params = new String[]{param};
        // Integer.parseInt throws NumberFormatException on a non-integer string, so construction
        // fails for such a parameter.
        bisectorType = Integer.parseInt(param);
        update();
    }

    @Override
    public void onAddShapeToSimulation() {
        // An undefined type-0 shape is kept as is, since parallel lines have no bisectors to split
        // into.
        if (bisectorType == 0 && isDefined) {
            Line2D l1 = (Line2D) parents[0], l2 = (Line2D) parents[1];
            LineAngleBisectorPair2D a1 = new LineAngleBisectorPair2D(l1, l2, "1");
            LineAngleBisectorPair2D a2 = new LineAngleBisectorPair2D(l1, l2, "2");
            ShapesManager.removeShape(this);
            ShapesManager.addShape(a1);
            ShapesManager.addShape(a2);
        }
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
        // Type 0 only records whether the lines cross; its two lines are computed in render().
        if (bisectorType == 1) {
            set(p[0].x, p[0].y, l1.dx + l2.dx, l1.dy + l2.dy);
        } else if (bisectorType == 2) {
            set(p[0].x, p[0].y, l1.dx - l2.dx, l1.dy - l2.dy);
        }
    }

    @Override
    public String getShapeInfo() {
        return "Angle Bisector of " + parents[0].getName() + " & " + parents[1].getName();
    }

    @Override
    public void render(GL2 gl) {
        if (bisectorType == 0) {
            if (!isDefined) {
                return;
            }
            Line2D l1 = (Line2D) parents[0], l2 = (Line2D) parents[1];
            Vector2[] p = CurveUtils.LineLineIntersection(l1, l2);
            if (p == null) {
                return;
            }
            // The same temporary line is reused for both bisectors, so each is set, clipped and
            // drawn before the next overwrites it.
            TMP_LINE.set(p[0].x, p[0].y, l1.dx + l2.dx, l1.dy + l2.dy);
            TMP_LINE.clip();
            TMP_LINE.render(gl);
            TMP_LINE.set(p[0].x, p[0].y, l1.dx - l2.dx, l1.dy - l2.dy);
            TMP_LINE.clip();
            TMP_LINE.render(gl);
        } else {
            super.render(gl);
        }
    }
}
