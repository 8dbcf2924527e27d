/*
 * Draws a battery over the DC voltage-source behaviour it inherits. Two plates cross the leads: a
 * short one at post 0's end and a long one at post 1's end, each coloured by its own post's
 * voltage.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

/**
 * A battery: post 1 (the long plate) is held maxVoltage above post 0.
 */
public class DCVoltageElm extends VoltageElm
{
    public DCVoltageElm(double xa, double ya)
    {
        super(xa, ya, WF_DC);
    }

    public DCVoltageElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    @Override
    int getDumpType()
    {
        return 'v';
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        calcLeads(8);
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, 16 * PX);
        drawLeads(gl);
        // The plate at lead1 spans 8 px to each side and the plate at lead2 spans 16 px, so the
        // long plate marks post 1, the higher one.
        setVoltageColor(gl, this.volts[0]);
        drawLine(gl, interpPointOffset(this.lead1, this.lead2, 0, 8), interpPointOffset(this.lead1, this.lead2, 0, -8));
        setVoltageColor(gl, this.volts[1]);
        drawLine(gl, interpPointOffset(this.lead1, this.lead2, 1, 16), interpPointOffset(this.lead1, this.lead2, 1, -16));
        drawTwoLeads(gl, getValueText());
    }
}
