/*
 * Extends the diode model with a reverse breakdown term in both the current and its derivative,
 * and mirrors the step limiting for negative voltages. The conductance therefore matches the slope
 * of the current on both sides. The breakdown voltage is one more token after the diode's fields,
 * read and dumped in that order, and it is edited as field 1 in place of the diode's own field 1.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

/**
 * A zener diode: a diode that also conducts in reverse beyond its breakdown voltage, adding
 * -exp((-v - Vz) / Vt) amperes, so that 1 A flows backwards at v = -Vz.
 */
public class ZenerElm extends DiodeElm
{
    double zvoltage = 5.6;

    public ZenerElm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "Z";
    }

    public ZenerElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
        this.zvoltage = Double.parseDouble(st.nextToken());
    }

    @Override
    String dump()
    {
        return super.dump() + " " + this.zvoltage;
    }

    @Override
    int getDumpType()
    {
        return 'z';
    }

    @Override
    double diodeCurrent(double v)
    {
        return super.diodeCurrent(v) - Math.exp((-v - this.zvoltage) / VT);
    }

    @Override
    double diodeConductance(double v)
    {
        // The derivative of -exp((-v - Vz) / Vt) with respect to v is +exp((-v - Vz) / Vt) / Vt,
        // so the reverse term adds conductance; at v = -Vz it adds 1 / Vt.
        return super.diodeConductance(v) + Math.exp((-v - this.zvoltage) / VT) / VT;
    }

    @Override
    double limit(double v, double old)
    {
        if (v >= 0) return super.limit(v, old);
        // in w = -v the reverse current is exp(-Vz / Vt) * exp(w / Vt), a forward diode curve
        return -limitStep(-v, -old, Math.exp(-this.zvoltage / VT));
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, 10 * PX);
        drawLeads(gl);
        drawDiodeSymbol(gl);
        drawLine(gl, interpPointOffset(this.lead1, this.lead2, 1, 8), interpPointOffset(this.lead1, this.lead2, 0.8, 12));
        drawLine(gl, interpPointOffset(this.lead1, this.lead2, 1, -8), interpPointOffset(this.lead1, this.lead2, 1.2, -12));
        drawTwoLeads(gl, getShortUnitText(this.zvoltage, "V"));
    }

    @Override
    void getInfo(String[] arr)
    {
        super.getInfo(arr);
        arr[0] = "Zener diode";
        // Slot 4 is overwritten after DiodeElm.getInfo has filled the array.
        arr[4] = "Vz = " + getVoltageText(this.zvoltage);
    }

    @Override
    public EditInfo getEditInfo(int n)
    {
        if (n == 1) return this.editInfo.set("Zener Voltage @ 1A", this.zvoltage, 0.01, 1000);
        return super.getEditInfo(n);
    }

    @Override
    public void setEditValue(int n, Object value)
    {
        // A value of zero or less for field 1 goes to DiodeElm.setEditValue instead of setting
        // zvoltage.
        if (n == 1 && toDouble(value) > 0)
        {
            this.zvoltage = toDouble(value);
            sim.needAnalyze();
        }
        else
            super.setEditValue(n, value);
    }
}
