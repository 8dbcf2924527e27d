/*
 * Holds the resistance in a DynamicValue, stamps it as a resistor between the two posts and gets
 * the current by Ohm's law from the solved voltages. The expression text, not the evaluated
 * number, is what dump writes and the loading constructor reads; encode and decode keep it as one
 * token. startIteration re-evaluates the value and calls needAnalyze when update reports a change,
 * so the stamped value stays current.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.DynamicValue;

/**
 * A fixed resistor. The resistance may be typed with a unit prefix ("4.7k") or as an expression,
 * which is evaluated again at each time step.
 */
public class ResistorElm extends CircuitElm
{
    DynamicValue resistance = new DynamicValue(100, 1e-9, 1e15);

    public ResistorElm(double xa, double ya)
    {
        super(xa, ya);
        this.resistance.setUnitsEnabled(true);
        this.name = "R";
    }

    public ResistorElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
        this.resistance.setUnitsEnabled(true);
        // The saved expression is decoded before set, because encode replaced its spaces with %20
        // to keep it a single StringTokenizer token.
        this.resistance.set(decode(st.nextToken()));
    }

    @Override
    String dump()
    {
        return super.dump() + " " + encode(this.resistance.getExpr());
    }

    static String encode(String s)
    {
        // Escaping % before spaces keeps the round trip exact: "a %20" encodes to "a%20%2520", and
        // decode, which undoes the steps in reverse order, restores "a %20".
        return s.replace("%", "%25").replace(" ", "%20");
    }

    static String decode(String s)
    {
        return s.replace("%20", " ").replace("%25", "%");
    }

    @Override
    int getDumpType()
    {
        return 'r';
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        calcLeads(32);
    }

    @Override
    void stamp()
    {
        // The stamped value stays in the matrix until the next analysis, which is why
        // startIteration and setEditValue request one when the value changes.
        sim.stampResistor(this.nodes[0], this.nodes[1], this.resistance.getValue());
    }

    @Override
    void startIteration()
    {
        // A resistance given by an expression is re-evaluated; a new value needs a new matrix.
        if (this.resistance.update()) sim.needAnalyze();
    }

    @Override
    void calculateCurrent()
    {
        // Positive current flows from post 0 to post 1; for example, 5 V across 100 ohms gives
        // 0.05 A.
        this.current = (this.volts[0] - this.volts[1]) / this.resistance.getValue();
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, 8 * PX);
        drawLeads(gl);
        setPowerColor(gl, true);
        int segments = 8;
        Vector2[] zig = new Vector2[segments + 1];
        for (int i = 0; i <= segments; i++)
        {
            double off = (i == 0 || i == segments) ? 0 : ((i % 2 == 1) ? 6 : -6);
            zig[i] = interpPointOffset(this.lead1, this.lead2, (double) i / segments, off);
        }
        drawPolyline(gl, false, zig);
        drawTwoLeads(gl, getShortUnitText(this.resistance.getValue(), CirSim.ohmString));
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = "resistor";
        // getBasicInfo fills the shared lines and returns the next free index, so R and P follow
        // right after them.
        int i = getBasicInfo(arr);
        arr[i++] = "R = " + getUnitText(this.resistance.getValue(), CirSim.ohmString);
        arr[i] = "P = " + getUnitText(getPower(), "W");
    }

    @Override
    public EditInfo getEditInfo(int n)
    {
        if (n == 0) return this.editInfo.set("Resistance (" + CirSim.ohmString + ")", this.resistance.getExpr(), null);
        return null;
    }

    @Override
    public void setEditValue(int n, Object value)
    {
        if (n == 0)
        {
            // The typed text replaces the whole expression, whether it is a plain number, a number
            // with a unit prefix or an expression, and needAnalyze rebuilds the matrix with it.
            this.resistance.set(value.toString());
            sim.needAnalyze();
        }
    }
}
