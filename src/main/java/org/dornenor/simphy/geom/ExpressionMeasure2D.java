/*
 * Shows the value of a user expression as a labelled measure at a parent point. Each update moves
 * the label to the point, evaluates the expression, publishes the value in
 * GuiManager.globalVariables under the measure's name and rebuilds the text. setExpression and the
 * edit field both rewrite params[0] and then update.
 */
package org.dornenor.simphy.geom;

import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.utilities.MathUtils;

public class ExpressionMeasure2D extends Measure2D {
    double value = Double.NaN;
    public ExpressionMeasure2D(Point2D p, String expression) {
        super(p, "");
        parents = new Shape2D[] {p};
        params = new String[] {expression};
        update();
    }

    @Override
    public EditInfo getEditInfo(int n) {
        // Only index 0, the expression, is editable; other indices return null.
        if(n==0) return editInfo.set("Expression", params[0], null);
        return null;
    }

    @Override
    public void setEditValue(int n, Object value) {
        if(n==0) {
            params[0] = value+"";
            update();
        }
    }
    public void setExpression(String expression) {
        params[0] = expression;
        update();
    }
    public String getExpression() { return params[0]; }

    @Override
    public void update() {
        if(!parents[0].isDefined){ isDefined=false; return; }
        Point2D p = (Point2D)parents[0];
        x=p.pt.x; y=p.pt.y; isDefined = true;
        value = Double.NaN;
        // Any evaluation failure is swallowed, leaving value NaN, which is still published and
        // shown.
        try { value = MathUtils.evaluateExpression(params[0], null, null); }
        catch (Exception e) {}
        GuiManager.globalVariables.put(getName(), value);
        text = getName()+"="+MathUtils.formatValue(value, true);
    }

    @Override
    public String getShapeInfo() { return params[0]; }

    @Override
    public double getValue() { return isDefined? value: Double.NaN; }
}
