/*
 * Measures the voltage between its posts without adding anything to the circuit. It reports no
 * connection between them, and it draws a circle labelled V between its leads together with the
 * reading taken from getVoltageDiff().
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Vector2;

/**
 * An ideal voltmeter: it draws no current and shows V(post 0) - V(post 1).
 */
public class VoltmeterElm extends CircuitElm
{
    public VoltmeterElm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "V";
    }

    public VoltmeterElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    @Override
    int getDumpType()
    {
        return 'V';
    }

    @Override
    boolean getConnection(int n1, int n2)
    {
        // False for every pair of posts: the meter offers no path between them.
        return false;
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        // The leads stop short to leave room for the circle of radius 15 pixels that draw()
        // centres between lead1 and lead2.
        calcLeads(30);
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, 16 * PX);
        drawLeads(gl);
        Vector2 c = interpPoint(this.lead1, this.lead2, 0.5);
        setColor(gl, getElmColor());
        drawCircle(gl, c, 15 * PX, false);
        drawText(gl, "V", c.x, c.y, 14, getElmColor());
        drawTwoLeads(gl, getShortUnitText(getVoltageDiff(), "V"));
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = "voltmeter";
        arr[1] = "V = " + getVoltageText(getVoltageDiff());
    }
}
