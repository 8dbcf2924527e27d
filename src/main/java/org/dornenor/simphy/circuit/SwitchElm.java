/*
 * When closed, the switch adds one zero-volt voltage source between its posts and reports itself
 * as a wire and as connecting them. When open it adds nothing and forces its current to zero. A
 * click or an edit flips closed; only the edit path here also calls needAnalyze.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

/**
 * A single-throw switch: closed it is a wire, open it joins nothing. A click toggles it.
 */
public class SwitchElm extends CircuitElm
{
    boolean closed;

    public SwitchElm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "S";
    }

    public SwitchElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
        // parseBoolean gives false for any token other than "true" in any letter case, so an
        // unreadable token loads the switch open.
        this.closed = Boolean.parseBoolean(st.nextToken());
    }

    @Override
    String dump()
    {
        return super.dump() + " " + this.closed;
    }

    @Override
    int getDumpType()
    {
        return 's';
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        calcLeads(32);
    }

    @Override
    boolean isWire()
    {
        return this.closed;
    }

    @Override
    int getVoltageSourceCount()
    {
        // The number of voltage sources changes with the state, so the open and closed states lead
        // to different system sizes.
        return this.closed ? 1 : 0;
    }

    @Override
    boolean getConnection(int n1, int n2)
    {
        return this.closed;
    }

    @Override
    void stamp()
    {
        if (this.closed) sim.stampVoltageSource(this.nodes[0], this.nodes[1], this.voltSource, 0);
    }

    @Override
    void calculateCurrent()
    {
        // Open forces zero current; when closed, current is left unchanged here.
        if (!this.closed) this.current = 0;
    }

    @Override
    boolean clicked()
    {
        this.closed = !this.closed;
        return true;
    }

    @Override
    void draw(GL2 gl)
    {
        setBbox(this.point1, this.point2, 16 * PX);
        drawLeads(gl);
        setColor(gl, getElmColor());
        // When open, the blade runs from lead1 toward a point 14 to the side of lead2 instead of
        // reaching it.
        drawLine(gl, this.lead1, this.closed ? this.lead2 : interpPointOffset(this.lead1, this.lead2, 1, 14));
        drawTwoLeads(gl, null);
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = this.closed ? "switch (closed)" : "switch (open)";
        getBasicInfo(arr);
    }

    @Override
    public EditInfo getEditInfo(int n)
    {
        if (n == 0) return this.editInfo.set("Closed", this.closed);
        return null;
    }

    @Override
    public void setEditValue(int n, Object value)
    {
        if (n == 0)
        {
            this.closed = toBoolean(value);
            sim.needAnalyze();
        }
    }
}
