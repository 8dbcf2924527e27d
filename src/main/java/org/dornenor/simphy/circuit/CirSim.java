package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.gfx.Color;

/**
 * The circuit simulator. Analysis joins the element posts into nodes and numbers the unknowns:
 * the voltages of nodes 1..n-1 (node 0 is ground) followed by the currents through the voltage
 * sources (modified nodal analysis). Each element stamps its equations into the matrix. Every
 * time step solves the system once for a linear circuit (the matrix is factored once and only the
 * right side changes) or repeatedly, relinearising each time, when an element is nonlinear.
 * Capacitors and inductors are stepped with the trapezoidal rule through their companion models.
 */
public class CirSim
{
    public static String ohmString = "\u03a9";

    /** The most time steps taken for one call of updateCircuit; beyond it circuit time lags. */
    static final int MAX_STEPS_PER_UPDATE = 2000;
    static final int MAX_ITERATIONS = 100;
    /** Leak from every node to ground, so that nodes reached only through open parts stay defined. */
    static final double GMIN = 1e-12;
    /** Two posts closer than this join the same node. */
    static final double NODE_TOLERANCE = 1e-6;

    public Vector<CircuitElm> elmList = new Vector<CircuitElm>();
    public CircuitElm mouseElm;
    public boolean analyzeFlag;
    public boolean stopped;
    String stopMessage;
    CircuitElm stopElm;
    public double time;
    public double simulationSpeed = 1;
    public double currentSpeed = 1;
    public boolean showCurrent = true;
    public boolean showVoltage;
    public boolean showPower = true;
    public boolean showLabels = true;
    public boolean darkTheme;
    public final SelectionBox selectedArea = new SelectionBox();

    private double timeStep = 5e-6;
    /** World distance a current of 1 A moves the dots in this frame. */
    double currentMult;

    Vector<CircuitNode> nodeList = new Vector<CircuitNode>();
    CircuitElm[] voltageSources;
    /** Set false by a nonlinear element whose operating point moved too far in this iteration. */
    boolean converged;

    private int matrixSize;
    private boolean circuitNonLinear;
    private double[][] origMatrix;
    private double[] origRight;
    private double[][] matrix;
    private double[] right;
    private int[] permute;
    private boolean circuitReady;

    private CircuitElm dragElm;
    private double dragX, dragY;
    private boolean dragMoved;

    /** An AABB that can be set from its bounds, for picking elements inside a dragged box. */
    public static class SelectionBox extends AABB
    {
        public SelectionBox()
        {
            super(0, 0, 0, 0);
        }

        public SelectionBox set(double minX, double minY, double maxX, double maxY)
        {
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
            return this;
        }
    }

    public CirSim()
    {
        CircuitElm.sim = this;
    }

    /** Empties the circuit and restores the default settings. */
    public void init()
    {
        CircuitElm.sim = this;
        this.elmList.clear();
        this.nodeList.clear();
        this.mouseElm = null;
        this.dragElm = null;
        this.stopped = false;
        this.stopMessage = null;
        this.stopElm = null;
        this.time = 0;
        this.circuitReady = false;
        this.analyzeFlag = true;
    }

    public void addElm(CircuitElm elm)
    {
        elm.setupPoints();
        this.elmList.add(elm);
        needAnalyze();
    }

    public void removeElm(CircuitElm elm)
    {
        this.elmList.remove(elm);
        if (this.mouseElm == elm) this.mouseElm = null;
        needAnalyze();
    }

    public CircuitElm getElm(int n)
    {
        if (n < 0 || n >= this.elmList.size()) return null;
        return this.elmList.get(n);
    }

    CircuitNode getNode(int n)
    {
        if (n < 0 || n >= this.nodeList.size()) return null;
        return this.nodeList.get(n);
    }

    public CircuitElm getSelectedElm()
    {
        for (CircuitElm e : this.elmList)
            if (e.isSelected()) return e;
        return null;
    }

    /** Selects only elm (or nothing for null). */
    public void setSelectedElm(CircuitElm elm)
    {
        for (CircuitElm e : this.elmList)
            e.setSelected(e == elm);
    }

    /** Removes the selected elements. */
    public void doDelete()
    {
        boolean removed = false;
        for (int i = this.elmList.size() - 1; i >= 0; i--)
        {
            CircuitElm e = this.elmList.get(i);
            if (e.isSelected())
            {
                removeElm(e);
                removed = true;
            }
        }
        if (removed) needAnalyze();
    }

    /** Marks the circuit changed; a fault found in the old circuit no longer holds it stopped. */
    public void needAnalyze()
    {
        this.analyzeFlag = true;
        if (this.stopped && this.stopMessage != null)
        {
            this.stopped = false;
            this.stopMessage = null;
            this.stopElm = null;
        }
    }

    public double getTimeStep()
    {
        return this.timeStep;
    }

    public void setTimeStep(double timeStep)
    {
        if (timeStep <= 0) return;
        this.timeStep = timeStep;
        // The companion models of capacitors and inductors depend on the step.
        needAnalyze();
    }

    /** Halts the simulation with a message, optionally pointing at the element at fault. */
    public void stop(String message, CircuitElm elm)
    {
        this.stopMessage = message;
        this.stopElm = elm;
        this.stopped = true;
        this.circuitReady = false;
    }

    /** On resuming, the old fault is cleared and the circuit analysed afresh. */
    public void updateRunState()
    {
        if (!this.stopped)
        {
            this.stopMessage = null;
            this.stopElm = null;
            needAnalyze();
        }
    }

    // ---------------------------------------------------------------- saving

    /** The circuit as text: a settings line, then one line per element (see CircuitElm.dump). */
    public String dumpCircuit()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("$ ").append(this.timeStep).append(' ').append(this.simulationSpeed).append(' ').append(this.currentSpeed).append('\n');
        for (CircuitElm e : this.elmList)
            sb.append(e.dump()).append('\n');
        return sb.toString();
    }

    /** Loads text written by dumpCircuit; unless retain is set the present circuit is cleared first. */
    public void readSetup(String text, boolean retain)
    {
        if (!retain)
        {
            init();
        }
        for (String line : text.split("\n"))
        {
            StringTokenizer st = new StringTokenizer(line);
            if (!st.hasMoreTokens()) continue;
            String type = st.nextToken();
            if ("$".equals(type))
            {
                this.timeStep = Double.parseDouble(st.nextToken());
                this.simulationSpeed = Double.parseDouble(st.nextToken());
                this.currentSpeed = Double.parseDouble(st.nextToken());
                continue;
            }
            double x1 = Double.parseDouble(st.nextToken());
            double y1 = Double.parseDouble(st.nextToken());
            double x2 = Double.parseDouble(st.nextToken());
            double y2 = Double.parseDouble(st.nextToken());
            int f = Integer.parseInt(st.nextToken());
            CircuitElm elm = createElm(Integer.parseInt(type), x1, y1, x2, y2, f, st);
            if (elm == null) throw new IllegalArgumentException("Unknown circuit element type " + type);
            addElm(elm);
        }
        needAnalyze();
    }

    /** Element class by dump type, the first number of each element line. */
    private static final Object[][] DUMP_TYPES = {
            {(int) 'w', "WireElm"},
            {(int) 'r', "ResistorElm"},
            {(int) 'c', "CapacitorElm"},
            {(int) 'l', "InductorElm"},
            {(int) 'v', "DCVoltageElm"},
            {(int) 'a', "ACVoltageElm"},
            {(int) 'R', "RailElm"},
            {(int) 'A', "ACRailElm"},
            {(int) 'i', "CurrentElm"},
            {(int) 's', "SwitchElm"},
            {(int) 'S', "Switch2Elm"},
            {(int) 'g', "GroundElm"},
            {(int) 'O', "OutputElm"},
            {(int) 'm', "AmmeterElm"},
            {(int) 'M', "GalvanometerElm"},
            {(int) 'V', "VoltmeterElm"},
            {(int) 'p', "PotElm"},
            {(int) 'T', "TransformerElm"},
            {(int) 't', "TappedTransformerElm"},
            {(int) 'd', "DiodeElm"},
            {(int) 'z', "ZenerElm"},
            {(int) 'e', "LEDElm"},
            {(int) 'n', "NTransistorElm"},
            {(int) 'P', "PTransistorElm"},
            {(int) 'I', "InverterElm"},
            {(int) '&', "AndGateElm"},
            {(int) '|', "OrGateElm"},
            {(int) '^', "XorGateElm"},
            {(int) 'N', "NandGateElm"},
            {(int) 'o', "NorGateElm"},
            {(int) 'L', "LogicInputElm"},
            {(int) 'Q', "LogicOutputElm"},
            {181, "BulbElm"}
    };

    /** Creates the element of the given dump type from the rest of its line, or null if unknown. */
    static CircuitElm createElm(int type, double x1, double y1, double x2, double y2, int f, StringTokenizer st)
    {
        for (Object[] row : DUMP_TYPES)
        {
            if ((Integer) row[0] != type) continue;
            try
            {
                Class<?> c = Class.forName(CirSim.class.getPackage().getName() + "." + row[1]);
                return (CircuitElm) c.getConstructor(double.class, double.class, double.class, double.class, int.class, StringTokenizer.class)
                        .newInstance(x1, y1, x2, y2, f, st);
            }
            catch (java.lang.reflect.InvocationTargetException e)
            {
                throw new IllegalArgumentException("Bad circuit element line of type " + type, e.getCause());
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- analysis

    /** Union-find over node numbers. */
    private static int find(int[] parent, int i)
    {
        while (parent[i] != i)
        {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    /**
     * Builds the node list and the matrix. Posts at the same place share a node; ground elements
     * put their post on node 0. Wires that close a loop made only of wires carry no current and
     * are left out, so that parallel wires do not make the matrix singular. A part of the circuit
     * with no path to ground is tied to ground at one node by a conductance that carries no
     * current. Voltage-source loops and the like are reported by stop().
     */
    void analyzeCircuit()
    {
        this.circuitReady = false;
        this.nodeList.clear();
        if (this.elmList.isEmpty()) return;

        // nodes by position
        List<Vector2> positions = new ArrayList<Vector2>();
        positions.add(null);
        this.nodeList.add(new CircuitNode());
        this.nodeList.get(0).ground = true;
        for (CircuitElm e : this.elmList)
        {
            e.setupPoints();
            for (int p = 0; p != e.getPostCount(); p++)
            {
                Vector2 pt = e.getPost(p);
                int found = -1;
                for (int k = 1; k < positions.size(); k++)
                {
                    Vector2 q = positions.get(k);
                    if (Math.abs(q.x - pt.x) < NODE_TOLERANCE && Math.abs(q.y - pt.y) < NODE_TOLERANCE)
                    {
                        found = k;
                        break;
                    }
                }
                if (found < 0)
                {
                    found = positions.size();
                    positions.add(new Vector2(pt));
                    this.nodeList.add(new CircuitNode());
                }
                e.setNode(p, found);
            }
        }
        // ground elements put their node on node 0; the others are numbered on from 1
        int posNodes = positions.size();
        boolean[] grounded = new boolean[posNodes];
        for (CircuitElm e : this.elmList)
            if (e instanceof GroundElm) grounded[e.nodes[0]] = true;
        int[] renum = new int[posNodes];
        List<CircuitNode> kept = new ArrayList<CircuitNode>();
        for (int i = 0; i != posNodes; i++)
        {
            if (i != 0 && grounded[i]) continue;
            renum[i] = kept.size();
            kept.add(this.nodeList.get(i));
        }
        this.nodeList.clear();
        this.nodeList.addAll(kept);
        for (CircuitElm e : this.elmList)
        {
            for (int p = 0; p != e.getPostCount(); p++)
            {
                e.setNode(p, renum[e.nodes[p]]);
                CircuitNodeLink link = new CircuitNodeLink();
                link.nodeIndex = p;
                link.element = e;
                this.nodeList.get(e.nodes[p]).links.add(link);
            }
        }

        // voltage sources, leaving out wires that close a wire-only loop
        int nodeCount = this.nodeList.size();
        int[] wireSets = new int[nodeCount];
        for (int i = 0; i != nodeCount; i++)
            wireSets[i] = i;
        List<CircuitElm> sources = new ArrayList<CircuitElm>();
        List<CircuitElm> activeElms = new ArrayList<CircuitElm>();
        this.circuitNonLinear = false;
        for (CircuitElm e : this.elmList)
        {
            if (e.isWire())
            {
                int a = find(wireSets, e.nodes[0]);
                int b = find(wireSets, e.nodes[1]);
                if (a == b)
                {
                    e.current = 0;
                    e.volts[0] = e.volts[1] = 0;
                    continue;
                }
                wireSets[a] = b;
            }
            activeElms.add(e);
            if (e.nonLinear()) this.circuitNonLinear = true;
            for (int k = 0; k != e.getVoltageSourceCount(); k++)
            {
                e.setVoltageSource(k, sources.size());
                sources.add(e);
            }
        }
        this.voltageSources = sources.toArray(new CircuitElm[0]);

        // ground reference for every connected part
        int[] parts = new int[nodeCount];
        for (int i = 0; i != nodeCount; i++)
            parts[i] = i;
        for (CircuitElm e : activeElms)
        {
            int n = e.getPostCount();
            for (int p = 0; p != n; p++)
            {
                if (e.hasGroundConnection(p)) parts[find(parts, e.nodes[p])] = find(parts, 0);
                for (int q = p + 1; q < n; q++)
                    if (e.getConnection(p, q)) parts[find(parts, e.nodes[p])] = find(parts, e.nodes[q]);
            }
        }

        this.matrixSize = nodeCount - 1 + this.voltageSources.length;
        int size = this.matrixSize;
        this.matrix = new double[size][size];
        this.right = new double[size];
        boolean[] tied = new boolean[nodeCount];
        for (int i = 1; i < nodeCount; i++)
        {
            stampConductance(i, 0, GMIN);
            int root = find(parts, i);
            if (root != find(parts, 0) && !tied[root])
            {
                tied[root] = true;
                stampConductance(i, 0, 1);
            }
        }
        this.sourceSets = new int[nodeCount];
        for (int i = 0; i != nodeCount; i++)
            this.sourceSets[i] = i;
        for (CircuitElm e : activeElms)
        {
            e.stamp();
            if (this.stopped) return;
        }
        this.sourceSets = null;

        this.origMatrix = new double[size][size];
        this.origRight = new double[size];
        for (int i = 0; i != size; i++)
            System.arraycopy(this.matrix[i], 0, this.origMatrix[i], 0, size);
        System.arraycopy(this.right, 0, this.origRight, 0, size);
        this.permute = new int[size];
        if (!this.circuitNonLinear && !luFactor(this.matrix, size, this.permute))
        {
            stop("Singular matrix: check for a loop of voltage sources or wires across a source", null);
            return;
        }
        this.activeList = activeElms;
        this.circuitReady = true;
    }

    private List<CircuitElm> activeList = new ArrayList<CircuitElm>();
    /** Nodes joined by voltage sources, while the sources are stamped. */
    private int[] sourceSets;

    // ---------------------------------------------------------------- stamps (node 0 is ground)

    void stampMatrix(int i, int j, double x)
    {
        if (i > 0 && j > 0) this.matrix[i - 1][j - 1] += x;
    }

    void stampRightSide(int i, double x)
    {
        if (i > 0) this.right[i - 1] += x;
    }

    private int vsRow(int vs)
    {
        return this.nodeList.size() - 1 + vs;
    }

    void stampConductance(int n1, int n2, double g)
    {
        stampMatrix(n1, n1, g);
        stampMatrix(n2, n2, g);
        stampMatrix(n1, n2, -g);
        stampMatrix(n2, n1, -g);
    }

    void stampResistor(int n1, int n2, double r)
    {
        stampConductance(n1, n2, 1 / r);
    }

    /** A current i flowing through the element from n1 to n2. */
    void stampCurrentSource(int n1, int n2, double i)
    {
        stampRightSide(n1, -i);
        stampRightSide(n2, i);
    }

    /** A current g * (V(c) - V(d)) flowing through the element from a to b. */
    void stampVCCS(int a, int b, int c, int d, double g)
    {
        stampMatrix(a, c, g);
        stampMatrix(a, d, -g);
        stampMatrix(b, c, -g);
        stampMatrix(b, d, g);
    }

    /**
     * A source holding V(n2) - V(n1) = v; its unknown is the current flowing through it from n1 to
     * n2. The value may be left 0 here and set each step with updateVoltageSource.
     */
    void stampVoltageSource(int n1, int n2, int vs, double v)
    {
        if (this.sourceSets != null)
        {
            // two sources fixing the same pair of nodes (a source shorted by a wire, say) clash
            int a = find(this.sourceSets, n1), b = find(this.sourceSets, n2);
            if (a == b)
            {
                stop("Voltage source loop", this.voltageSources[vs]);
                return;
            }
            this.sourceSets[a] = b;
        }
        int row = vsRow(vs) + 1;
        stampMatrix(n1, row, 1);
        stampMatrix(n2, row, -1);
        stampMatrix(row, n2, 1);
        stampMatrix(row, n1, -1);
        this.right[row - 1] += v;
    }

    void updateVoltageSource(int vs, double v)
    {
        this.right[vsRow(vs)] = v;
    }

    // ---------------------------------------------------------------- stepping

    /** Runs the circuit for dt seconds of world time, scaled by the simulation speed. */
    public void updateCircuit(double dt)
    {
        CircuitElm.sim = this;
        if (this.elmList.isEmpty()) return;
        if (this.analyzeFlag)
        {
            this.analyzeFlag = false;
            analyzeCircuit();
        }
        if (this.stopped || !this.circuitReady) return;
        double target = dt * this.simulationSpeed;
        int steps = (int) Math.ceil(target / this.timeStep - 1e-9);
        steps = Math.max(0, Math.min(MAX_STEPS_PER_UPDATE, steps));
        for (int s = 0; s != steps; s++)
        {
            this.time += this.timeStep;
            runStep();
            if (this.stopped) return;
        }
        this.currentMult = this.currentSpeed * dt;
    }

    /** One time step: iterate until the nonlinear elements settle, then let elements store state. */
    void runStep()
    {
        int size = this.matrixSize;
        for (CircuitElm e : this.activeList)
            e.startIteration();
        int iter;
        for (iter = 0; iter != MAX_ITERATIONS; iter++)
        {
            this.converged = true;
            System.arraycopy(this.origRight, 0, this.right, 0, size);
            if (this.circuitNonLinear)
                for (int i = 0; i != size; i++)
                    System.arraycopy(this.origMatrix[i], 0, this.matrix[i], 0, size);
            for (CircuitElm e : this.activeList)
                e.doStep();
            if (this.stopped) return;
            if (this.circuitNonLinear && !luFactor(this.matrix, size, this.permute))
            {
                stop("Singular matrix", null);
                return;
            }
            luSolve(this.matrix, size, this.permute, this.right);
            applySolution(this.right);
            if (!this.circuitNonLinear || (this.converged && iter > 0)) break;
        }
        if (iter == MAX_ITERATIONS)
        {
            stop("Convergence failed", null);
            return;
        }
        for (CircuitElm e : this.activeList)
            e.stepFinished();
    }

    private void applySolution(double[] x)
    {
        int nodeCount = this.nodeList.size();
        for (int i = 0; i != nodeCount; i++)
            this.nodeList.get(i).voltage = i == 0 ? 0 : x[i - 1];
        for (CircuitElm e : this.elmList)
        {
            for (int p = 0; p != e.getPostCount(); p++)
                e.volts[p] = this.nodeList.get(e.nodes[p]).voltage;
        }
        for (int k = 0; k != this.voltageSources.length; k++)
            this.voltageSources[k].setCurrent(k, x[nodeCount - 1 + k]);
        for (CircuitElm e : this.activeList)
            e.calculateCurrent();
    }

    /** LU factorisation with partial pivoting in place; false if the matrix is singular. */
    static boolean luFactor(double[][] a, int n, int[] perm)
    {
        for (int i = 0; i != n; i++)
            perm[i] = i;
        for (int k = 0; k != n; k++)
        {
            int p = k;
            double max = Math.abs(a[k][k]);
            for (int i = k + 1; i < n; i++)
            {
                if (Math.abs(a[i][k]) > max)
                {
                    max = Math.abs(a[i][k]);
                    p = i;
                }
            }
            if (max < 1e-30 || Double.isNaN(max)) return false;
            if (p != k)
            {
                double[] t = a[p];
                a[p] = a[k];
                a[k] = t;
                int ti = perm[p];
                perm[p] = perm[k];
                perm[k] = ti;
            }
            for (int i = k + 1; i < n; i++)
            {
                double f = a[i][k] / a[k][k];
                a[i][k] = f;
                if (f == 0) continue;
                for (int j = k + 1; j < n; j++)
                    a[i][j] -= f * a[k][j];
            }
        }
        return true;
    }

    /** Solves with a matrix from luFactor; b is replaced by the solution. */
    static void luSolve(double[][] a, int n, int[] perm, double[] b)
    {
        double[] x = new double[n];
        for (int i = 0; i != n; i++)
        {
            double s = b[perm[i]];
            for (int j = 0; j < i; j++)
                s -= a[i][j] * x[j];
            x[i] = s;
        }
        for (int i = n - 1; i >= 0; i--)
        {
            double s = x[i];
            for (int j = i + 1; j < n; j++)
                s -= a[i][j] * x[j];
            x[i] = s / a[i][i];
        }
        System.arraycopy(x, 0, b, 0, n);
    }

    // ---------------------------------------------------------------- drawing and input

    public void renderCircuit(GL2 gl)
    {
        CircuitElm.sim = this;
        for (CircuitElm e : this.elmList)
        {
            if (e.point1 == null) e.setupPoints();
            e.draw(gl);
        }
        if (this.stopped && this.stopMessage != null)
        {
            CircuitElm at = this.stopElm != null ? this.stopElm : (this.elmList.isEmpty() ? null : this.elmList.get(0));
            if (at != null)
                CircuitElm.drawText(gl, this.stopMessage, at.getBoundingBox().getMinX(), at.getBoundingBox().getMaxY() + 10 * CircuitElm.PX, 12, Color.RED);
        }
        // Dots move only for frames in which the circuit ran.
        this.currentMult = 0;
    }

    /** Lines describing the element under the point, or null. */
    public String[] getTooltipInfo(Vector2 point)
    {
        CircuitElm e = this.mouseElm != null && this.mouseElm.containsPoint(point.x, point.y) ? this.mouseElm : null;
        if (e == null)
            for (CircuitElm c : this.elmList)
                if (c.containsPoint(point.x, point.y))
                {
                    e = c;
                    break;
                }
        if (e == null) return null;
        String[] arr = new String[10];
        e.getInfo(arr);
        int n = 0;
        while (n < arr.length && arr[n] != null)
            n++;
        String[] lines = new String[n];
        System.arraycopy(arr, 0, lines, 0, n);
        return lines;
    }

    /**
     * Hover, selection, dragging of elements and clicks on switches. Returns true when the event
     * was used by the circuit.
     */
    public boolean handleMouseEvent(double wx, double wy, MouseEvent event)
    {
        CircuitElm hit = null;
        for (CircuitElm e : this.elmList)
            if (e.containsPoint(wx, wy))
            {
                hit = e;
                break;
            }
        switch (event.getID())
        {
            case MouseEvent.MOUSE_MOVED:
                this.mouseElm = hit;
                return false;
            case MouseEvent.MOUSE_PRESSED:
                this.mouseElm = hit;
                if (hit == null)
                {
                    setSelectedElm(null);
                    return false;
                }
                if (!hit.isSelected()) setSelectedElm(hit);
                this.dragElm = hit;
                this.dragX = wx;
                this.dragY = wy;
                this.dragMoved = false;
                return true;
            case MouseEvent.MOUSE_DRAGGED:
                if (this.dragElm == null) return false;
                double ddx = CircuitElm.snap(wx - this.dragX);
                double ddy = CircuitElm.snap(wy - this.dragY);
                if (ddx != 0 || ddy != 0)
                {
                    boolean moved = false;
                    for (CircuitElm e : this.elmList)
                        if (e.isSelected()) moved |= e.moveBy(ddx, ddy);
                    this.dragX += ddx;
                    this.dragY += ddy;
                    if (moved)
                    {
                        this.dragMoved = true;
                        needAnalyze();
                    }
                }
                return true;
            case MouseEvent.MOUSE_RELEASED:
                if (this.dragElm == null) return false;
                this.dragElm = null;
                return true;
            case MouseEvent.MOUSE_CLICKED:
                if (hit == null) return false;
                setSelectedElm(hit);
                if (!this.dragMoved && hit.clicked()) needAnalyze();
                return true;
            default:
                return false;
        }
    }

    /** Delete removes the selection, space toggles the selected switch. */
    public boolean handleKey(int keyCode, int keyChar)
    {
        CircuitElm sel = getSelectedElm();
        if (sel == null) return false;
        if (keyCode == KeyEvent.VK_DELETE)
        {
            doDelete();
            return true;
        }
        if (keyCode == KeyEvent.VK_SPACE && sel.clicked())
        {
            needAnalyze();
            return true;
        }
        return false;
    }
}
