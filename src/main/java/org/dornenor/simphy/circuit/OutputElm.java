/*
 * Has one post and takes the voltage of that node as its voltage difference. It draws a short lead
 * toward point2 and writes either the value or "out" there, optionally after the name, and reports
 * the same voltage in the info lines.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

/**
 * A probe on one post that shows the voltage of that node against ground; it draws no current.
 */
public class OutputElm extends CircuitElm
{
    public OutputElm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "Out";
    }

    public OutputElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    @Override
    int getDumpType()
    {
        return 'O';
    }

    @Override
    int getPostCount()
    {
        return 1;
    }

    @Override
    public double getVoltageDiff()
    {
        return this.volts[0];
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, 10 * PX);
        setVoltageColor(gl, this.volts[0]);
        // The lead stops 16 PX before point2 to leave room for the text. When dn is zero the
        // fraction is 0, and Math.max keeps it at 0 when the element is shorter than 16 PX, so the
        // lead never runs backward past point1.
        drawLine(gl, this.point1, interpPoint(this.point1, this.point2, this.dn == 0 ? 0 : Math.max(0, 1 - 16 * PX / this.dn)));
        String s = this.showValues ? getShortUnitText(this.volts[0], "V") : "out";
        if (this.showName) s = this.name + " " + s;
        drawText(gl, s, this.point2.x, this.point2.y, 12, needsHighlight() ? selectColor : secondaryElmColor);
        drawPosts(gl);
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = "output";
        arr[1] = "V = " + getVoltageText(this.volts[0]);
    }
}
