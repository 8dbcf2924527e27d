/*
 * Handles both polarities in one class: pnp multiplies the junction voltages as they are read and
 * the currents as they are produced. doStep performs one Newton step. It clears converged when
 * either junction voltage moved more than the tolerance, limits the change through
 * DiodeElm.limitStep, stores the limited values in lastVbe and lastVbc, and stamps the linearised
 * terminal currents with their constant parts. calculateCurrent recomputes ic, ib and ie from the
 * solved voltages without limiting, and draw, getInfo and getPower use those values.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Vector2;

/**
 * A bipolar transistor in the Ebers-Moll transport model. Post 0 is the base (point1), post 1
 * the collector and post 2 the emitter, 20 pixels either side of point2. With x = Vbe and
 * y = Vbc (signs turned for pnp):
 * Ic = Is (exp(x/Vt) - exp(y/Vt)) - Is/betaR (exp(y/Vt) - 1),
 * Ib = Is/betaF (exp(x/Vt) - 1) + Is/betaR (exp(y/Vt) - 1).
 * Each iteration stamps the tangent plane of these currents at the last junction voltages.
 */
abstract class TransistorElm extends CircuitElm
{
    static final double VT = DiodeElm.VT;
    /**
     * Saturation current used for both junctions.
     */
    static final double IS = 1e-13;
    static final double BETA_R = 1;

    /** 1 for npn, -1 for pnp. */
    int pnp;
    double beta = 100;
    double ic, ib, ie;
    /**
     * Limited junction voltages from the last doStep, in the npn sense; they start at 0.
     */
    double lastVbe, lastVbc;
    Vector2 collector, emitter;

    TransistorElm(double xa, double ya, int pnp)
    {
        super(xa, ya);
        this.pnp = pnp;
        this.name = "Q";
    }

    TransistorElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st, int pnp)
    {
        super(xa, ya, xb, yb, f, st);
        this.pnp = pnp;
        this.beta = Double.parseDouble(st.nextToken());
    }

    @Override
    String dump()
    {
        return super.dump() + " " + this.beta;
    }

    @Override
    int getPostCount()
    {
        return 3;
    }

    @Override
    boolean nonLinear()
    {
        return true;
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        this.collector = interpPointOffset(this.point1, this.point2, 1, 20);
        this.emitter = interpPointOffset(this.point1, this.point2, 1, -20);
        setBbox(this.point1, this.point2, 2 * PX);
        adjustBbox(this.collector);
        adjustBbox(this.emitter);
    }

    @Override
    Vector2 getPost(int n)
    {
        return n == 0 ? this.point1 : n == 1 ? this.collector : this.emitter;
    }


    @Override
    void doStep()
    {
        // Taken in the npn sense; for pnp the factor -1 turns the voltages around so the same
        // equations apply.
        double vbc = this.pnp * (this.volts[0] - this.volts[1]);
        double vbe = this.pnp * (this.volts[0] - this.volts[2]);
        // The check uses the unlimited new voltages, so a jump that is limited below still leaves
        // converged false.
        if (Math.abs(vbc - this.lastVbc) > DiodeElm.CONVERGE_TOLERANCE || Math.abs(vbe - this.lastVbe) > DiodeElm.CONVERGE_TOLERANCE)
            sim.converged = false;
        vbc = DiodeElm.limitStep(vbc, this.lastVbc, IS);
        vbe = DiodeElm.limitStep(vbe, this.lastVbe, IS);
        this.lastVbc = vbc;
        this.lastVbe = vbe;

        // ef and er are Is times the exponential of each junction voltage; gf and gr below are
        // their derivatives.
        double ef = IS * Math.exp(vbe / VT), er = IS * Math.exp(vbc / VT);
        double gf = ef / VT, gr = er / VT;
        // Example: with vbc far negative, er is nearly 0, so icx is about ef and ibx about ef /
        // beta, giving Ic close to beta times Ib.
        double icx = (ef - er) - (er - IS) / BETA_R;
        double ibx = (ef - IS) / this.beta + (er - IS) / BETA_R;
        // derivatives with respect to x = Vbe and y = Vbc
        double dicx = gf, dicy = -gr - gr / BETA_R;
        // dicy collects the derivative of -er and of -(er - IS)/BETA_R with respect to y.
        double dibx = gf / this.beta, diby = gr / BETA_R;
        // ic0 and ib0 are the currents at the limited voltages, in real terminal direction.
        double ic0 = this.pnp * icx, ib0 = this.pnp * ibx;
        int b = this.nodes[0], c = this.nodes[1], e = this.nodes[2];
        // d/dVb = d/dx + d/dy, d/dVc = -d/dy, d/dVe = -d/dx (the sign of pnp cancels)
        double[] dic = {dicx + dicy, -dicy, -dicx};
        // Each entry is a derivative with respect to the base, collector and emitter voltage, in
        // that order.
        double[] dib = {dibx + diby, -diby, -dibx};
        double[] v = {this.volts[0], this.volts[1], this.volts[2]};
        // linearised at the limited junction voltages: base voltage kept, others moved to match
        v[1] = v[0] - this.pnp * vbc;
        // Example: an npn with its base at 1 V and a limited vbe of 0.7 puts the emitter point at
        // 0.3 V, so the linear model passes through the limited operating point.
        v[2] = v[0] - this.pnp * vbe;
        int[] n = {b, c, e};
        // Each current is approximated as I0 + sum of dI/dVk (Vk - vk), so subtracting dI/dVk * vk
        // below leaves the constant term.
        double icLin = ic0, ibLin = ib0;
        for (int k = 0; k != 3; k++)
        {
            sim.stampMatrix(c, n[k], dic[k]);
            sim.stampMatrix(b, n[k], dib[k]);
            // The emitter row gets the negated sum because Ie = -Ic - Ib.
            sim.stampMatrix(e, n[k], -dic[k] - dib[k]);
            icLin -= dic[k] * v[k];
            ibLin -= dib[k] * v[k];
        }
        // currents flowing into the terminals leave the node, so their constant parts go right
        sim.stampRightSide(c, -icLin);
        sim.stampRightSide(b, -ibLin);
        // The emitter's entry is minus the other two, so the three right-side entries sum to zero.
        sim.stampRightSide(e, icLin + ibLin);
        // A tiny conductance across each junction keeps the base connected in the matrix when both
        // exponential conductances are close to zero.
        sim.stampConductance(b, c, CirSim.GMIN);
        sim.stampConductance(b, e, CirSim.GMIN);
    }

    @Override
    void calculateCurrent()
    {
        double vbc = this.pnp * (this.volts[0] - this.volts[1]);
        double vbe = this.pnp * (this.volts[0] - this.volts[2]);
        // Uses the solved voltages directly rather than the limited ones, so the result can differ
        // from the model last stamped until the iteration settles.
        double ef = IS * Math.exp(vbe / VT), er = IS * Math.exp(vbc / VT);
        this.ic = this.pnp * ((ef - er) - (er - IS) / BETA_R);
        this.ib = this.pnp * ((ef - IS) / this.beta + (er - IS) / BETA_R);
        // ic and ib are taken as flowing into the collector and base; the emitter takes the rest,
        // so the three sum to zero.
        this.ie = -this.ic - this.ib;
        this.current = this.ic;
    }

    /** Collector-emitter voltage. */
    @Override
    public double getVoltageDiff()
    {
        return this.volts[1] - this.volts[2];
    }

    @Override
    public double getPower()
    {
        // Vbe times Ib plus Vce times Ic, both measured against the emitter.
        return (this.volts[0] - this.volts[2]) * this.ib + (this.volts[1] - this.volts[2]) * this.ic;
    }

    @Override
    void draw(GL2 gl)
    {
        // The base bar sits 16 PX before point2, is clamped to point1 on short elements, and sits
        // on point2 when dn is zero.
        Vector2 bar = interpPoint(this.point1, this.point2, this.dn == 0 ? 1 : Math.max(0, 1 - 16 * PX / this.dn));
        Vector2 barC = interpPointOffset(this.point1, bar, 1, 10);
        Vector2 barE = interpPointOffset(this.point1, bar, 1, -10);
        Vector2 cIn = interpPointOffset(this.point1, bar, 1, 5);
        Vector2 eIn = interpPointOffset(this.point1, bar, 1, -5);
        Vector2 cOut = new Vector2(this.point2.x + (this.collector.x - this.point2.x) * 0.6, this.point2.y + (this.collector.y - this.point2.y) * 0.6);
        Vector2 eOut = new Vector2(this.point2.x + (this.emitter.x - this.point2.x) * 0.6, this.point2.y + (this.emitter.y - this.point2.y) * 0.6);
        setVoltageColor(gl, this.volts[0]);
        drawLine(gl, this.point1, bar);
        setVoltageColor(gl, this.volts[1]);
        drawPolyline(gl, false, cIn, cOut, this.collector);
        setVoltageColor(gl, this.volts[2]);
        drawPolyline(gl, false, eIn, eOut, this.emitter);
        setPowerColor(gl, false);
        drawLine(gl, barC, barE);
        // the arrow on the emitter points out for npn, in for pnp
        Vector2 from = this.pnp > 0 ? eIn : eOut, to = this.pnp > 0 ? eOut : eIn;
        // The arrowhead is skipped when both ends coincide, which would make the unit vector
        // divide by zero.
        double len = from.distance(to);
        if (len > 0)
        {
            // ux and uy are the unit direction; the two back corners sit s behind the tip and 0.6
            // s to either side.
            double ux = (to.x - from.x) / len, uy = (to.y - from.y) / len, s = 5 * PX;
            Vector2 tip = interpPoint(from, to, 0.8);
            fillPolygon(gl, tip, new Vector2(tip.x - ux * s - uy * s * 0.6, tip.y - uy * s + ux * s * 0.6),
                    new Vector2(tip.x - ux * s + uy * s * 0.6, tip.y - uy * s - ux * s * 0.6));
        }
        // The dots follow the collector current only and are drawn on the collector lead.
        this.currentCount = updateDotCount(this.ic, this.currentCount);
        drawDots(gl, this.collector, cOut, this.currentCount);
        drawValueLabel(gl, this.pnp > 0 ? "npn" : "pnp");
        drawPosts(gl);
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = "transistor (" + (this.pnp > 0 ? "npn" : "pnp") + ", \u03b2=" + getShortUnitText(this.beta, "") + ")";
        arr[1] = "Ic = " + getCurrentText(this.ic);
        arr[2] = "Ib = " + getCurrentText(this.ib);
        arr[3] = "Vbe = " + getVoltageText(this.volts[0] - this.volts[2]);
        arr[4] = "Vce = " + getVoltageText(this.volts[1] - this.volts[2]);
        arr[5] = "P = " + getUnitText(getPower(), "W");
    }

    @Override
    public EditInfo getEditInfo(int n)
    {
        if (n == 0) return this.editInfo.set("Beta/hFE", this.beta, 1, 1e6);
        return null;
    }

    @Override
    public void setEditValue(int n, Object value)
    {
        // A value below 1 is ignored, and no reanalysis is requested.
        if (n == 0 && toDouble(value) >= 1)
        {
            this.beta = toDouble(value);
            sim.needAnalyze();
        }
    }
}
