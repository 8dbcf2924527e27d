/*
 * Acts as a logic input: a rail whose voltage is maxVoltage when high is set and 0 V otherwise,
 * with getVoltage making that choice. Each click toggles high. The edit table offers the state as
 * row 0 and the high level as row 1. A saved line appends the state after the rail's fields.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

/**
 * A logic input: a rail at the logic high voltage or at 0 V, changed by a click.
 */
public class LogicInputElm extends RailElm
{
    boolean high;

    public LogicInputElm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "In";
        // The default high level equals the gates' HIGH_VOLTAGE, so it is above the 2.5 V
        // threshold they test.
        this.maxVoltage = GateElm.HIGH_VOLTAGE;
    }

    public LogicInputElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
        this.high = Boolean.parseBoolean(st.nextToken());
    }

    @Override
    String dump()
    {
        return super.dump() + " " + this.high;
    }

    @Override
    int getDumpType()
    {
        return 'L';
    }

    @Override
    double getVoltage()
    {
        return this.high ? this.maxVoltage : 0;
    }

    @Override
    boolean clicked()
    {
        this.high = !this.high;
        return true;
    }

    @Override
    void drawRailEnd(GL2 gl)
    {
        drawText(gl, this.high ? "H" : "L", this.point2.x, this.point2.y, 16, getElmColor());
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = "logic input";
        // This entry shows the requested state, while the next line shows the solved node voltage.
        arr[1] = this.high ? "high" : "low";
        arr[2] = "V = " + getVoltageText(this.volts[0]);
        arr[3] = "I = " + getCurrentText(getCurrent());
    }

    @Override
    public EditInfo getEditInfo(int n)
    {
        if (n == 0) return this.editInfo.set("High", this.high);
        if (n == 1) return this.editInfo.set("High Voltage (V)", this.maxVoltage, 0, 1e6);
        return null;
    }

    @Override
    public void setEditValue(int n, Object value)
    {
        if (n == 0) this.high = toBoolean(value);
        if (n == 1) this.maxVoltage = toDouble(value);
        // needAnalyze runs for either row, because both the state and the high level change the
        // rail's voltage.
        sim.needAnalyze();
    }
}
