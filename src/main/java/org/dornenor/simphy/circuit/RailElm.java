/*
 * A single-post source built on VoltageElm. hasGroundConnection marks its post as tied to ground,
 * and stamp places the voltage source between node 0 and that post. getVoltageDiff is simply the
 * post's voltage. draw shows a short lead, with the value as text at point2.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Vector2;

/**
 * A one-post voltage source: its post (point1) is held at the voltage against ground.
 */
public class RailElm extends VoltageElm
{
    public RailElm(double xa, double ya)
    {
        super(xa, ya, WF_DC);
    }

    RailElm(double xa, double ya, int wf)
    {
        super(xa, ya, wf);
    }

    public RailElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    @Override
    int getDumpType()
    {
        return 'R';
    }

    @Override
    int getPostCount()
    {
        return 1;
    }

    @Override
    boolean hasGroundConnection(int n)
    {
        return true;
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        // lead1 stops 12 PX short of point2, which leaves the gap where drawRailEnd writes its
        // text; when dn is zero it falls on point1.
        this.lead1 = interpPoint(this.point1, this.point2, this.dn == 0 ? 0 : 1 - 12 * PX / this.dn);
    }

    @Override
    void stamp()
    {
        // Only the DC waveform is stamped with its value here; any other waveform is stamped with
        // 0.
        if (this.waveform == WF_DC)
            sim.stampVoltageSource(0, this.nodes[0], this.voltSource, getVoltage());
        else
            sim.stampVoltageSource(0, this.nodes[0], this.voltSource, 0);
    }

    @Override
    public double getVoltageDiff()
    {
        return this.volts[0];
    }

    String getRailText()
    {
        // The plus sign is added only for a positive DC value: maxVoltage 5 on DC gets a leading
        // "+", while -5 or any non-DC waveform gets none.
        return (this.maxVoltage > 0 && this.waveform == WF_DC ? "+" : "") + getShortUnitText(this.maxVoltage, "V");
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, 14 * PX);
        setVoltageColor(gl, this.volts[0]);
        drawLine(gl, this.point1, this.lead1);
        setColor(gl, getElmColor());
        drawRailEnd(gl);
        updateDotCount();
        // The dot count is negated, so the dots move opposite to the direction drawDots uses for a
        // positive count.
        drawDots(gl, this.point1, this.lead1, -this.currentCount);
        if (sim.showLabels && this.showName) drawLabel(gl, this.name);
        drawPosts(gl);
    }

    /** The end of the rail: the value as text. */
    void drawRailEnd(GL2 gl)
    {
        Vector2 c = this.point2;
        drawText(gl, getRailText(), c.x, c.y, 12, getElmColor());
    }
}
