/*
 * A rail source that RailElm builds on the WF_AC waveform. It saves under dump type 'A' and draws
 * an AC symbol of size 12 at point2 instead of the plain rail end.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

/**
 * A one-post sine-wave source against ground.
 */
public class ACRailElm extends RailElm
{
    public ACRailElm(double xa, double ya)
    {
        super(xa, ya, WF_AC);
    }

    public ACRailElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    @Override
    int getDumpType()
    {
        return 'A';
    }

    @Override
    void drawRailEnd(GL2 gl)
    {
        drawAcSymbol(gl, this.point2, 12);
    }
}
