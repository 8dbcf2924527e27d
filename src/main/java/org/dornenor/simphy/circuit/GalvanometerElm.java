package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Vector2;

/**
 * A centre-zero current meter: an ideal ammeter whose needle turns up to 60 degrees either way at
 * the full-scale current.
 */
public class GalvanometerElm extends AmmeterElm
{
    double fullScale = 1e-3;

    public GalvanometerElm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "G";
    }

    public GalvanometerElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
        this.fullScale = Double.parseDouble(st.nextToken());
    }

    @Override
    String dump()
    {
        return super.dump() + " " + this.fullScale;
    }

    @Override
    int getDumpType()
    {
        return 'M';
    }

    @Override
    String getSymbol()
    {
        return "G";
    }

    /** Needle angle from upright, in radians, limited to the scale. */
    double getNeedleAngle()
    {
        double f = Math.max(-1, Math.min(1, getCurrent() / this.fullScale));
        return f * Math.PI / 3;
    }

    @Override
    void drawMeterFace(GL2 gl, Vector2 c)
    {
        double a = getNeedleAngle();
        double r = 12 * PX;
        // upright is the left side of the direction point1 to point2
        double ux = -this.dirY, uy = this.dirX;
        Vector2 tip = new Vector2(c.x + r * (ux * Math.cos(a) + this.dirX * Math.sin(a)), c.y + r * (uy * Math.cos(a) + this.dirY * Math.sin(a)));
        Vector2 base = new Vector2(c.x - 6 * PX * ux, c.y - 6 * PX * uy);
        drawLine(gl, base, tip);
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = "galvanometer";
        arr[1] = "I = " + getCurrentText(getCurrent());
        arr[2] = "full scale = " + getCurrentText(this.fullScale);
    }

    @Override
    public EditInfo getEditInfo(int n)
    {
        if (n == 0) return this.editInfo.set("Full Scale Current (A)", this.fullScale, 1e-12, 1e6);
        return null;
    }

    @Override
    public void setEditValue(int n, Object value)
    {
        if (n == 0 && toDouble(value) > 0) this.fullScale = toDouble(value);
    }
}
