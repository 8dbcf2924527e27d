/*
 * Acts as a logic probe on one post: it shows H when the post voltage is above half of
 * GateElm.HIGH_VOLTAGE and L otherwise. It draws no current of its own.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

/**
 * A logic probe on one post: shows H above half the logic voltage, else L. It draws no current.
 */
public class LogicOutputElm extends OutputElm
{
    public LogicOutputElm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "Out";
    }

    public LogicOutputElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    @Override
    int getDumpType()
    {
        return 'Q';
    }

    boolean isHigh()
    {
        // This uses the same 2.5 V threshold as GateElm.getInput, so the probe agrees with what a
        // gate input would read.
        return this.volts[0] > GateElm.HIGH_VOLTAGE / 2;
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, 10 * PX);
        setVoltageColor(gl, this.volts[0]);
        // The wire stops 12 px short of point2 to leave room for the letter. It is clamped at 0
        // for very short elements, and falls back to point1 when dn is 0.
        drawLine(gl, this.point1, interpPoint(this.point1, this.point2, this.dn == 0 ? 0 : Math.max(0, 1 - 12 * PX / this.dn)));
        drawText(gl, isHigh() ? "H" : "L", this.point2.x, this.point2.y, 16, getElmColor());
        drawPosts(gl);
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = "logic output";
        arr[1] = isHigh() ? "high" : "low";
        arr[2] = "V = " + getVoltageText(this.volts[0]);
    }
}
