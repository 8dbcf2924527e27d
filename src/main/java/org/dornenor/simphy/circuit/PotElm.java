/*
 * Stamps the pot as two resistors that share the wiper node, and calculateCurrent recovers each
 * part's current from the solved node voltages. maxResistance and position are written by dump and
 * parsed back in that order. Editing either one calls needAnalyze so the matrix is rebuilt.
 * setupPoints creates the wiper point, so it must run before getPost or draw use it.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Vector2;

/**
 * A potentiometer: a resistance between posts 0 and 1 with a wiper (post 2) a fraction position
 * of the way along it, so R(0, 2) = position * R and R(2, 1) = (1 - position) * R.
 */
public class PotElm extends CircuitElm
{
    /** The least resistance of each part, so the wiper at an end does not short the matrix. */
    static final double MIN_PART = 1e-3;

    double maxResistance = 1000;
    /**
     * Fraction of the way from post 0 toward post 1; setEditValue clamps edits to the range 0..1.
     */
    double position = 0.5;
    /**
     * current1 flows from post 0 into the wiper node and current2 from the wiper node to post 1;
     * they differ by the current drawn through the wiper post.
     */
    double current1, current2;
    Vector2 wiper;

    public PotElm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "Pot";
    }

    public PotElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
        // Two tokens follow the base fields, in the same order that dump writes them.
        this.maxResistance = Double.parseDouble(st.nextToken());
        this.position = Double.parseDouble(st.nextToken());
    }

    @Override
    String dump()
    {
        return super.dump() + " " + this.maxResistance + " " + this.position;
    }

    @Override
    int getDumpType()
    {
        return 'p';
    }

    @Override
    int getPostCount()
    {
        return 3;
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        calcLeads(32);
        // The wiper post sits 30 to the side of the midpoint, its coordinates pass through snap,
        // and adjustBbox widens the bounds to include it.
        Vector2 w = interpPointOffset(this.point1, this.point2, 0.5, 30);
        this.wiper = new Vector2(snap(w.x), snap(w.y));
        adjustBbox(this.wiper);
    }

    @Override
    Vector2 getPost(int n)
    {
        return n == 0 ? this.point1 : n == 1 ? this.point2 : this.wiper;
    }

    double getResistance1()
    {
        // Example: R = 1000 at position 0.25 gives R1 = 250 and R2 = 750. At position 0, R1 would
        // be 0, so MIN_PART holds it at 0.001.
        return Math.max(MIN_PART, this.position * this.maxResistance);
    }

    double getResistance2()
    {
        return Math.max(MIN_PART, (1 - this.position) * this.maxResistance);
    }

    @Override
    void stamp()
    {
        sim.stampResistor(this.nodes[0], this.nodes[2], getResistance1());
        sim.stampResistor(this.nodes[2], this.nodes[1], getResistance2());
    }

    @Override
    void calculateCurrent()
    {
        this.current1 = (this.volts[0] - this.volts[2]) / getResistance1();
        this.current2 = (this.volts[2] - this.volts[1]) / getResistance2();
        // The element's single reported current is the current in the first part.
        this.current = this.current1;
    }

    @Override
    public double getPower()
    {
        return (this.volts[0] - this.volts[2]) * this.current1 + (this.volts[2] - this.volts[1]) * this.current2;
    }

    @Override
    void draw(GL2 gl)
    {
        drawLeads(gl);
        setPowerColor(gl, true);
        int segments = 8;
        Vector2[] zig = new Vector2[segments + 1];
        for (int i = 0; i <= segments; i++)
        {
            // The ends of the zigzag lie on the leads; the points between them alternate offsets
            // of +6 and -6.
            double off = (i == 0 || i == segments) ? 0 : ((i % 2 == 1) ? 6 : -6);
            zig[i] = interpPointOffset(this.lead1, this.lead2, (double) i / segments, off);
        }
        drawPolyline(gl, false, zig);
        // touch is where the arrow tip meets the body, 8 off at the wiper fraction. bend is the
        // corner 30 off, the same offset setupPoints used for the wiper post.
        Vector2 touch = interpPointOffset(this.lead1, this.lead2, this.position, 8);
        Vector2 bend = interpPointOffset(this.lead1, this.lead2, this.position, 30);
        setVoltageColor(gl, this.volts[2]);
        drawPolyline(gl, false, this.wiper, bend, touch);
        fillPolygon(gl, touch, interpPointOffset(this.lead1, this.lead2, this.position - 0.06, 14), interpPointOffset(this.lead1, this.lead2, this.position + 0.06, 14));
        drawTwoLeads(gl, getShortUnitText(this.maxResistance, CirSim.ohmString));
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = "potentiometer";
        arr[1] = "Vd = " + getVoltageText(getVoltageDiff());
        arr[2] = "R1 = " + getUnitText(getResistance1(), CirSim.ohmString);
        arr[3] = "R2 = " + getUnitText(getResistance2(), CirSim.ohmString);
        arr[4] = "I1 = " + getCurrentText(this.current1);
        arr[5] = "I2 = " + getCurrentText(this.current2);
    }

    @Override
    public EditInfo getEditInfo(int n)
    {
        if (n == 0) return this.editInfo.set("Resistance (" + CirSim.ohmString + ")", this.maxResistance, 1e-3, 1e12);
        if (n == 1) return this.editInfo.set("Wiper Position", this.position, 0, 1);
        return null;
    }

    @Override
    public void setEditValue(int n, Object value)
    {
        double v = toDouble(value);
        // A resistance of zero or less is ignored, but needAnalyze below still runs.
        if (n == 0 && v > 0) this.maxResistance = v;
        if (n == 1) this.position = Math.max(0, Math.min(1, v));
        sim.needAnalyze();
    }
}
