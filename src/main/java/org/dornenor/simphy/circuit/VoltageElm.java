/*
 * Holds a voltage source's settings and hands them to the solver through sim. stamp() enters the
 * source once per analysis: with its fixed value for DC, and with 0 for AC. For AC, doStep() then
 * replaces that value at each step with getVoltage() at sim.time. The five numbers after the base
 * fields are read and dumped in one order (waveform, amplitude, frequency, phase in radians,
 * bias), so the string constructor and dump() must change together. Every edit calls
 * sim.needAnalyze(), so the new values are stamped again.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Vector2;

/**
 * Common part of the ideal voltage sources: a constant (DC) or a sine wave (AC),
 * v(t) = bias + amplitude * sin(2 pi f t + phase). The source holds V(post 1) - V(post 0) = v.
 */
abstract class VoltageElm extends CircuitElm
{
    static final int WF_DC = 0;
    static final int WF_AC = 1;

    /**
     * WF_DC or WF_AC; any value other than WF_DC takes the sine path in getVoltage, stamp and
     * doStep.
     */
    int waveform;
    double maxVoltage = 100;
    double frequency = 50;
    /**
     * Kept in radians, while the editor shows and takes degrees.
     */
    double phaseShift;
    double bias;

    VoltageElm(double xa, double ya, int wf)
    {
        super(xa, ya);
        this.waveform = wf;
        this.name = "V";
    }

    VoltageElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
        this.waveform = Integer.parseInt(st.nextToken());
        this.maxVoltage = Double.parseDouble(st.nextToken());
        this.frequency = Double.parseDouble(st.nextToken());
        this.phaseShift = Double.parseDouble(st.nextToken());
        this.bias = Double.parseDouble(st.nextToken());
    }

    @Override
    String dump()
    {
        return super.dump() + " " + this.waveform + " " + this.maxVoltage + " " + this.frequency + " " + this.phaseShift + " " + this.bias;
    }

    double getVoltage()
    {
        // A DC source gives maxVoltage alone, and the bias is not added. For AC, amplitude 100,
        // frequency 50, phase 0 and bias 0 at time 0.005 s give 100 * sin(pi/2) = 100 V.
        if (this.waveform == WF_DC) return this.maxVoltage;
        return this.bias + this.maxVoltage * Math.sin(2 * Math.PI * this.frequency * sim.time + this.phaseShift);
    }

    @Override
    int getVoltageSourceCount()
    {
        return 1;
    }

    @Override
    void stamp()
    {
        if (this.waveform == WF_DC)
            sim.stampVoltageSource(this.nodes[0], this.nodes[1], this.voltSource, getVoltage());
        else
            sim.stampVoltageSource(this.nodes[0], this.nodes[1], this.voltSource, 0);
    }

    @Override
    void doStep()
    {
        if (this.waveform != WF_DC) sim.updateVoltageSource(this.voltSource, getVoltage());
    }

    String getValueText()
    {
        if (this.waveform == WF_DC) return getShortUnitText(this.maxVoltage, "V");
        return getShortUnitText(this.maxVoltage, "V") + " " + getShortUnitText(this.frequency, "Hz");
    }

    /** A circle with one period of a sine inside, centred at c with radius r pixels. */
    void drawAcSymbol(GL2 gl, Vector2 c, double r)
    {
        drawCircle(gl, c, r * PX, false);
        Vector2[] wave = new Vector2[17];
        for (int i = 0; i <= 16; i++)
        {
            double t = i / 16.0;
            // Points run 0.7 r either side of c along (dirX, dirY), and the sine swings 0.5 r
            // along (-dirY, dirX); at t = 0.25 a point lies 0.35 r back and 0.5 r to the side.
            wave[i] = new Vector2(c.x + (t - 0.5) * 1.4 * r * PX * this.dirX - Math.sin(2 * Math.PI * t) * 0.5 * r * PX * this.dirY,
                    c.y + (t - 0.5) * 1.4 * r * PX * this.dirY + Math.sin(2 * Math.PI * t) * 0.5 * r * PX * this.dirX);
        }
        drawPolyline(gl, false, wave);
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = this.waveform == WF_DC ? "voltage source" : "A/C source";
        // i is the slot after the lines filled by getBasicInfo; the value lines go from there.
        int i = getBasicInfo(arr);
        if (this.waveform == WF_DC)
            arr[i] = "V = " + getVoltageText(this.maxVoltage);
        else
        {
            arr[i++] = "f = " + getUnitText(this.frequency, "Hz");
            arr[i] = "Vmax = " + getVoltageText(this.maxVoltage);
        }
    }

    @Override
    public EditInfo getEditInfo(int n)
    {
        if (n == 0) return this.editInfo.set(this.waveform == WF_DC ? "Voltage (V)" : "Max Voltage (V)", this.maxVoltage, -1e9, 1e9);
        // A DC source offers only field 0, so every later index gets null.
        if (this.waveform == WF_DC) return null;
        if (n == 1) return this.editInfo.set("Frequency (Hz)", this.frequency, 0, 1e9);
        if (n == 2) return this.editInfo.set("Phase Offset (degrees)", Math.toDegrees(this.phaseShift), -360, 360);
        if (n == 3) return this.editInfo.set("DC Offset (V)", this.bias, -1e9, 1e9);
        return null;
    }

    @Override
    public void setEditValue(int n, Object value)
    {
        double v = toDouble(value);
        if (n == 0) this.maxVoltage = v;
        // A negative frequency is ignored and the old value stays.
        if (n == 1 && v >= 0) this.frequency = v;
        if (n == 2) this.phaseShift = Math.toRadians(v);
        if (n == 3) this.bias = v;
        sim.needAnalyze();
    }
}
