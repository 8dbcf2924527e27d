/*
 * A two-post source that VoltageElm builds on the WF_AC waveform, saved under dump type 'a'.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

/**
 * A sine-wave voltage source between its two posts.
 */
public class ACVoltageElm extends VoltageElm
{
    public ACVoltageElm(double xa, double ya)
    {
        super(xa, ya, WF_AC);
    }

    public ACVoltageElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    @Override
    int getDumpType()
    {
        return 'a';
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        // Leaves a 28-unit gap between lead1 and lead2, where draw centres the AC symbol at their
        // midpoint.
        calcLeads(28);
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, 16 * PX);
        drawLeads(gl);
        setColor(gl, getElmColor());
        drawAcSymbol(gl, interpPoint(this.lead1, this.lead2, 0.5), 14);
        drawTwoLeads(gl, getValueText());
    }
}
