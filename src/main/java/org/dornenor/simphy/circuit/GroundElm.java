/*
 * Draws the ground symbol on a single post and tells the solver that this post reaches ground. The
 * wire from point1 to point2 is always coloured as 0 V, and three bars of shrinking width are
 * drawn past point2.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Vector2;

/**
 * Ground: its post (point1) is node 0, the reference of all voltages.
 */
public class GroundElm extends CircuitElm
{
    public GroundElm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "G";
    }

    public GroundElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    @Override
    int getDumpType()
    {
        return 'g';
    }

    @Override
    int getPostCount()
    {
        return 1;
    }

    @Override
    boolean hasGroundConnection(int n)
    {
        // With only one post, answering true for every n ties that post to ground.
        return true;
    }

    @Override
    public double getVoltageDiff()
    {
        return 0;
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, 12 * PX);
        setVoltageColor(gl, 0);
        drawLine(gl, this.point1, this.point2);
        setColor(gl, getElmColor());
        for (int i = 0; i != 3; i++)
        {
            // The bars have half-widths of 10, 6 and 2 px and sit 0, 5 and 10 px beyond point2.
            // Each bar's direction comes from a point 1 px further along the axis.
            double w = 10 - i * 4;
            // When dn is 0 every point collapses to point1, which avoids dividing by zero.
            Vector2 c = interpPoint(this.point1, this.point2, this.dn == 0 ? 0 : 1 + i * 5 * PX / this.dn);
            Vector2 end = interpPoint(this.point1, this.point2, this.dn == 0 ? 0 : 1 + (i * 5 + 1) * PX / this.dn);
            drawLine(gl, interpPointOffset(c, end, 0, w), interpPointOffset(c, end, 0, -w));
        }
        drawPosts(gl);
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = "ground";
    }
}
