package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Vector2;

/**
 * A junction diode from post 0 (anode) to post 1 (cathode), i = Is (exp(v / Vt) - 1), with Is
 * chosen so that 1 A flows at the forward drop. Each iteration replaces the curve by its tangent
 * at the last voltage (a conductance and a current source); large jumps of the voltage are
 * damped so the exponential does not overflow.
 */
public class DiodeElm extends CircuitElm
{
    /** Thermal voltage at room temperature. */
    static final double VT = 0.025865;
    static final double CONVERGE_TOLERANCE = 1e-4;

    double fwdrop = 0.805904783;
    double saturationCurrent;
    double lastVoltage;

    public DiodeElm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "D";
        setup();
    }

    public DiodeElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
        this.fwdrop = Double.parseDouble(st.nextToken());
        setup();
    }

    @Override
    String dump()
    {
        return super.dump() + " " + this.fwdrop;
    }

    @Override
    int getDumpType()
    {
        return 'd';
    }

    void setup()
    {
        this.saturationCurrent = 1 / (Math.exp(this.fwdrop / VT) - 1);
    }

    @Override
    boolean nonLinear()
    {
        return true;
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        calcLeads(16);
    }


    /** Damps a jump of a junction voltage from old to v on the exponential's steep side. */
    static double limitStep(double v, double old, double is)
    {
        double vcrit = VT * Math.log(VT / (Math.sqrt(2) * is));
        if (v > vcrit && Math.abs(v - old) > 2 * VT)
        {
            if (old > 0)
            {
                double arg = 1 + (v - old) / VT;
                v = arg > 0 ? old + VT * Math.log(arg) : vcrit;
            }
            else
                v = VT * Math.log(v / VT);
        }
        return v;
    }

    /** Current through the diode at voltage v. */
    double diodeCurrent(double v)
    {
        return this.saturationCurrent * (Math.exp(v / VT) - 1);
    }

    /** Slope di/dv at voltage v. */
    double diodeConductance(double v)
    {
        return this.saturationCurrent * Math.exp(v / VT) / VT;
    }

    double limit(double v, double old)
    {
        return limitStep(v, old, this.saturationCurrent);
    }

    @Override
    void doStep()
    {
        double v = this.volts[0] - this.volts[1];
        if (Math.abs(v - this.lastVoltage) > CONVERGE_TOLERANCE) sim.converged = false;
        v = limit(v, this.lastVoltage);
        this.lastVoltage = v;
        double g = diodeConductance(v) + CirSim.GMIN;
        sim.stampConductance(this.nodes[0], this.nodes[1], g);
        sim.stampCurrentSource(this.nodes[0], this.nodes[1], diodeCurrent(v) - g * v);
    }

    @Override
    void calculateCurrent()
    {
        this.current = diodeCurrent(this.volts[0] - this.volts[1]);
    }

    /** The triangle pointing from anode to cathode and the bar; returns the bar's middle. */
    Vector2 drawDiodeSymbol(GL2 gl)
    {
        Vector2 a1 = interpPointOffset(this.lead1, this.lead2, 0, 8);
        Vector2 a2 = interpPointOffset(this.lead1, this.lead2, 0, -8);
        setPowerColor(gl, false);
        drawPolyline(gl, true, a1, a2, this.lead2);
        drawLine(gl, interpPointOffset(this.lead1, this.lead2, 1, 8), interpPointOffset(this.lead1, this.lead2, 1, -8));
        return this.lead2;
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, 10 * PX);
        drawLeads(gl);
        drawDiodeSymbol(gl);
        drawTwoLeads(gl, null);
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = "diode";
        int i = getBasicInfo(arr);
        arr[i] = "P = " + getUnitText(getPower(), "W");
    }

    @Override
    public EditInfo getEditInfo(int n)
    {
        if (n == 0) return this.editInfo.set("Fwd Voltage @ 1A", this.fwdrop, 0.01, 100);
        return null;
    }

    @Override
    public void setEditValue(int n, Object value)
    {
        if (n == 0 && toDouble(value) > 0)
        {
            this.fwdrop = toDouble(value);
            setup();
            sim.needAnalyze();
        }
    }
}
