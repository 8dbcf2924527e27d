/*
 * Joins its two posts through a 0 V voltage source. The solver therefore holds both posts at one
 * voltage and yields the wire's current as that source's current, which getInfo and the moving
 * dots then show.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

/**
 * An ideal conductor, solved as a source of 0 V so that its current is known.
 */
public class WireElm extends CircuitElm
{
    public WireElm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "W";
    }

    public WireElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    @Override
    int getDumpType()
    {
        return 'w';
    }

    @Override
    boolean isWire()
    {
        return true;
    }

    @Override
    int getVoltageSourceCount()
    {
        return 1;
    }

    @Override
    void stamp()
    {
        sim.stampVoltageSource(this.nodes[0], this.nodes[1], this.voltSource, 0);
    }

    @Override
    public double getVoltageDiff()
    {
        // Both posts are held at the same voltage, so the difference is 0 without reading volts.
        return 0;
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, 3 * PX);
        // volts[0] colours the whole line, since both ends share one voltage.
        setVoltageColor(gl, this.volts[0]);
        drawLine(gl, this.point1, this.point2);
        updateDotCount();
        drawDots(gl, this.point1, this.point2, this.currentCount);
        drawPosts(gl);
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = "wire";
        arr[1] = "I = " + getCurrentText(getCurrent());
        arr[2] = "V = " + getVoltageText(this.volts[0]);
    }
}
