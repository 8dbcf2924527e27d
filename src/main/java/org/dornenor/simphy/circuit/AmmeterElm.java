/*
 * A wire element drawn as a circled meter and labelled with the current through it, saved under
 * dump type 'm'.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Vector2;

/**
 * An ideal ammeter: a wire that shows the current through it.
 */
public class AmmeterElm extends WireElm
{
    public AmmeterElm(double xa, double ya)
    {
        super(xa, ya);
        // Only newly placed meters get this default name; loaded ones keep whatever the superclass
        // constructor set.
        this.name = "A";
    }

    public AmmeterElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    @Override
    int getDumpType()
    {
        return 'm';
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        // The 30-unit gap between the leads makes room for the meter circle that draw places at
        // their midpoint.
        calcLeads(30);
    }

    /** The letter in the meter's circle. */
    String getSymbol()
    {
        return "A";
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, 16 * PX);
        drawLeads(gl);
        Vector2 c = interpPoint(this.lead1, this.lead2, 0.5);
        setColor(gl, getElmColor());
        drawCircle(gl, c, 15 * PX, false);
        drawMeterFace(gl, c);
        drawTwoLeads(gl, getShortUnitText(getCurrent(), "A"));
    }

    void drawMeterFace(GL2 gl, Vector2 c)
    {
        drawText(gl, getSymbol(), c.x, c.y, 14, getElmColor());
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = "ammeter";
        // Only two lines are filled; the tooltip reader stops at the first null entry.
        arr[1] = "I = " + getCurrentText(getCurrent());
    }
}
