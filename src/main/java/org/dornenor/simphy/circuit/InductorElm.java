/*
 * Models an inductor with a trapezoidal companion model, in a fixed order of calls. stamp, once
 * per analysis, sets conductance = h/2L from the time step. startIteration fixes the source
 * current from the last step's current and voltage. doStep stamps that source on each iteration.
 * calculateCurrent forms the new current, and stepFinished stores the voltage and current for the
 * next step. The saved line carries lastCurrent as well as the inductance, so a reloaded coil
 * keeps its current.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Vector2;

/**
 * An inductor, stepped with the trapezoidal rule: over a step h, i' = i + (h/2L)(v' + v), a
 * conductance h/2L beside a current source fixed from the last step.
 */
public class InductorElm extends CircuitElm
{
    double inductance = 1e-3;
    double lastVoltage;
    double lastCurrent;
    double conductance;
    double sourceCurrent;

    public InductorElm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "L";
    }

    public InductorElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
        this.inductance = Double.parseDouble(st.nextToken());
        this.lastCurrent = Double.parseDouble(st.nextToken());
    }

    @Override
    String dump()
    {
        return super.dump() + " " + this.inductance + " " + this.lastCurrent;
    }

    @Override
    int getDumpType()
    {
        return 'l';
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        calcLeads(40);
    }


    @Override
    void stamp()
    {
        // For example, h = 5e-6 s and L = 1e-3 H give a conductance of 2.5e-3 S. The value depends
        // on the time step, so it is refreshed only when the circuit is analysed again.
        this.conductance = sim.getTimeStep() / (2 * this.inductance);
        sim.stampConductance(this.nodes[0], this.nodes[1], this.conductance);
    }

    @Override
    void startIteration()
    {
        // The source is computed once per step as i + (h/2L)·v from the last step's values, so
        // every iteration of the step sees the same source.
        this.sourceCurrent = this.lastCurrent + this.conductance * this.lastVoltage;
    }

    @Override
    void doStep()
    {
        sim.stampCurrentSource(this.nodes[0], this.nodes[1], this.sourceCurrent);
    }

    @Override
    void calculateCurrent()
    {
        // This is the trapezoidal update i' = (h/2L)·v' + i + (h/2L)·v, with v' the voltage just
        // solved.
        this.current = this.conductance * getVoltageDiff() + this.sourceCurrent;
    }

    @Override
    void stepFinished()
    {
        // This must follow calculateCurrent, because lastCurrent copies the current it computed.
        this.lastVoltage = getVoltageDiff();
        this.lastCurrent = this.current;
    }

    /** Loops of a coil from a to b, bulging to the positive side. */
    void drawCoil(GL2 gl, Vector2 a, Vector2 b, int loops)
    {
        int n = loops * 8;
        Vector2[] pts = new Vector2[n + 1];
        for (int i = 0; i <= n; i++)
        {
            double t = (double) i / n;
            // f runs from 0 to 1 within each loop, so the sine makes one hump per loop. The last
            // point is pinned to the axis so the coil ends on b.
            double f = i == n ? 0 : t * loops - Math.floor(t * loops);
            // The humps are 6 px high, drawn with 8 points per loop.
            pts[i] = interpPointOffset(a, b, t, 6 * Math.sin(Math.PI * f));
        }
        drawPolyline(gl, false, pts);
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, 8 * PX);
        drawLeads(gl);
        setPowerColor(gl, false);
        drawCoil(gl, this.lead1, this.lead2, 4);
        drawTwoLeads(gl, getShortUnitText(this.inductance, "H"));
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = "inductor";
        int i = getBasicInfo(arr);
        arr[i++] = "L = " + getUnitText(this.inductance, "H");
        // The stored energy is ½·L·I²; for example, 1e-3 H at 0.1 A gives 5e-6 J.
        arr[i] = "U = " + getUnitText(0.5 * this.inductance * this.current * this.current, "J");
    }

    @Override
    public EditInfo getEditInfo(int n)
    {
        if (n == 0) return this.editInfo.set("Inductance (H)", this.inductance, 1e-12, 1e6);
        return null;
    }

    @Override
    public void setEditValue(int n, Object value)
    {
        if (n == 0 && toDouble(value) > 0)
        {
            // The conductance is recomputed only in stamp, so needAnalyze is needed for the new
            // inductance to take effect.
            this.inductance = toDouble(value);
            sim.needAnalyze();
        }
    }
}
