/*
 * The methods share state through the arrays. stamp builds and inverts the inductance matrix,
 * stamps the gains as transconductances and allocates sources. startIteration fills sources from
 * gains, windingCurrents and lastVoltages, and doStep stamps those sources across each winding.
 * calculateCurrent adds the gains times the solved winding voltages to get new winding currents,
 * and stepFinished saves those voltages for the next step. Subclasses change the layout only
 * through getWindings, getSelfInductances and the posts array.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.util.StringTokenizer;

import org.dyn4j.geometry.Vector2;

/**
 * A transformer made of coupled windings. Winding k runs from post windings[k][0] to
 * windings[k][1]; the flux linkages are L * i with the inductance matrix L (self inductances on
 * the diagonal, k * sqrt(Li * Lj) off it). With G = inverse(L), the trapezoidal rule gives
 * i' = i + (h/2) G (v' + v) for the winding currents, stamped as transconductances plus current
 * sources fixed from the last step. Primary: post 0 (point1) to post 1, 40 pixels to the side;
 * secondary: post 2 (point2) to post 3 likewise.
 */
public class TransformerElm extends CircuitElm
{
    double inductance = 1;
    /**
     * Secondary over primary; the secondary's self inductance grows with its square.
     */
    double ratio = 1;
    /**
     * setEditValue keeps edits strictly between 0 and 1. At exactly 1 the two-winding inductance
     * matrix has determinant L1 L2 (1 - k^2) = 0 and cannot be inverted.
     */
    double couplingCoef = 0.999;

    Vector2[] posts;
    int[][] windings;
    /**
     * gains[a][b] is (h/2) times entry [a][b] of the inverse inductance matrix: the share of
     * winding b's voltage added to winding a's current.
     */
    double[][] gains;
    double[] windingCurrents;
    double[] lastVoltages;
    /**
     * Per-winding current-source values computed by startIteration and stamped by doStep.
     */
    double[] sources;

    public TransformerElm(double xa, double ya)
    {
        super(xa, ya);
        this.name = "T";
    }

    public TransformerElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
        this.inductance = Double.parseDouble(st.nextToken());
        this.ratio = Double.parseDouble(st.nextToken());
        this.couplingCoef = Double.parseDouble(st.nextToken());
    }

    @Override
    String dump()
    {
        return super.dump() + " " + this.inductance + " " + this.ratio + " " + this.couplingCoef;
    }

    @Override
    int getDumpType()
    {
        return 'T';
    }

    @Override
    int getPostCount()
    {
        return 4;
    }

    int[][] getWindings()
    {
        return new int[][]{{0, 1}, {2, 3}};
    }

    /** Self inductance of each winding. */
    double[] getSelfInductances()
    {
        return new double[]{this.inductance, this.inductance * this.ratio * this.ratio};
    }

    @Override
    void setupPoints()
    {
        super.setupPoints();
        // Posts 1 and 3 sit 40 to the side of point1 and point2. The order of this array fixes
        // which post each index in windings refers to.
        this.posts = new Vector2[]{this.point1, interpPointOffset(this.point1, this.point2, 0, -40), this.point2, interpPointOffset(this.point1, this.point2, 1, -40)};
        this.windings = getWindings();
        setBbox(this.point1, this.point2, 2 * PX);
        for (Vector2 p : this.posts)
            adjustBbox(p);
    }

    @Override
    Vector2 getPost(int n)
    {
        return this.posts[n];
    }

    @Override
    boolean getConnection(int n1, int n2)
    {
        // Posts 0 and 1 count as connected to each other, and so do posts 2 and 3; no primary post
        // is connected to a secondary post.
        return (n1 < 2) == (n2 < 2);
    }


    @Override
    void stamp()
    {
        double[] self = getSelfInductances();
        int n = self.length;
        double[][] l = new double[n][n];
        for (int i = 0; i != n; i++)
            for (int j = 0; j != n; j++)
                l[i][j] = i == j ? self[i] : this.couplingCoef * Math.sqrt(self[i] * self[j]);
        double[][] inv = invert(l);
        // Half the time step is the trapezoidal weight; the gains hold it, so they match only the
        // time step in force when stamp ran.
        double h2 = sim.getTimeStep() / 2;
        this.gains = new double[n][n];
        // Past currents and voltages carry over a reanalysis unless the number of windings
        // changed, so an edit does not reset them.
        if (this.windingCurrents == null || this.windingCurrents.length != n)
        {
            this.windingCurrents = new double[n];
            this.lastVoltages = new double[n];
        }
        this.sources = new double[n];
        for (int a = 0; a != n; a++)
            for (int b = 0; b != n; b++)
            {
                this.gains[a][b] = h2 * inv[a][b];
                // One transconductance is stamped for every pair of windings, n * n in all, so
                // each winding's current depends on every winding's voltage.
                sim.stampVCCS(this.nodes[this.windings[a][0]], this.nodes[this.windings[a][1]],
                        this.nodes[this.windings[b][0]], this.nodes[this.windings[b][1]], this.gains[a][b]);
            }
    }

    static double[][] invert(double[][] m)
    {
        int n = m.length;
        double[][] a = new double[n][];
        // The copy is factored and solved, so the rows of m itself are left as they were.
        for (int i = 0; i != n; i++)
            a[i] = m[i].clone();
        int[] perm = new int[n];
        CirSim.luFactor(a, n, perm);
        double[][] inv = new double[n][n];
        // Solving with each unit vector e_c gives column c of the inverse; the solution comes back
        // in e.
        for (int c = 0; c != n; c++)
        {
            double[] e = new double[n];
            e[c] = 1;
            CirSim.luSolve(a, n, perm, e);
            for (int r = 0; r != n; r++)
                inv[r][c] = e[r];
        }
        return inv;
    }

    double windingVoltage(int k)
    {
        return this.volts[this.windings[k][0]] - this.volts[this.windings[k][1]];
    }

    @Override
    void startIteration()
    {
        int n = this.sources.length;
        for (int a = 0; a != n; a++)
        {
            // Starts from the current winding current and adds the gains times the previous step's
            // voltages, which is the part of the update that is known before solving.
            double s = this.windingCurrents[a];
            for (int b = 0; b != n; b++)
                s += this.gains[a][b] * this.lastVoltages[b];
            this.sources[a] = s;
        }
    }

    @Override
    void doStep()
    {
        // Places each winding's fixed source value across that winding's two posts.
        for (int a = 0; a != this.sources.length; a++)
            sim.stampCurrentSource(this.nodes[this.windings[a][0]], this.nodes[this.windings[a][1]], this.sources[a]);
    }

    @Override
    void calculateCurrent()
    {
        // sources is null until the first stamp, so there is nothing to compute yet.
        if (this.sources == null) return;
        int n = this.sources.length;
        for (int a = 0; a != n; a++)
        {
            double s = this.sources[a];
            for (int b = 0; b != n; b++)
                s += this.gains[a][b] * windingVoltage(b);
            this.windingCurrents[a] = s;
        }
        // The primary current is the element's reported current.
        this.current = this.windingCurrents[0];
    }

    @Override
    void stepFinished()
    {
        // startIteration builds the next step's sources from these saved voltages.
        for (int k = 0; k != this.sources.length; k++)
            this.lastVoltages[k] = windingVoltage(k);
    }

    /** Current in winding k, from its first post to its second. */
    double getWindingCurrent(int k)
    {
        // Reads as zero until the first stamp allocates the array.
        return this.windingCurrents == null ? 0 : this.windingCurrents[k];
    }

    @Override
    public double getPower()
    {
        double p = 0;
        // Sum of v times i over every winding.
        for (int k = 0; k != this.windings.length; k++)
            p += windingVoltage(k) * getWindingCurrent(k);
        return p;
    }

    void drawCoil(GL2 gl, Vector2 a, Vector2 b, double bulge)
    {
        int loops = 4, n = loops * 8;
        Vector2[] pts = new Vector2[n + 1];
        for (int i = 0; i <= n; i++)
        {
            double t = (double) i / n;
            // f rises from 0 to 1 within each of the 4 loops, so sin(pi f) makes one bump per
            // loop; it is forced to 0 at the last point so the coil ends on b.
            double f = i == n ? 0 : t * loops - Math.floor(t * loops);
            Vector2 p = interpPoint(a, b, t);
            pts[i] = new Vector2(p.x + this.dirX * bulge * PX * Math.sin(Math.PI * f), p.y + this.dirY * bulge * PX * Math.sin(Math.PI * f));
        }
        drawPolyline(gl, false, pts);
    }

    @Override
    void draw(GL2 gl)
    {
        // Lead length as a fraction of dn: 16 PX, capped at half the element, or 0.5 when dn is
        // zero, where f * dn is 0 anyway.
        double f = this.dn == 0 ? 0.5 : Math.min(0.5, 16 * PX / this.dn);
        Vector2[] coilEnds = new Vector2[this.posts.length];
        for (int i = 0; i != this.posts.length; i++)
        {
            Vector2 p = this.posts[i];
            boolean primary = i < 2;
            // Primary leads step along +dir and secondary leads along -dir, each by f * dn, so the
            // two coils face each other.
            coilEnds[i] = new Vector2(p.x + (primary ? 1 : -1) * this.dirX * f * this.dn, p.y + (primary ? 1 : -1) * this.dirY * f * this.dn);
            setVoltageColor(gl, this.volts[i]);
            drawLine(gl, p, coilEnds[i]);
        }
        setColor(gl, getElmColor());
        // last is the final post, so with more posts the secondary coil runs from post 2 to the
        // last post.
        int last = this.posts.length - 1;
        drawCoil(gl, coilEnds[0], coilEnds[1], 8);
        drawCoil(gl, coilEnds[2], coilEnds[last], -8);
        Vector2 m1 = interpPoint(coilEnds[0], coilEnds[2], 0.4), m2 = interpPoint(coilEnds[0], coilEnds[2], 0.6);
        Vector2 m3 = interpPoint(coilEnds[1], coilEnds[last], 0.4), m4 = interpPoint(coilEnds[1], coilEnds[last], 0.6);
        drawLine(gl, m1, m3);
        drawLine(gl, m2, m4);
        this.currentCount = updateDotCount(getWindingCurrent(0), this.currentCount);
        drawValueLabel(gl, "1:" + getShortUnitText(this.ratio, ""));
        drawPosts(gl);
    }

    @Override
    void getInfo(String[] arr)
    {
        arr[0] = "transformer";
        arr[1] = "L = " + getUnitText(this.inductance, "H");
        arr[2] = "Ratio = 1:" + getShortUnitText(this.ratio, "");
        arr[3] = "Vd1 = " + getVoltageText(windingVoltage(0));
        // Read from post 2 to the last post rather than from windingVoltage(1), so with a centre
        // tap it covers the whole secondary; for the tapped layout that is posts 2 to 4.
        arr[4] = "Vd2 = " + getVoltageText(this.volts[2] - this.volts[this.posts.length - 1]);
        arr[5] = "I1 = " + getCurrentText(getWindingCurrent(0));
        arr[6] = "I2 = " + getCurrentText(getWindingCurrent(1));
    }

    @Override
    public EditInfo getEditInfo(int n)
    {
        if (n == 0) return this.editInfo.set("Primary Inductance (H)", this.inductance, 1e-9, 1e6);
        if (n == 1) return this.editInfo.set("Ratio", this.ratio, 1e-6, 1e6);
        if (n == 2) return this.editInfo.set("Coupling Coefficient", this.couplingCoef, 0, 0.999999);
        return null;
    }

    @Override
    public void setEditValue(int n, Object value)
    {
        double v = toDouble(value);
        if (n == 0 && v > 0) this.inductance = v;
        if (n == 1 && v > 0) this.ratio = v;
        // The coupling must lie strictly between 0 and 1; any other value is ignored, but
        // needAnalyze still runs.
        if (n == 2 && v > 0 && v < 1) this.couplingCoef = v;
        sim.needAnalyze();
    }
}
