/*
 * Joins the common post to the selected throw with a zero-volt voltage source, so the element
 * always needs exactly one voltage source, whichever the position. position is 0 or 1 and selects
 * post position + 1. The loading constructor, clicked and setEditValue set it, and getConnection,
 * stamp, getVoltageDiff, draw and getInfo read it.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Vector2;

/**
 * A two-way switch: the common post (point1) is joined to throw 1 (point2) or to throw 2, which
 * lies 20 pixels to the side of point2. A click changes over.
 */
public class Switch2Elm extends CircuitElm
{
    int position;
    Vector2 throw2;

    public Switch2Elm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "S";
    }

    public Switch2Elm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
        // Read back in the form dump writes it: 0 for throw 1 and 1 for throw 2.
        this.position = Integer.parseInt(st.nextToken());
    }

    @Override
    String dump()
    {
        return super.dump() + " " + this.position;
    }

    @Override
    int getDumpType()
    {
        return 'S';
    }

    @Override
    int getPostCount()
    {
        return 3;
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        calcLeads(32);
        // throw2 lies 20 to the side of point2, the same offset that draw uses for lead3.
        this.throw2 = interpPointOffset(this.point1, this.point2, 1, 20);
        setBbox(this.point1, this.point2, 4 * PX);
        adjustBbox(this.throw2);
    }

    @Override
    Vector2 getPost(int n)
    {
        return n == 0 ? this.point1 : n == 1 ? this.point2 : this.throw2;
    }

    @Override
    int getVoltageSourceCount()
    {
        // One source covers both positions, because only one throw is joined to the common post at
        // any time.
        return 1;
    }

    @Override
    boolean getConnection(int n1, int n2)
    {
        // Only the common post and the selected throw count as connected. For example, position 1
        // links posts 0 and 2, and the call for posts 1 and 2 returns false in either position.
        return (n1 == 0 && n2 == this.position + 1) || (n2 == 0 && n1 == this.position + 1);
    }

    @Override
    void stamp()
    {
        // A zero-volt source forces the common node and the selected throw's node to the same
        // voltage.
        sim.stampVoltageSource(this.nodes[0], this.nodes[this.position + 1], this.voltSource, 0);
    }

    @Override
    public double getVoltageDiff()
    {
        // Measured against whichever throw is selected, so the value follows the switch position.
        return this.volts[0] - this.volts[this.position + 1];
    }

    @Override
    boolean clicked()
    {
        // Flips 0 to 1 and 1 to 0.
        this.position = 1 - this.position;
        return true;
    }

    @Override
    void draw(GL2 gl)
    {
        // lead3 is the end of the second throw's lead, offset 20 from lead2 just as throw2 is
        // offset from point2.
        Vector2 lead3 = interpPointOffset(this.lead1, this.lead2, 1, 20);
        setVoltageColor(gl, this.volts[0]);
        drawLine(gl, this.point1, this.lead1);
        setVoltageColor(gl, this.volts[1]);
        drawLine(gl, this.lead2, this.point2);
        setVoltageColor(gl, this.volts[2]);
        drawLine(gl, lead3, this.throw2);
        setColor(gl, getElmColor());
        drawLine(gl, this.lead1, this.position == 0 ? this.lead2 : lead3);
        updateDotCount();
        drawDots(gl, this.point1, this.lead1, this.currentCount);
        // Dots are drawn only along the lead of the selected throw.
        if (this.position == 0) drawDots(gl, this.lead2, this.point2, this.currentCount);
        else drawDots(gl, lead3, this.throw2, this.currentCount);
        drawValueLabel(gl, null);
        drawPosts(gl);
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = "switch (" + (this.position == 0 ? "throw 1" : "throw 2") + ")";
        getBasicInfo(arr);
    }

    @Override
    public EditInfo getEditInfo(int n)
    {
        if (n == 0) return this.editInfo.set("Position", this.position, new String[]{"Throw 1", "Throw 2"});
        return null;
    }

    @Override
    public void setEditValue(int n, Object value)
    {
        if (n == 0)
        {
            // Accepts either the choice label "Throw 2" or a value whose text is "1"; any other
            // value selects throw 1.
            this.position = "Throw 2".equals(value) || "1".equals(value.toString()) ? 1 : 0;
            sim.needAnalyze();
        }
    }
}
