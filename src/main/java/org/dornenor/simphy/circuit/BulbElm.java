/*
 * Models a light bulb as a resistor whose resistance comes from a nominal power and voltage, R =
 * V² / P, and draws it as a glowing circle with rays whose colour and length follow the power it
 * dissipates. setupPoints computes the lead offsets, the bulb centre and the grey body outline
 * that draw later reads, so it must run before draw. dump writes five extra fields after the
 * parent's, and the StringTokenizer constructor reads them back in the same order. Edits through
 * setEditValue recompute the resistance and flag the circuit for reanalysis.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.renderer.RenderUtilities;

class BulbElm extends ResistorElm
{
    /**
     * Rated power and voltage; every path that changes either one recomputes resistance as
     * nominalVoltage² / nominalPower.
     */
    double nominalPower;
    double nominalVoltage;
    /**
     * 0–255 copies of lightColor's channels, kept so dump can write the colour as three integers.
     */
    int lightRed;
    int lightGreen;
    int lightBlue;
    Color lightColor;
    Vector2[] filamentPoints;
    Vector2[] leadPoints;
    Vector2 center;
    double bulbRadius;
    Polygon bodyPolygon;
    final int maxSegments = 16;

    public BulbElm(double xa, double ya)
    {
        super(xa, ya);
        this.nominalPower = 0.25D;
        this.nominalVoltage = 5.0D;
        // With the defaults, 5 × 5 / 0.25 gives 100 ohms.
        this.resistance.set(this.nominalVoltage * this.nominalVoltage / this.nominalPower);
        this.lightColor = Color.YELLOW;
        // Colour channels are fractions scaled up to 0–255; the cast truncates, so 0.5 becomes
        // 127.
        this.lightRed = (int) (0xff * this.lightColor.r);
        this.lightGreen = (int) (0xff * this.lightColor.g);
        this.lightBlue = (int) (0xff * this.lightColor.b);
        this.name = "B";
        // Nine pixels, times the display scale, converted to world metres.
        this.bulbRadius = 9.0F * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.METER_TO_PIXEL;
        this.defaultLength = 60.0F / RenderUtilities.METER_TO_PIXEL;
    }

    public BulbElm(double xa, double ya, double xb, double yb, int i, StringTokenizer st)
    {
        // The parent consumes its own tokens first, so the next five must be power, voltage, red,
        // green and blue, as dump writes them, or parsing throws.
        super(xa, ya, xb, yb, i, st);
        this.nominalPower = new Double(st.nextToken()).doubleValue();
        this.nominalVoltage = new Double(st.nextToken()).doubleValue();
        this.lightRed = new Integer(st.nextToken()).intValue();
        this.lightGreen = new Integer(st.nextToken()).intValue();
        this.lightBlue = new Integer(st.nextToken()).intValue();
        this.resistance.set(this.nominalVoltage * this.nominalVoltage / this.nominalPower);
        this.lightColor = new Color(this.lightRed, this.lightGreen, this.lightBlue);
        this.bulbRadius = 9.0F * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.METER_TO_PIXEL;

        this.defaultLength = 60.0F / RenderUtilities.METER_TO_PIXEL;
    }

    @Override
    String dump()
    {
        // The field order here is the order the reading constructor expects.
        return super.dump() + " " + this.nominalPower + " " + this.nominalVoltage + " " +
                this.lightRed + " " + this.lightGreen + " " + this.lightBlue;
    }

    @Override
    int getDumpType()
    {
        return 181;
    }

    @Override
    void reset()
    {
        super.reset();
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        double ww = 8.0D;
        calcLeads(ww);
        double w1 = 8.0F * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.METER_TO_PIXEL;
        this.filamentPoints = newPointArray(2);
        this.leadPoints = newPointArray(2);
        this.bulbRadius = 9.0F * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.METER_TO_PIXEL;
        // With zero-length leads the offset points are skipped, so center and bodyPolygon keep
        // whatever they held before.
        if (this.lead1.equals(this.lead2)) return;

        // lead1 and lead2 shifted sideways by ww form the far edge of the body quadrilateral.
        this.leadPoints[0] = interpPointOffset(this.lead1, this.lead2, 0.0D, -ww);
        this.leadPoints[1] = interpPointOffset(this.lead1, this.lead2, 1.0D, -ww);

        // dy is half the chord cut from a circle of radius bulbRadius by a line w1 from its
        // centre; w1 (8) below bulbRadius (9) keeps the square root real.
        double dy = Math.sqrt(this.bulbRadius * this.bulbRadius - w1 * w1);
        double dx = 16.0D - dy - 2.0D;
        this.filamentPoints[0] = interpPointOffset(this.lead1, this.lead2, 0.0D, dx);
        this.filamentPoints[1] = interpPointOffset(this.lead1, this.lead2, 1.0D, dx);

        // The centre is the midpoint of the lead segment moved 16 units to the same side as the
        // body, past the body's far edge.
        this.center = interpPoint(interpPointOffset(this.lead1, this.lead2, 0.0D, -16.0D), interpPointOffset(this.lead1, this.lead2, 1.0D, -16.0D), 0.5D);

        Vector2 a = new Vector2(this.lead1.x, this.lead1.y);
        Vector2 b = new Vector2(this.leadPoints[0].x, this.leadPoints[0].y);
        Vector2 c = new Vector2(this.leadPoints[1].x, this.leadPoints[1].y);
        Vector2 d = new Vector2(this.lead2.x, this.lead2.y);
        // The offset copies lie to the right of lead1 -> lead2, so the outline runs lead1, its
        // offset copy, the other copy, lead2: counter-clockwise, without crossing itself.
        this.bodyPolygon = new Polygon(new Vector2[]{a, b, c, d});
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, this.bulbRadius);
        drawLeads(gl);
        setPowerColor(gl, true);

        // sqrt(P/Pnom) grows linearly with the voltage across a fixed resistor. At half the
        // nominal voltage P is a quarter of Pnom and brightness is 0.5. The 1.5 cap stops the
        // colour of an overdriven bulb from growing further.
        float brightness = (float) Math.sqrt(getPower() / this.nominalPower);
        if (brightness > 1.5D) brightness = 1.5F;
        if (brightness < 0.0D) brightness = 0.0F;
        RenderUtilities.setColor(gl, Color.BLACK);
        // The glow fill scales the light colour by brightness, so a bulb with no power is filled
        // black and one at nominal power gets its full colour.
        gl.glColor3f(this.lightColor.r * brightness, this.lightColor.g * brightness, this.lightColor.b * brightness);

        RenderUtilities.fillEllipseFromCenter(gl, this.center.x, this.center.y, this.bulbRadius * 2.0D, this.bulbRadius * 2.0D, 0.0D);

        double inner = this.bulbRadius + 3.0F * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.METER_TO_PIXEL;
        // Rays start 3 scaled pixels outside the circle and reach 3 + 5·P/Pnom pixels out: at zero
        // power they have no length, at nominal power they are 5 pixels long, and no cap applies
        // to them.
        double outer = this.bulbRadius + (3.0D + 5.0D * getPower() / this.nominalPower) * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.METER_TO_PIXEL;

        // light rays around the bulb, their length grows with the power
        gl.glBegin(GL2.GL_LINES);
        // Steps of pi/8 place a ray every 22.5 degrees. In GL_LINES mode each vertex pair
        // becomes one separate segment.
        for (double i = -0.39269908169872414D; i < 6.283185307179586D; i += 0.39269908169872414D)
        {
            double xi = this.center.x + inner * Math.cos(i);
            double yi = this.center.y - inner * Math.sin(i);
            double xo = this.center.x + outer * Math.cos(i);
            double yo = this.center.y - outer * Math.sin(i);

            gl.glVertex2d(xi, yi);
            gl.glVertex2d(xo, yo);
        }
        gl.glEnd();


        // Body and outline are drawn after the glow and rays, so they cover them where they
        // overlap.
        RenderUtilities.setColor(gl, Color.GREY);

        RenderUtilities.fillPolygon(gl, this.bodyPolygon);

        RenderUtilities.setColor(gl, needsHighlight() ? CircuitElm.selectColor : CircuitElm.secondaryElmColor);
        RenderUtilities.drawPolygon(gl, this.bodyPolygon, false);

        RenderUtilities.drawEllipseFromCenter(gl, this.center.x, this.center.y, this.bulbRadius * 2.0D, this.bulbRadius * 2.0D, 0.0D);


        updateDotCount();
        // The element still being placed shows no current dots.
        if (CircuitManager.tempElm != this)
        {
            drawDots(gl, this.point1, this.lead1, this.currentCount);
            drawDots(gl, this.lead2, this.point2, this.currentCount);
        }

        if (sim.showLabels)
        {
            // The label is the name, the rated values, or "name (power,voltage)" when both are
            // shown.
            String s = this.showName ? this.name : "";
            if ((this.showName) && (this.showValues)) s = s + " (";
            if (this.showValues)
            {
                s = s + getShortUnitText(this.nominalPower, "W");
                s = s + ",";
                s = s + getShortUnitText(this.nominalVoltage, "V");
            }
            if ((this.showName) && (this.showValues)) s = s + ")";
            drawLabel(gl, s);
        }

        drawPosts(gl);
    }

    @Override
    void getInfo(String[] arr)
    {
        // arr needs at least five slots, since indices 3 and 4 are written after getBasicInfo.
        arr[0] = ("bulb ( " + getShortUnitText(this.nominalPower, "W") + " , " + getVoltageText(this.nominalVoltage) + " ) ");
        getBasicInfo(arr);
        arr[3] = ("R = " + getUnitText(this.resistance.getValue(), CirSim.ohmString));

        arr[4] = ("P = " + getUnitText(getPower(), "W"));
    }

    @Override
    public EditInfo getEditInfo(int n)
    {
        // The lower bound Double.MIN_VALUE, the smallest positive double, asks for strictly
        // positive ratings, which the resistance formula needs to avoid dividing by zero.
        if (n == 0)
            return this.editInfo.set("Nominal Power", this.nominalPower, Double.MIN_VALUE, Double.MAX_VALUE);

        if (n == 1) return this.editInfo.set("Nominal Voltage", this.nominalVoltage, Double.MIN_VALUE, Double.MAX_VALUE);

        if (n == 2) return this.editInfo.set("Light Color", this.lightColor.toAWTColor());

        // Indices beyond 2 have no field and return null.
        return null;
    }

    @Override
    public void setEditValue(int n, Object object)
    {
        if (n == 0) this.nominalPower = ((Double) object).doubleValue();

        if (n == 1) this.nominalVoltage = ((Double) object).doubleValue();

        if (n == 2)
        {
            // The integer channels are refreshed along with the colour, so the next dump matches
            // it.
            this.lightColor = Color.fromAWTColor((java.awt.Color) object);
            this.lightRed = (int) (0xff * this.lightColor.r);
            this.lightGreen = (int) (0xff * this.lightColor.g);
            this.lightBlue = (int) (0xff * this.lightColor.b);
        }

        // Resistance is recomputed for every index, including a colour change.
        this.resistance.set(this.nominalVoltage * this.nominalVoltage / this.nominalPower);

        // Every index this method handles is below 3, so any handled edit sets the flag for
        // reanalysis.
        if (n < 3) sim.analyzeFlag = true;
    }

    @Override
    int getShortcut()
    {
        return 56;
    }
}
