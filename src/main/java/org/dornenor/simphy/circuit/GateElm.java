/*
 * Holds the logic-gate behaviour that subclasses share; each subclass supplies the input count,
 * the boolean function, whether the output is inverted and the box label. setupPoints must run
 * before getPost or draw, because it builds the input positions across the point1 end. stamp
 * creates the output source once, from ground to the output node. Each doStep reads the input
 * voltages as bits, applies the function, flips the result for inverting gates, and sets that
 * source to HIGH_VOLTAGE or 0. Inputs are never stamped, so they load nothing.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Vector2;

/**
 * A logic gate. The inputs (posts 0..n-1) sit at point1, 20 pixels apart, and draw no current;
 * one reads high above half the logic voltage. The output (post n, at point2) is a voltage source
 * against ground giving the logic voltage or 0 V, worked out from the inputs of the last step.
 */
abstract class GateElm extends CircuitElm
{
    static final double HIGH_VOLTAGE = 5;

    Vector2[] inputs;
    boolean lastOutput;

    GateElm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "Gate";
    }

    GateElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    int getInputCount()
    {
        return 2;
    }

    abstract boolean calcFunction(boolean[] in);

    /** A bubble on the output (NAND, NOR, NOT). */
    boolean isInverting()
    {
        return false;
    }

    /** The IEC symbol written in the box. */
    abstract String getGateSymbol();

    @Override
    int getPostCount()
    {
        return getInputCount() + 1;
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        int n = getInputCount();
        this.inputs = new Vector2[n];
        for (int i = 0; i != n; i++)
            this.inputs[i] = interpPointOffset(this.point1, this.point2, 0, (i - (n - 1) / 2.0) * 20);
        // The argument is capped at 40, and otherwise follows dn / PX, so a short gate's leads
        // shrink with it.
        calcLeads(Math.min(40, this.dn / PX));
        // The half-height grows with the input count through n*10+6, but is never below 16. For
        // example, n = 1 gives 16, n = 2 gives 26 and n = 3 gives 36.
        setBbox(this.point1, this.point2, Math.max(16, n * 10 + 6) * PX);
    }

    @Override
    Vector2 getPost(int n)
    {
        return n < getInputCount() ? this.inputs[n] : this.point2;
    }

    @Override
    boolean getConnection(int n1, int n2)
    {
        // Reporting no internal connections keeps every input separate from the output and from
        // each other.
        return false;
    }

    @Override
    boolean hasGroundConnection(int n)
    {
        // Only the output post reaches ground, through the voltage source.
        return n == getInputCount();
    }

    @Override
    int getVoltageSourceCount()
    {
        return 1;
    }

    @Override
    void stamp()
    {
        // The source starts at 0 V from node 0 to the output node; doStep sets its actual level
        // through updateVoltageSource.
        sim.stampVoltageSource(0, this.nodes[getInputCount()], this.voltSource, 0);
    }

    boolean getInput(int i)
    {
        // The threshold is 2.5 V, and a voltage of exactly 2.5 V reads low.
        return this.volts[i] > HIGH_VOLTAGE / 2;
    }

    @Override
    void doStep()
    {
        boolean[] in = new boolean[getInputCount()];
        for (int i = 0; i != in.length; i++)
            in[i] = getInput(i);
        // The comparison acts as XOR with isInverting: if calcFunction returns true and the gate
        // inverts, the output is false; if it returns false and the gate inverts, the output is
        // true.
        this.lastOutput = calcFunction(in) != isInverting();
        sim.updateVoltageSource(this.voltSource, this.lastOutput ? HIGH_VOLTAGE : 0);
    }

    @Override
    public double getVoltageDiff()
    {
        return this.volts[getInputCount()];
    }

    @Override
    void draw(GL2 gl)
    {
        int n = getInputCount();
        double half = Math.max(16, n * 10 + 6);
        Vector2 bodyIn = this.lead1, bodyOut = this.lead2;
        for (int i = 0; i != n; i++)
        {
            setVoltageColor(gl, this.volts[i]);
            Vector2 p = this.inputs[i];
            // Each input stub is shifted by the same offset that lead1 has from point1, so every
            // stub reaches the body's input edge.
            drawLine(gl, p, new Vector2(p.x + bodyIn.x - this.point1.x, p.y + bodyIn.y - this.point1.y));
        }
        setVoltageColor(gl, this.volts[n]);
        drawLine(gl, bodyOut, this.point2);
        setColor(gl, getElmColor());
        drawPolyline(gl, true, interpPointOffset(bodyIn, bodyOut, 0, half), interpPointOffset(bodyIn, bodyOut, 1, half),
                interpPointOffset(bodyIn, bodyOut, 1, -half), interpPointOffset(bodyIn, bodyOut, 0, -half));
        if (isInverting())
        {
            // The bubble's centre sits 4 px past lead2 along the axis. The max guards the division
            // when the two leads coincide.
            Vector2 c = interpPoint(bodyIn, bodyOut, 1 + 4 * PX / Math.max(bodyIn.distance(bodyOut), PX));
            drawCircle(gl, c, 4 * PX, false);
        }
        Vector2 mid = interpPoint(bodyIn, bodyOut, 0.5);
        drawText(gl, getGateSymbol(), mid.x, mid.y, 12, getElmColor());
        updateDotCount();
        drawDots(gl, this.point2, bodyOut, this.currentCount);
        drawValueLabel(gl, null);
        drawPosts(gl);
    }

    @Override
    void getInfo(String[] arr)
    {
        // The label is built from the class name; for example, NandGateElm becomes "nand gate" and
        // InverterElm becomes "inverter".
        arr[0] = getClass().getSimpleName().replace("Elm", "").replace("Gate", " gate").toLowerCase();
        arr[1] = "Vout = " + getVoltageText(this.volts[getInputCount()]);
        arr[2] = "Iout = " + getCurrentText(getCurrent());
    }
}
