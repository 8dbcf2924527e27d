/*
 * A line given by ax+by+c=0 with a, b and c held as strings in DynamicValue objects, so each
 * coefficient can be changed by editing its text. Every edit stores the text in params and in its
 * DynamicValue, then update() refreshes all three, reads them as doubles and passes a point and
 * direction to Line2D.set. Non-finite coefficients, or a and b both zero, leave the line undefined
 * instead of throwing.
 */
package org.dornenor.simphy.geom;

import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.dynamics.DynamicValue;
import org.dornenor.simphy.utilities.MathUtils;

public class LineEqn2D extends Line2D {

    /**
     * One DynamicValue per coefficient, each unbounded, matched to params[0..2].
     */
    DynamicValue ax, by, c;

    public LineEqn2D(String A, String B, String C) {
        ax = new DynamicValue(A, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        by = new DynamicValue(B, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        c = new DynamicValue(C, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        set(A, B, C);
    }

    @Override
    public EditInfo getEditInfo(int i) {
        if (i == 0) {
            return editInfo.set("a", params[0], null);
        }
        if (i == 1) {
            return editInfo.set("b", params[1], null);
        }
        if (i == 2) {
            return editInfo.set("c", params[2], null);
        }
        return null;
    }

    @Override
    public void setEditValue(int i, Object val) {
        String value = val + "";
        if (i == 0) {
            params[0] = value;
            ax.set(value);
        } else if (i == 1) {
            params[1] = value;
            by.set(value);
        } else if (i == 2) {
            params[2] = value;
            c.set(value);
        }
        update();
    }

    @Override
    public void update() {
        ax.update();
        by.update();
        c.update();
        // The local c shadows the field c, so the field is reached as this.c.
        double a = ax.getValue(), b = by.getValue(), c = this.c.getValue();
        if (!Double.isFinite(a) || !Double.isFinite(b) || !Double.isFinite(c) || (a == 0 && b == 0)) {
            isDefined = false;
            return;
        }

        if (a == 0) {
            super.set(0, -c / b, 1, 0);
        } else if (b == 0) {
            super.set(-c / a, 0, 0, 1);
        } else {
            // The direction (b,-a) is perpendicular to the normal (a,b); a=1, b=2, c=4 gives point
            // (0,-2) and direction (2,-1).
            super.set(0, -c / b, b, -a);
        }
        // The equation text is built from the entered strings, so it shows what was typed rather
        // than the evaluated numbers.
        equation = MathUtils.formatEqn(params, new String[]{"x", "y", ""}, true);
    }

    public void set(String a, String b, String c) {
        // params is replaced before update() runs, because update() formats the equation from it.
        params = new String[]{a, b, c};
        this.ax.set(a);
        this.by.set(b);
        this.c.set(c);
        update();
    }
}
