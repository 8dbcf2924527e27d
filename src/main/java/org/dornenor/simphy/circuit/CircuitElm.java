package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.gfx.Color;

/**
 * Base of every circuit element. An element lies between point1 (x, y) and point2 (x2, y2) in
 * world units; its posts are the points where it joins other elements. During analysis each post
 * gets a node number (0 is ground) and each voltage source of the element a source number; the
 * element then writes its equations into the simulator's matrix through the stamp methods.
 * Drawing sizes are given in pixels of the default 100 pixels per metre and turned into world
 * lengths with PX.
 */
public abstract class CircuitElm
{
    /** World length of one drawing pixel. */
    static final double PX = 0.01;
    /** Posts snap to this grid (10 pixels). */
    static final double GRID = 0.1;

    static final int FLAG_HIDE_NAME = 1;
    static final int FLAG_HIDE_VALUES = 2;
    static final int FLAG_LOCKED = 4;

    public static Color currentColor = new Color(0.0f, 0.7f, 0.1f, 0.6f);
    public static Color primaryElmColor = Color.DARKGREEN;
    public static Color secondaryElmColor = Color.GRAY;
    public static Color selectColor = Color.CYAN;

    /** The simulator the elements belong to; set by the CirSim constructor. */
    static CirSim sim;
    static TextRenderer textRenderer;

    public double x, y, x2, y2;
    public String name;
    public boolean dragStarted;
    int flags;

    Vector2 point1, point2, lead1, lead2;
    /** Length of the element and unit vector from point1 to point2. */
    double dn, dirX, dirY;
    double defaultLength = 60.0 * PX;

    int[] nodes;
    int voltSource;
    double[] volts;
    double current;
    double currentCount;

    boolean selected;
    boolean showName = true;
    boolean showValues = true;
    boolean draggable = true;
    double labelOffset = 0;
    Color drawColor;
    AABB boundingBox = new AABB(0, 0, 0, 0);
    EditInfo editInfo = new EditInfo();

    CircuitElm(double xa, double ya)
    {
        this.x = this.x2 = snap(xa);
        this.y = this.y2 = snap(ya);
        this.name = getClass().getSimpleName().replace("Elm", "");
    }

    /**
     * Reads an element back from the tokens written by dump(): the base reads name, colour and
     * label offset, subclasses read their own values after it.
     */
    CircuitElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        this.x = xa;
        this.y = ya;
        this.x2 = xb;
        this.y2 = yb;
        this.flags = f;
        this.showName = (f & FLAG_HIDE_NAME) == 0;
        this.showValues = (f & FLAG_HIDE_VALUES) == 0;
        this.draggable = (f & FLAG_LOCKED) == 0;
        try
        {
            this.name = URLDecoder.decode(st.nextToken(), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
        String color = st.nextToken();
        this.drawColor = "-".equals(color) ? null : new Color((int) Long.parseLong(color, 16));
        this.labelOffset = Double.parseDouble(st.nextToken());
    }

    static double snap(double v)
    {
        return Math.round(v / GRID) * GRID;
    }

    void allocNodes()
    {
        int n = getPostCount();
        this.nodes = new int[n];
        this.volts = new double[n];
    }

    /** Type number, coordinates, flags, name, colour and label offset, then the subclass values. */
    String dump()
    {
        int f = this.flags & ~(FLAG_HIDE_NAME | FLAG_HIDE_VALUES | FLAG_LOCKED);
        if (!this.showName) f |= FLAG_HIDE_NAME;
        if (!this.showValues) f |= FLAG_HIDE_VALUES;
        if (!this.draggable) f |= FLAG_LOCKED;
        String n;
        try
        {
            n = URLEncoder.encode(this.name == null ? "" : this.name, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
        if (n.isEmpty()) n = "%20";
        return getDumpType() + " " + this.x + " " + this.y + " " + this.x2 + " " + this.y2 + " " + f + " " + n + " " +
                (this.drawColor == null ? "-" : Integer.toHexString(this.drawColor.toIntBits())) + " " + this.labelOffset;
    }

    abstract int getDumpType();

    int getShortcut()
    {
        return 0;
    }

    // ---------------------------------------------------------------- electrical model

    int getPostCount()
    {
        return 2;
    }

    int getVoltageSourceCount()
    {
        return 0;
    }

    Vector2 getPost(int n)
    {
        return n == 0 ? this.point1 : this.point2;
    }

    void setNode(int p, int n)
    {
        this.nodes[p] = n;
    }

    void setVoltageSource(int n, int v)
    {
        this.voltSource = v;
    }

    /** True if the element joins posts n1 and n2 electrically (so they share a ground reference). */
    boolean getConnection(int n1, int n2)
    {
        return true;
    }

    /** True if post n is held against ground by the element itself. */
    boolean hasGroundConnection(int n)
    {
        return false;
    }

    /** True for elements that are ideal conductors (wire, closed switch, ammeter). */
    boolean isWire()
    {
        return false;
    }

    boolean nonLinear()
    {
        return false;
    }

    /** Writes the element's constant equations, once per analysis. */
    void stamp()
    {
    }

    /** Called once per time step before the iterations. */
    void startIteration()
    {
    }

    /** Writes the equations that change from step to step or from iteration to iteration. */
    void doStep()
    {
    }

    /** Called once the time step has converged. */
    void stepFinished()
    {
    }

    void calculateCurrent()
    {
    }

    void setCurrent(int vs, double c)
    {
        this.current = c;
    }

    void reset()
    {
        for (int i = 0; i != this.volts.length; i++)
            this.volts[i] = 0;
        this.current = 0;
        this.currentCount = 0;
    }

    public double getCurrent()
    {
        return this.current;
    }

    public double getVoltageDiff()
    {
        return this.volts[0] - this.volts[1];
    }

    public double getPower()
    {
        return getVoltageDiff() * this.current;
    }

    public String getName()
    {
        return this.name;
    }

    // ---------------------------------------------------------------- editing

    public EditInfo getEditInfo(int n)
    {
        return null;
    }

    public void setEditValue(int n, Object value)
    {
    }

    /** Reads a number typed in the table or passed by a script. */
    static double toDouble(Object value)
    {
        if (value instanceof Number) return ((Number) value).doubleValue();
        return Double.parseDouble(value.toString().trim());
    }

    static boolean toBoolean(Object value)
    {
        if (value instanceof Boolean) return (Boolean) value;
        return Boolean.parseBoolean(value.toString().trim());
    }

    /**
     * The general rows of the property table: 0 header, 1 name, 2 type, 3 draw colour, 4 show
     * name, 5 show values, 6 draggable, 7 label offset in pixels, 8 header.
     */
    public Object getGeneralValue(int n)
    {
        switch (n)
        {
            case 1:
                return this.name;
            case 2:
                return getClass().getSimpleName().replace("Elm", "");
            case 3:
                return (this.drawColor == null ? primaryElmColor : this.drawColor).toAWTColor();
            case 4:
                return this.showName;
            case 5:
                return this.showValues;
            case 6:
                return this.draggable;
            case 7:
                return this.labelOffset;
            default:
                return null;
        }
    }

    public void setGeneralValue(int n, Object value)
    {
        if (value == null) return;
        switch (n)
        {
            case 1:
                this.name = value.toString();
                break;
            case 3:
                this.drawColor = value instanceof Color ? (Color) value : Color.fromAWTColor((java.awt.Color) value);
                break;
            case 4:
                this.showName = toBoolean(value);
                break;
            case 5:
                this.showValues = toBoolean(value);
                break;
            case 6:
                this.draggable = toBoolean(value);
                break;
            case 7:
                this.labelOffset = toDouble(value);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- geometry

    /** Sets the end point, snapped to the grid. */
    void drag(double xx, double yy)
    {
        this.x2 = snap(xx);
        this.y2 = snap(yy);
        setupPoints();
    }

    void setupPoints()
    {
        if (this.nodes == null || this.nodes.length != getPostCount()) allocNodes();
        this.point1 = new Vector2(this.x, this.y);
        this.point2 = new Vector2(this.x2, this.y2);
        double ddx = this.x2 - this.x;
        double ddy = this.y2 - this.y;
        this.dn = Math.hypot(ddx, ddy);
        this.dirX = this.dn == 0 ? 1 : ddx / this.dn;
        this.dirY = this.dn == 0 ? 0 : ddy / this.dn;
        this.lead1 = this.point1;
        this.lead2 = this.point2;
        setBbox(this.point1, this.point2, 6 * PX);
    }

    /** Places the leads so that the body between them is len pixels long, centred. */
    void calcLeads(double len)
    {
        double l = len * PX;
        if (this.dn < l || l == 0)
        {
            this.lead1 = this.point1;
            this.lead2 = this.point2;
            return;
        }
        this.lead1 = interpPoint(this.point1, this.point2, (this.dn - l) / (2 * this.dn));
        this.lead2 = interpPoint(this.point1, this.point2, (this.dn + l) / (2 * this.dn));
    }

    Vector2[] newPointArray(int n)
    {
        Vector2[] a = new Vector2[n];
        for (int i = 0; i != n; i++)
            a[i] = new Vector2();
        return a;
    }

    Vector2 interpPoint(Vector2 a, Vector2 b, double f)
    {
        return new Vector2(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f);
    }

    /**
     * The point a fraction f of the way from a to b, moved g pixels sideways (to the left of the
     * direction a to b for positive g).
     */
    Vector2 interpPointOffset(Vector2 a, Vector2 b, double f, double g)
    {
        double ddx = b.x - a.x;
        double ddy = b.y - a.y;
        double len = Math.hypot(ddx, ddy);
        if (len == 0) return new Vector2(a);
        double off = g * PX / len;
        return new Vector2(a.x + ddx * f - ddy * off, a.y + ddy * f + ddx * off);
    }

    /** Sets the box around a and b widened by w world units. */
    void setBbox(Vector2 a, Vector2 b, double w)
    {
        this.boundingBox = new AABB(Math.min(a.x, b.x) - w, Math.min(a.y, b.y) - w, Math.max(a.x, b.x) + w, Math.max(a.y, b.y) + w);
    }

    /** Widens the box to take in the point p. */
    void adjustBbox(Vector2 p)
    {
        this.boundingBox.union(new AABB(p, p));
    }

    public AABB getBoundingBox()
    {
        return this.boundingBox;
    }

    public boolean containsPoint(double px, double py)
    {
        return this.boundingBox.contains(px, py);
    }

    public boolean isSelected()
    {
        return this.selected;
    }

    void setSelected(boolean s)
    {
        this.selected = s;
    }

    /** Moves the whole element; false if it is locked. */
    public boolean moveBy(double ddx, double ddy)
    {
        if (!this.draggable) return false;
        this.x += ddx;
        this.y += ddy;
        this.x2 += ddx;
        this.y2 += ddy;
        setupPoints();
        return true;
    }

    /** Reacts to a click on the element (switches toggle); true if it did. */
    boolean clicked()
    {
        return false;
    }

    // ---------------------------------------------------------------- info

    void getInfo(String[] arr)
    {
        arr[0] = this.name;
        getBasicInfo(arr);
    }

    int getBasicInfo(String[] arr)
    {
        arr[1] = "I = " + getCurrentText(getCurrent());
        arr[2] = "Vd = " + getVoltageText(getVoltageDiff());
        return 3;
    }

    static String getVoltageText(double v)
    {
        return getUnitText(v, "V");
    }

    static String getCurrentText(double i)
    {
        return getUnitText(i, "A");
    }

    static String getUnitText(double v, String u)
    {
        return formatUnit(v, u, 3);
    }

    static String getShortUnitText(double v, String u)
    {
        return formatUnit(v, u, 2);
    }

    /** Writes v with an SI prefix and at most the given number of decimals, e.g. 0.0047 F as 4.7 mF. */
    static String formatUnit(double v, String u, int decimals)
    {
        double va = Math.abs(v);
        if (va < 1e-14) return "0 " + u;
        String[] prefixes = {"p", "n", "\u03bc", "m", "", "k", "M", "G"};
        int p = (int) Math.floor(Math.log10(va) / 3) + 4;
        p = Math.max(0, Math.min(prefixes.length - 1, p));
        double scaled = v / Math.pow(1000, p - 4);
        java.math.BigDecimal bd = new java.math.BigDecimal(scaled).setScale(decimals, java.math.RoundingMode.HALF_UP).stripTrailingZeros();
        return bd.toPlainString() + " " + prefixes[p] + u;
    }

    // ---------------------------------------------------------------- drawing

    abstract void draw(GL2 gl);

    boolean needsHighlight()
    {
        return this.selected || sim.mouseElm == this;
    }

    static void setColor(GL2 gl, Color c)
    {
        gl.glColor4f(c.r, c.g, c.b, c.a);
    }

    /** Colour of the element body: highlight, own colour or the common one. */
    Color getElmColor()
    {
        if (needsHighlight()) return selectColor;
        return this.drawColor != null ? this.drawColor : primaryElmColor;
    }

    /** Colour for a point at voltage v when voltages are shown, else the body colour. */
    Color getVoltageColor(double v)
    {
        if (needsHighlight() || !sim.showVoltage) return getElmColor();
        float f = (float) Math.max(-1, Math.min(1, v / 10.0));
        return f > 0 ? new Color(0.5f - 0.5f * f, 0.5f + 0.5f * f, 0.5f - 0.5f * f, 1f)
                     : new Color(0.5f - 0.5f * f, 0.5f + 0.5f * f, 0.5f + 0.5f * f, 1f);
    }

    void setVoltageColor(GL2 gl, double v)
    {
        setColor(gl, getVoltageColor(v));
    }

    /** Colours by dissipated power when power is shown (red heats up), else like the body. */
    void setPowerColor(GL2 gl, boolean yellow)
    {
        if (needsHighlight() || !sim.showPower)
        {
            setColor(gl, getElmColor());
            return;
        }
        float w = (float) Math.min(1, Math.abs(getPower()) / 10.0);
        Color base = getElmColor();
        setColor(gl, new Color(base.r + (1 - base.r) * w, base.g * (1 - w) + (yellow ? w * 0.8f : 0), base.b * (1 - w), 1f));
    }

    static void drawLine(GL2 gl, Vector2 a, Vector2 b)
    {
        gl.glBegin(GL2.GL_LINES);
        gl.glVertex2d(a.x, a.y);
        gl.glVertex2d(b.x, b.y);
        gl.glEnd();
    }

    static void drawPolyline(GL2 gl, boolean closed, Vector2... p)
    {
        gl.glBegin(closed ? GL2.GL_LINE_LOOP : GL2.GL_LINE_STRIP);
        for (Vector2 v : p)
            gl.glVertex2d(v.x, v.y);
        gl.glEnd();
    }

    static void fillPolygon(GL2 gl, Vector2... p)
    {
        gl.glBegin(GL2.GL_POLYGON);
        for (Vector2 v : p)
            gl.glVertex2d(v.x, v.y);
        gl.glEnd();
    }

    static void drawCircle(GL2 gl, Vector2 c, double r, boolean fill)
    {
        gl.glBegin(fill ? GL2.GL_TRIANGLE_FAN : GL2.GL_LINE_LOOP);
        for (int i = 0; i < 32; i++)
        {
            double a = i * Math.PI / 16;
            gl.glVertex2d(c.x + r * Math.cos(a), c.y + r * Math.sin(a));
        }
        gl.glEnd();
    }

    /** Draws text centred at (cx, cy), size pixels high. */
    static void drawText(GL2 gl, String s, double cx, double cy, double size, Color c)
    {
        if (textRenderer == null) textRenderer = new TextRenderer(new Font("SansSerif", Font.PLAIN, 32), true, true);
        Rectangle2D b = textRenderer.getBounds(s);
        float scale = (float) (size * PX / 32.0);
        textRenderer.begin3DRendering();
        textRenderer.setColor(c.r, c.g, c.b, c.a);
        textRenderer.draw3D(s, (float) (cx - b.getWidth() * scale / 2), (float) (cy - b.getHeight() * scale / 3), 0f, scale);
        textRenderer.end3DRendering();
    }

    /** The wires from the posts to the body, coloured by their voltages. */
    void drawLeads(GL2 gl)
    {
        setVoltageColor(gl, this.volts[0]);
        drawLine(gl, this.point1, this.lead1);
        setVoltageColor(gl, this.volts.length > 1 ? this.volts[1] : this.volts[0]);
        drawLine(gl, this.lead2, this.point2);
    }

    void drawPosts(GL2 gl)
    {
        setColor(gl, secondaryElmColor);
        boolean placed = sim.elmList.contains(this);
        for (int i = 0; i != getPostCount(); i++)
        {
            CircuitNode cn = placed ? sim.getNode(this.nodes[i]) : null;
            // Only free ends and junctions are marked; a plain joint of two elements is not.
            if (cn == null || cn.links.size() != 2) drawCircle(gl, getPost(i), 3 * PX, true);
        }
    }

    /** Advances the moving current dots by the current and the frame's current speed. */
    void updateDotCount()
    {
        this.currentCount = updateDotCount(this.current, this.currentCount);
    }

    static double updateDotCount(double cur, double cc)
    {
        double step = cur * sim.currentMult;
        step = Math.max(-8 * PX, Math.min(8 * PX, step));
        return (cc + step) % (16 * PX);
    }

    /** Dots every 16 pixels from a to b, shifted by pos along the line. */
    void drawDots(GL2 gl, Vector2 a, Vector2 b, double pos)
    {
        if (!sim.showCurrent || Math.abs(this.current) < 1e-9) return;
        double len = a.distance(b);
        if (len == 0) return;
        double sp = 16 * PX;
        double p = pos % sp;
        if (p < 0) p += sp;
        setColor(gl, currentColor);
        gl.glBegin(GL2.GL_QUADS);
        double r = 2 * PX;
        for (double d = p; d <= len; d += sp)
        {
            double px = a.x + (b.x - a.x) * d / len;
            double py = a.y + (b.y - a.y) * d / len;
            gl.glVertex2d(px - r, py - r);
            gl.glVertex2d(px + r, py - r);
            gl.glVertex2d(px + r, py + r);
            gl.glVertex2d(px - r, py + r);
        }
        gl.glEnd();
    }

    /** Draws the label beside the middle of the element, labelOffset pixels further out. */
    void drawLabel(GL2 gl, String s)
    {
        if (s == null || s.isEmpty()) return;
        Vector2 c = interpPointOffset(this.point1, this.point2, 0.5, -(22 + this.labelOffset));
        drawText(gl, s, c.x, c.y, 12, secondaryElmColor);
    }

    /** The usual label: name and, in brackets, the value text. */
    void drawValueLabel(GL2 gl, String value)
    {
        if (!sim.showLabels) return;
        String s = this.showName ? this.name : "";
        if (this.showValues && value != null) s = this.showName ? s + " (" + value + ")" : value;
        drawLabel(gl, s);
    }

    /** Leads, dots, label and posts around a body drawn by the caller. */
    void drawTwoLeads(GL2 gl, String value)
    {
        updateDotCount();
        drawDots(gl, this.point1, this.lead1, this.currentCount);
        drawDots(gl, this.lead2, this.point2, this.currentCount);
        drawValueLabel(gl, value);
        drawPosts(gl);
    }
}
