/*
 * A line through a given point at an angle, in radians, to a reference line. The angle comes from
 * evaluating the text in params[0] with MathUtils.evaluateExpression, and update() rotates the
 * reference line's unit direction by it and sets the line through the point. A failed evaluation
 * or an undefined parent leaves it undefined.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.utilities.MathUtils;

public class LineLineAnglePoint2D extends Line2D {

    double angle = Double.NaN;

    public LineLineAnglePoint2D(Line2D l1, Point2D p1, String angle) {
        parents = new Shape2D[]{l1, p1};
        params = new String[]{angle};
        update();
    }

    @Override
    public EditInfo getEditInfo(int i) {
        if (i == 0) {
            return editInfo.set("Angle (rads)", params[0], null);
        }
        return null;
    }

    @Override
    public void setEditValue(int i, Object val) {
        if (i == 0) {
            params[0] = val + "";
            update();
        }
    }

    @Override
    public String getInfo() {
        return "Line at angle " + equation + " radians " + " to " + parents[0].getName() + " through " + parents[1].getName();
    }

    @Override
    public void update() {
        isDefined = false;
        if (!parents[0].isDefined() || !parents[1].isDefined()) {
            return;
        }
        try {
            // A failed evaluation returns with isDefined still false, so a bad angle text hides
            // the line.
            this.angle = MathUtils.evaluateExpression(params[0], null, null);
        } catch (Exception e) {
            return;
        }
        Vector2 pc = ((Point2D) parents[1]).pt;
        Line2D wrt = ((Line2D) parents[0]);
        Vector2 dir = new Vector2(wrt.dx, wrt.dy);
        // Rotating the reference direction (1,0) by pi/2 gives (0,1), so the new line is vertical
        // through the point.
        dir.rotate(angle);
        super.set(pc, pc.sum(dir));
        isDefined = true;
    }
}
