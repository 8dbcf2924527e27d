/*
 * Draws a diode as an LED that glows. It uses the diode model with a forward drop of 2.1024259 V,
 * and the disc is filled with lightColor scaled by how close the current is to
 * maxBrightnessCurrent. A saved line adds the brightness current and the colour in hex after the
 * diode's fields. The edit rows are 0 for the forward drop, handled by DiodeElm, then 1 for the
 * brightness current and 2 for the colour.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.gfx.Color;

/**
 * A light-emitting diode: a diode with a forward drop of about 2 V whose disc glows brighter
 * with the current, full at maxBrightnessCurrent.
 */
public class LEDElm extends DiodeElm
{
    double maxBrightnessCurrent = 0.01;
    Color lightColor = Color.RED;

    public LEDElm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "LED";
        // setup has to run again because the DiodeElm constructor already derived
        // saturationCurrent from the diode's default drop.
        this.fwdrop = 2.1024259;
        setup();
    }

    public LEDElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
        this.maxBrightnessCurrent = Double.parseDouble(st.nextToken());
        // The hex text is parsed as a long and then cast, because toHexString can write values
        // such as ffff0000 that exceed Integer.MAX_VALUE and would make Integer.parseInt throw.
        this.lightColor = new Color((int) Long.parseLong(st.nextToken(), 16));
    }

    @Override
    String dump()
    {
        return super.dump() + " " + this.maxBrightnessCurrent + " " + Integer.toHexString(this.lightColor.toIntBits());
    }

    @Override
    int getDumpType()
    {
        return 'e';
    }

    /** Glow from 0 (dark) to 1 (full). */
    double getBrightness()
    {
        // For example, 5 mA with a 10 mA maximum gives 0.5. Reverse current clamps to 0, and
        // anything above the maximum clamps to 1.
        return Math.max(0, Math.min(1, this.current / this.maxBrightnessCurrent));
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, 14 * PX);
        drawLeads(gl);
        Vector2 c = interpPoint(this.lead1, this.lead2, 0.5);
        float w = (float) getBrightness();
        // Each channel is scaled by the brightness, so a dark LED fills its disc with black and
        // the outline drawn next stays visible.
        gl.glColor4f(this.lightColor.r * w, this.lightColor.g * w, this.lightColor.b * w, 1f);
        drawCircle(gl, c, 12 * PX, true);
        setColor(gl, getElmColor());
        drawCircle(gl, c, 12 * PX, false);
        drawDiodeSymbol(gl);
        drawTwoLeads(gl, null);
    }

    @Override
    void getInfo(String[] arr)
    {
        super.getInfo(arr);
        arr[0] = "LED";
    }

    @Override
    public EditInfo getEditInfo(int n)
    {
        if (n == 1) return this.editInfo.set("Max Brightness Current (A)", this.maxBrightnessCurrent, 1e-9, 100);
        if (n == 2) return this.editInfo.set("Light Color", this.lightColor.toAWTColor());
        return super.getEditInfo(n);
    }

    @Override
    public void setEditValue(int n, Object value)
    {
        // Non-positive values are ignored, which keeps the divisor in getBrightness positive.
        if (n == 1 && toDouble(value) > 0) this.maxBrightnessCurrent = toDouble(value);
        else if (n == 2) this.lightColor = Color.fromAWTColor((java.awt.Color) value);
        else super.setEditValue(n, value);
    }
}
