/*
 * Abstract base for the geometry shapes. It holds identity, naming, styling, visibility and the
 * parent shapes a shape is built from, and leaves equation text, rendering, distance and snapping
 * to subclasses. Derived state is recomputed by update, which onAddShapeToSimulation and
 * mouseDragged call after parents change. contains combines isDefined with the subclass distance.
 * Label drawing goes through the static renderInfo overloads, which all end in the GL2 version
 * that takes a TextRenderer. The scratch objects and the id counter are static and shared by every
 * instance.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import java.awt.geom.Rectangle2D;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;
import org.dornenor.simphy.utilities.SymbolUtils;

public abstract class Shape2D {

	/**
	 * Unique per instance, taken from the static counter in the constructor; equals compares
	 * shapes by this value alone.
	 */
	protected String id;
	protected String name = "";
	/**
	 * Shapes this one is derived from; null means none, and null entries are skipped by the loops
	 * below.
	 */
	protected Shape2D[] parents = null;
	protected String[] params = null;

	public String getExtraShapeData() {
		return null;
	}

	public void setExtraShapeData(String data) {
	}

	public double getLineWidth() {
		return strokeWidth;
	}

	public void setLineWidth(double lineWidth) {
		// Non-positive widths are ignored and the previous width is kept.
		if (lineWidth > 0)
			strokeWidth = lineWidth;
	}

	protected DrawMode drawPattern = DrawMode.SOLID;
	protected Color fillColor = null;
	protected Color drawColor = null;

	public Color getFillColor() {
		return fillColor;
	}

	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}

	public Color getDrawColor() {
		return drawColor;
	}

	public void setDrawColor(Color drawColor) {
		this.drawColor = drawColor;
	}

	public DrawMode getDrawPattern() {
		return drawPattern;
	}

	public void setDrawPattern(DrawMode pattern) {
		this.drawPattern = pattern;
	}

	/**
	 * When non-null, this expression is re-evaluated by isVisible on every call; setVisible clears
	 * it.
	 */
	protected String visibilityCondition = null;

	public Shape2D() {
		// Ids are decimal strings of the static counter, so shapes get "0", "1", ... in creation
		// order.
		this.id = "" + nextId++;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Shape2D[] getParents() {
		return parents;
	}

	public String[] getParams() {
		return params;
	}

	/**
	 * Writes one entry of params in place; a null array or a key outside 0..length-1 is ignored
	 * without error.
	 */
	public void setParam(int key, String value) {
		if (params == null || key < 0 || key >= params.length)
			return;
		params[key] = value;
	}

	/**
	 * To specify edit info, usually - min max step value for a numeric
	 * property. default returns null for not editable property
	 * 
	 * @param key
	 *            parameter key
	 * @return null if property not editable
	 */
	public EditInfo getEditInfo(int key) {
		return null;
	}

	/**
	 * Set edit parameter value, set value type according to return of
	 * {@link #getEditInfo(int)}
	 * 
	 * @param key
	 *            parameter key
	 * @param value
	 */
	public void setEditValue(int key, Object value) {
	}

	/** indicates whether the shape can be touched by the user in the canvas. */
	protected boolean touchable = true;
	/** indicates whether the shape is hidden or not. */
	protected boolean visible = true;

	/**
	 * Public and mutable, but it is read only when a shape is constructed, so a change affects
	 * shapes created afterwards.
	 */
	public static double DEFAULT_STROKE_WIDTH = 1.5;
	protected double strokeWidth = DEFAULT_STROKE_WIDTH;

	public boolean isTouchable() {
		return touchable;
	}

	public void setTouchable(boolean draggable) {
		this.touchable = draggable;
	}

	public boolean isVisible() {
		// A condition overrides the stored flag: any nonzero result from MathUtils means visible,
		// and if evaluation throws, the previous value of visible is returned unchanged.
		if (visibilityCondition != null) {
			try {
				visible = MathUtils.evaluateExpression(visibilityCondition, null, null) != 0;
			} catch (Exception e) {
			}
		}
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		// An explicit flag replaces any expression, so later isVisible calls stop re-evaluating
		// it.
		visibilityCondition = null;
	}

	/**
	 * Members to prevent constant recreation of objects which are required in
	 * basic geometry calculations
	 */
	protected static Line2D TMP_LINE = new Line2D();
	/**
	 * These scratch objects are shared by all shapes, so a result held in one is valid only until
	 * the next calculation anywhere reuses it.
	 */
	protected static Ray2D TMP_RAY = new Ray2D();
	protected static Vector2 TMP_VEC = new Vector2();
	protected static Circle2D TMP_CIRCLE = new Circle2D();
	protected static Segment2D TMP_SEGMENT = new Segment2D();
	protected static Transform2D TMP_TRANSFORM = new Transform2D();
	/**
	 * editInfo is likewise a single instance shared by every shape and key.
	 */
	protected static EditInfo editInfo = new EditInfo();

	private static long nextId;

	public static enum DrawMode {
		SOLID(0), DOTTED(0xCCCC), DASHED(0xff), DASH_DOT(0x1CFF);

		public final short pattern;

		DrawMode(int pattern) {
			// Values above the short range, such as 0xCCCC, wrap on this cast, which is why the
			// matching case label is cast the same way.
			this.pattern = (short) pattern;
		}

		/**
		 * Returns dash and gap lengths for the mode, or null for SOLID and any unmatched value,
		 * meaning a continuous line.
		 */
		public float[] getDashedArray() {
			switch (pattern) {
			case ((short) 0xCCCC):
				return new float[] { 1.5f, 1.5f };
			case ((short) 0):
				return null;
			case (0xff):
				return new float[] { 5, 5 };
			case (0x1CFF):
				return new float[] { 6, 2, 2, 2 };
			default:
				return null;
			}
		}
	}

	public void setVisiblilityExpression(String e) {
		// Null or empty input drops the condition but keeps the current visible flag.
		if (e == null || e.isEmpty()) {
			visibilityCondition = null;
			return;
		}
		e = e.trim();
		// Literal true or false, in any letter case, become a plain flag through setVisible rather
		// than an expression.
		if (e.equalsIgnoreCase("true")) {
			setVisible(true);
		} else if (e.equalsIgnoreCase("false"))
			setVisible(false);
		else {
			visibilityCondition = e;
			// Evaluated at once, so visible is current even before the next isVisible call.
			visible = isVisible();
		}
	}

	public String getVisiblilityExpression() {
		// Without a condition the flag is returned as "true" or "false", which
		// setVisiblilityExpression turns back into the same flag.
		return visibilityCondition == null ? "" + visible : visibilityCondition;
	}

	public abstract String getEquation();

	public abstract String getShapeInfo();

	/**
	 * Updates this shape based on the current state of parents of this object.
	 */
	public void update() {
	}

	/**
	 * Tasks that need to be done whenever a shape is added to simulation (might
	 * be invoked after deserializing a scene).
	 */
	public void onAddShapeToSimulation() {
		// Recomputes derived state so that a shape restored from a scene matches its parents
		// before it is used.
		update();
	}

	public abstract void render(GL2 gl);

	/** Distance threshold in zoom compensated pixels */
	public static double ACCURACY_PIXEL = 10;
	/**
	 * SNAP_DISTANCE is in world units; renderInfo also uses it as the gap between a label and its
	 * line.
	 */
	public static double SNAP_DISTANCE = 1 / 10.0;

	public boolean contains(Vector2 q) {
		// Undefined shapes never contain a point; otherwise the subclass distance must be below
		// ACCURACY (1e-6), so only points essentially on the shape count.
		if (!isDefined)
			return false;
		if (distance(q) < ACCURACY) {
			return true;
		} else
			return false;
	}

	public abstract boolean isSnapped(Vector2 p);

	/**
	 * The distance of the specified point and the closest point on this shape
	 * 
	 * @param p
	 * @return
	 */
	public abstract double distance(Vector2 p);

	@Override
	public String toString() {
		return name + " : " + getClass().getSimpleName();
	}

	protected boolean selected = false;
	public static Color selectedColor = new Color(0.2f, 0.2f, 1f, 0.9f);

	/** the shape's equations should be displayed or not. */
	protected boolean showEqn = false;
	/** the shape's name should be displayed or not */
	protected boolean showName = false;
	protected boolean isDefined = false;

	public static double ACCURACY = 0.000001;

	public String getInfo() {
		// With name "c" and both flags on, the result is "c: " followed by the equation; with only
		// showEqn it is the equation without a prefix; with neither it is empty.
		String t = showName ? name : "";
		if (showEqn)
			t += (showName ? ": " : "") + getEquation();
		return t;
	}

	protected void renderInfo(GL2 gl, Vector2 pos1, Vector2 pos2) {
		// Centred label (align 1) with no border; alignv 2 matches neither vertical branch, so the
		// text keeps the computed anchor height.
		renderInfo(gl, getInfo(), pos1, pos2, 1, 2, drawColor, null,
				RenderUtilities.normalTextRenderer.getTextRenderer());
	}

	protected static void renderInfo(GL2 gl, String info, Vector2 pos1, Vector2 pos2, int align, int alignv,
			Color color, Color border) {
		renderInfo(gl, info, pos1, pos2, align, alignv, color, border,
				RenderUtilities.normalTextRenderer.getTextRenderer());
	}

	/**
	 * Displays the info string on the geometry line formed by specified points
	 * 
	 * @param gl
	 * @param info
	 * @param pos1
	 * @param pos2
	 * @param align
	 *            the relative positioning of the label in reference to the
	 *            shape (0 and 2 shift it to either end)
	 * @param alignv
	 *            the relative vertical alignment of the text (1 centred, 0
	 *            below)
	 */

	protected static void renderInfo(GL2 gl, String info, Vector2 pos1, Vector2 pos2, int align, int alignv,
			Color color, Color border, TextRenderer tr) {
		if (info == null || info.isEmpty())
			return;
		info = SymbolUtils.decodeGreek(info);
		// v becomes the unit direction from pos1 to pos2, and len keeps the original distance.
		Vector2 v = pos1.to(pos2);
		double len = v.normalize();
		Rectangle2D bounds = tr.getBounds(info);
		// Centres the label along the line. Bounds are in pixels, so they are divided by
		// scaleFactor into world units, and the sign flips when the line points left. Example: len
		// 4, text 100 px wide and scaleFactor 50 give a width of 2. The start is then pos1 plus v
		// times 1, so the text spans 1 to 3. The cross term adds a perpendicular offset of
		// SNAP_DISTANCE.
		Vector2 p = pos1
				.sum(v.product(len / 2 - (v.x < 0 ? -1 : 1) * bounds.getWidth() / RenderUtilities.scaleFactor / 2))
				.sum(v.cross((v.x < 0 ? -1 : 1) * SNAP_DISTANCE));

		// align 0 and 2 move only x, by half the text width minus half the line length; in the
		// example above that is 1 - 2 = -1, so align 0 shifts the label left by 1 and align 2
		// shifts it right by 1.
		if (align == 0) {
			p.x += bounds.getWidth() / RenderUtilities.scaleFactor / 2 - len / 2;
		} else if (align == 2) {
			p.x -= bounds.getWidth() / RenderUtilities.scaleFactor / 2 - len / 2;
		}
		// alignv 1 centres the text vertically on the anchor; alignv 0 places it fully below, with
		// an extra gap of 4 scaled pixels.
		if (alignv == 1)
			p.y -= bounds.getHeight() / RenderUtilities.scaleFactor / 2;
		else if (alignv == 0) {
			p.y -= (bounds.getHeight() + 4 * RenderUtilities.PIXEL_SCALE_FACTOR) / RenderUtilities.scaleFactor;
		}
		double angle;
		// atan of the slope keeps the angle between -90 and 90 degrees, so text is never upside
		// down; a zero direction keeps it horizontal.
		if (v.isZero())
			angle = 0;
		else
			angle = Math.toDegrees(Math.atan(v.y / v.x));

		gl.glPushMatrix();
		gl.glTranslated(p.x, p.y, 0.0);
		gl.glRotated(angle, 0, 0, 1);
		// The border is drawn in world units before the scale below, padded by 2 scaled pixels
		// around the text bounds.
		if (border != null) {
			double borderThickness = 2 * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor;
			RenderUtilities.setColor(gl, border);
			RenderUtilities.fillRectangleFromTopLeft(gl, -borderThickness,
					bounds.getHeight() / RenderUtilities.scaleFactor,
					bounds.getWidth() / RenderUtilities.scaleFactor + 2 * borderThickness,
					bounds.getHeight() / RenderUtilities.scaleFactor + 2 * borderThickness);
		}
		// A null colour leaves whatever colour the renderer last had.
		if (color != null)
			tr.setColor(color.r, color.g, color.b, color.a);
		// After this scale one unit equals one text pixel, so draw3D at the origin uses the
		// renderer's pixel metrics.
		gl.glScaled(1.0 / RenderUtilities.scaleFactor, 1.0 / RenderUtilities.scaleFactor, 1);
		// Single-character labels are first drawn with the bold renderer in the simulation's fill
		// colour at full opacity, and the normal text is then drawn over them.
		if (info.length() < 2) {
			TextRenderer boldTR = RenderUtilities.boldTextRenderer.getTextRenderer();
			boldTR.begin3DRendering();
			Color color2 = ShapesManager.simulation.getFillColor();
			boldTR.setColor(color2.r, color2.g, color2.b, 1.0f);
			boldTR.draw3D(info, 0, 0, 0, 1);
			boldTR.end3DRendering();
		}
		tr.begin3DRendering();
		tr.draw3D(info, 0, 0, 0, 1);
		tr.end3DRendering();
		gl.glPopMatrix();
	}

	public boolean isDefined() {
		return isDefined;
	}

	/**
	 * True only when at least one parent is a FreePoint2D or PointOnCurve2D and no other kind of
	 * Point2D parent exists; non-point parents are ignored, and a null parents array gives false.
	 */
	public boolean isFreeToMove() {
		if (parents == null)
			return false;
		boolean isAtleastOneFreePoint = false;
		for (Shape2D p : parents) {
			if (p == null)
				continue;
			if (p instanceof Point2D) {
				if (p instanceof FreePoint2D || p instanceof PointOnCurve2D)
					isAtleastOneFreePoint = true;
				else
					return false;
			}
		}
		return isAtleastOneFreePoint;
	}

	public void mousePressed(Vector2 ptc) {}
	
	public void mouseReleased(Vector2 ptc) {}

	/**
	 * Drags each parent with ctrl forced off, then recomputes this shape from the parents' new
	 * positions; a shape without parents ignores the drag.
	 */
	public void mouseDragged(Vector2 dp, Vector2 ptc, boolean ctrlDown) {
		if (parents == null)
			return;
		for (Shape2D p : parents) {
			if (p != null)
				p.mouseDragged(dp, ptc, false);
		}
		update();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (obj instanceof Shape2D)
			return this.id.equals(((Shape2D) obj).id);
		else
			return false;
	}

	public String getId() {
		return id;
	}

	public void dispose() {
	}

	public void setStrokePattern(String s) {
		if (s == null)
			return;
		// The name is upper-cased to match the constants, so "dash_dot" selects DASH_DOT; a name
		// that matches no constant makes Enum.valueOf throw IllegalArgumentException.
		DrawMode dm = DrawMode.valueOf(s.toUpperCase() + "");
		if (dm != null)
			drawPattern = dm;
	}

	public String getStrokePattern() {
		// Lower-cased so that the value round-trips through setStrokePattern.
		return drawPattern.name().toLowerCase();
	}

	public String getFillStyle() {
		return (fillColor == null ? null : fillColor.toString());
	}

	public void setFillStyle(String fillStyle) {
		// If parsing yields null, the current colour is kept; setStrokeStyle follows the same
		// rule.
		Color parseCSSColor = Color.parseCSSColor(fillStyle);
		if (parseCSSColor != null)
			setFillColor(parseCSSColor);
	}

	public String getStrokeStyle() {
		return (drawColor == null ? null : drawColor.toString());
	}

	public void setStrokeStyle(String strokeStyle) {
		Color parseCSSColor = Color.parseCSSColor(strokeStyle);
		if (parseCSSColor != null)
			setDrawColor(parseCSSColor);
	}

	public boolean isShowEqn() {
		return showEqn;
	}

	public void setShowEqn(boolean showEqn) {
		this.showEqn = showEqn;
	}

	public boolean isShowName() {
		return showName;
	}

	public void setShowName(boolean showName) {
		this.showName = showName;
	}

	public boolean hasParent(Shape2D shape) {
		if (parents != null) {
			for (Shape2D sh2d : parents) {
				// Compares by reference rather than equals and looks only one level up;
				// isAncestorOf searches further.
				if (sh2d == shape)
					return true;
			}
			return false;
		} else
			return false;
	}

	/**
	 * Recurses upward from shape through its parents; a shape counts as its own ancestor, and null
	 * parent entries are skipped.
	 */
	public boolean isAncestorOf(Shape2D shape) {
		if (shape == this)
			return true;
		if (shape.parents != null) {
			for (Shape2D s : shape.parents) {
				if (s != null && isAncestorOf(s))
					return true;
			}
			return false;
		}
		return false;
	}
}
