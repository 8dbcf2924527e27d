/*
 * Models a capacitor as a trapezoidal companion circuit. stamp puts its conductance into the fixed
 * matrix, and startIteration computes the source current once per time step. doStep stamps that
 * source on every iteration, and stepFinished keeps the settled voltage and current for the next
 * step.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

/**
 * A capacitor, stepped with the trapezoidal rule: over a step h its current obeys
 * i' = (2C/h)(v' - v) - i, a conductance 2C/h beside a current source fixed from the last step.
 */
public class CapacitorElm extends CircuitElm
{
    double capacitance = 10e-6;
    /** Voltage and current at the end of the last step. */
    double lastVoltage;
    double lastCurrent;
    double conductance;
    double sourceCurrent;

    public CapacitorElm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "C";
    }

    public CapacitorElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
        // Values are read in the order dump writes them; lastCurrent is not saved, so a loaded
        // capacitor starts its first step with zero current.
        this.capacitance = Double.parseDouble(st.nextToken());
        this.lastVoltage = Double.parseDouble(st.nextToken());
    }

    @Override
    String dump()
    {
        return super.dump() + " " + this.capacitance + " " + this.lastVoltage;
    }

    @Override
    int getDumpType()
    {
        return 'c';
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        calcLeads(12);
    }


    @Override
    void stamp()
    {
        // With C = 10 µF and a 5 µs step the conductance is 2 * 10e-6 / 5e-6 = 4 S; setTimeStep
        // asks for reanalysis, so this value is recomputed after a step change.
        this.conductance = 2 * this.capacitance / sim.getTimeStep();
        sim.stampConductance(this.nodes[0], this.nodes[1], this.conductance);
    }

    @Override
    void startIteration()
    {
        // With G = 4 S, lastVoltage 1 V and lastCurrent 0 the source is -4 A, so a voltage that
        // stays at 1 V gives a current of 4 * 1 - 4 = 0.
        this.sourceCurrent = -(this.conductance * this.lastVoltage + this.lastCurrent);
    }

    @Override
    void doStep()
    {
        sim.stampCurrentSource(this.nodes[0], this.nodes[1], this.sourceCurrent);
    }

    @Override
    void calculateCurrent()
    {
        this.current = this.conductance * getVoltageDiff() + this.sourceCurrent;
    }

    @Override
    void stepFinished()
    {
        this.lastVoltage = getVoltageDiff();
        this.lastCurrent = this.current;
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, 12 * PX);
        drawLeads(gl);
        setVoltageColor(gl, this.volts[0]);
        drawLine(gl, interpPointOffset(this.lead1, this.lead2, 0, 12), interpPointOffset(this.lead1, this.lead2, 0, -12));
        setVoltageColor(gl, this.volts[1]);
        drawLine(gl, interpPointOffset(this.lead1, this.lead2, 1, 12), interpPointOffset(this.lead1, this.lead2, 1, -12));
        drawTwoLeads(gl, getShortUnitText(this.capacitance, "F"));
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = "capacitor";
        int i = getBasicInfo(arr);
        arr[i++] = "C = " + getUnitText(this.capacitance, "F");
        arr[i] = "U = " + getUnitText(0.5 * this.capacitance * getVoltageDiff() * getVoltageDiff(), "J");
    }

    @Override
    public EditInfo getEditInfo(int n)
    {
        if (n == 0) return this.editInfo.set("Capacitance (F)", this.capacitance, 1e-15, 1e6);
        return null;
    }

    @Override
    public void setEditValue(int n, Object value)
    {
        // Values at or below zero are ignored; the reanalysis restamps the conductance derived
        // from the new capacitance.
        if (n == 0 && toDouble(value) > 0)
        {
            this.capacitance = toDouble(value);
            sim.needAnalyze();
        }
    }
}
