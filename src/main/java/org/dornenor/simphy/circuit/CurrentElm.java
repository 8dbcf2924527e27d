/*
 * Models an ideal current source between two posts for the circuit solver, and draws it as a
 * circle with an arrow and the current label. Construction starts from a default of 0.01 A, or
 * reads the current from the token after the base fields. dump appends it at the same position, so
 * a saved line reloads to the same value. stamp adds the fixed current into the solver and copies
 * it into current. Editing the value calls needAnalyze so the next stamp uses it.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Vector2;

/**
 * An ideal current source driving currentValue through itself from post 0 to post 1.
 */
public class CurrentElm extends CircuitElm
{
    double currentValue = 0.01;

    public CurrentElm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "I";
    }

    public CurrentElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
        this.currentValue = Double.parseDouble(st.nextToken());
    }

    @Override
    String dump()
    {
        return super.dump() + " " + this.currentValue;
    }

    @Override
    int getDumpType()
    {
        return 'i';
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        calcLeads(26);
    }

    @Override
    void stamp()
    {
        // current is set from the setting, not from node voltages, because an ideal source's
        // current does not depend on the voltage across it.
        this.current = this.currentValue;
        sim.stampCurrentSource(this.nodes[0], this.nodes[1], this.currentValue);
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, 14 * PX);
        drawLeads(gl);
        setColor(gl, getElmColor());
        // The arrow shaft runs from a quarter to three quarters of the way from lead1 to lead2, so
        // it points from post 0 towards post 1. The head is a triangle with its tip at 0.75 and
        // its base at 0.55, offset 5 px to either side.
        Vector2 c = interpPoint(this.lead1, this.lead2, 0.5);
        drawCircle(gl, c, 13 * PX, false);
        Vector2 tail = interpPoint(this.lead1, this.lead2, 0.25);
        Vector2 tip = interpPoint(this.lead1, this.lead2, 0.75);
        drawLine(gl, tail, tip);
        fillPolygon(gl, tip, interpPointOffset(this.lead1, this.lead2, 0.55, 5), interpPointOffset(this.lead1, this.lead2, 0.55, -5));
        drawTwoLeads(gl, getShortUnitText(this.currentValue, "A"));
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = "current source";
        getBasicInfo(arr);
    }

    @Override
    public EditInfo getEditInfo(int n)
    {
        // The bounds of ±1e9 A admit negative values, which reverse the direction of the source.
        if (n == 0) return this.editInfo.set("Current (A)", this.currentValue, -1e9, 1e9);
        return null;
    }

    @Override
    public void setEditValue(int n, Object value)
    {
        if (n == 0)
        {
            // The new value is read only in stamp, so needAnalyze is required for it to reach the
            // solver.
            this.currentValue = toDouble(value);
            sim.needAnalyze();
        }
    }
}
