package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import net.objecthunter.exp4j.Expression;

import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * Graph of y = f(x) for an expression in x (which may also read the global variables). The curve
 * parameter is x itself.
 */
public class FunctionExplicit2D extends Curve2D {

	protected Expression parser = null;

	public FunctionExplicit2D(String expression) {
		params = new String[] { expression };
		startParameter = Double.NEGATIVE_INFINITY;
		endParameter = Double.POSITIVE_INFINITY;
		setExpression(expression);
	}

	public String getExpression() {
		return params[0];
	}

	/** Parses the expression; the function is undefined while it does not parse. */
	public void setExpression(String expression) {
		if (expression == null || expression.isEmpty())
			expression = "0";
		params[0] = expression;
		parser = null;
		isDefined = false;
		try {
			Expression p = MathUtils.createParser(expression, true, "x");
			if (p != null && p.validate(false).isValid())
				parser = p;
		} catch (Exception e) {
			if (SimphyFrame.debugMode)
				System.out.println("parsing error in expr: " + expression + " " + e.getMessage());
		}
		isDefined = parser != null;
	}

	@Override
	public void onAddShapeToSimulation() {
		setExpression(params[0]);
	}

	@Override
	public EditInfo getEditInfo(int n) {
		if (n == 0)
			return editInfo.set("f(x)", params[0], new String[] { "x" });
		return null;
	}

	@Override
	public void setEditValue(int n, Object value) {
		if (n == 0)
			setExpression("" + value);
	}

	/** f(x) with the current global variables, NaN where it is not defined */
	public synchronized double getY(double x) {
		loadGlobals();
		return evaluate(x);
	}

	private void loadGlobals() {
		if (parser == null)
			return;
		for (String varStr : GuiManager.globalVariables.keySet())
			parser.setVariable(varStr, GuiManager.globalVariables.get(varStr));
	}

	/** f(x) with the global variables last loaded */
	private double evaluate(double x) {
		if (parser == null)
			return Double.NaN;
		try {
			parser.setVariable("x", x);
			return parser.evaluate();
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	@Override
	public double derivative(double x) {
		if (!isDefined)
			return Double.NaN;
		double h = Math.sqrt(ACCURACY) * Math.max(1, Math.abs(x));
		return (getY(x + h) - getY(x - h)) / (2 * h);
	}

	/**
	 * The x of the local maximum or minimum of f within SNAP_DISTANCE of x, found by bisection on
	 * the sign change of f'. NaN if there is none.
	 */
	public double getCriticalPoint(double x) {
		double a = x - SNAP_DISTANCE, b = x + SNAP_DISTANCE;
		double da = derivative(a), db = derivative(b);
		if (Double.isNaN(da) || Double.isNaN(db) || da * db > 0)
			return Double.NaN;
		for (int i = 0; i < 60 && b - a > ACCURACY / 10; i++) {
			double m = (a + b) / 2, dm = derivative(m);
			if (Double.isNaN(dm))
				return Double.NaN;
			if (da * dm <= 0) {
				b = m;
			} else {
				a = m;
				da = dm;
			}
		}
		return (a + b) / 2;
	}

	@Override
	public double t(Vector2 point) {
		return point == null ? Double.NaN : point.x;
	}

	@Override
	public Vector2 point(double x) {
		double y = getY(x);
		if (!isDefined || !Double.isFinite(x) || !Double.isFinite(y))
			return null;
		return new Vector2(x, y);
	}

	@Override
	public Vector2 tangent(double x) {
		double d = derivative(x);
		if (!Double.isFinite(d))
			return null;
		return new Vector2(1, d).getNormalized();
	}

	@Override
	public String getEquation() {
		return params[0];
	}

	@Override
	public String getShapeInfo() {
		return "Function " + name + "(x) = " + params[0];
	}

	@Override
	public synchronized void render(GL2 gl) {
		if (!isDefined || !visible)
			return;
		loadGlobals();
		double w = SimphyFrame.instance.glCanvas.getWidth();
		double h = SimphyFrame.instance.glCanvas.getHeight();
		Vector2 topLeft = SimphyFrame.instance.screenToWorld(new Vector2());
		Vector2 bottomRight = SimphyFrame.instance.screenToWorld(new Vector2(w, h));
		double ymin = bottomRight.y, ymax = topLeft.y, range = ymax - ymin;
		// one sample every two pixels
		int n = Math.max(2, (int) (w / 2));
		double dx = (bottomRight.x - topLeft.x) / n;
		if (drawColor != null)
			RenderUtilities.setColor(gl, drawColor);
		boolean open = false;
		Vector2 labelStart = null, labelEnd = null;
		double lastY = Double.NaN;
		for (int i = 0; i <= n; i++) {
			double x = topLeft.x + i * dx;
			double y = evaluate(x);
			// a gap (undefined value or a jump across the whole view) ends the strip
			boolean gap = !Double.isFinite(y) || (open && Math.abs(y - lastY) > range);
			if (gap && open) {
				gl.glEnd();
				open = false;
			}
			if (Double.isFinite(y)) {
				if (!open) {
					gl.glBegin(GL2.GL_LINE_STRIP);
					open = true;
				}
				gl.glVertex2d(x, y);
				if (y > ymin && y < ymax) {
					if (labelStart == null)
						labelStart = new Vector2(x, y);
					else if (labelEnd == null)
						labelEnd = new Vector2(x, y);
				}
			}
			lastY = y;
		}
		if (open)
			gl.glEnd();
		if ((showEqn || showName) && labelStart != null && labelEnd != null)
			renderInfo(gl, labelStart, labelEnd);
	}

	@Override
	public boolean isSnapped(Vector2 p) {
		return distance(p) < SNAP_DISTANCE;
	}

	/** Nearest distance to the graph, searched over x within the vertical distance of p. */
	@Override
	public double distance(Vector2 p) {
		if (!isDefined || p == null)
			return Double.MAX_VALUE;
		double dv = Math.abs(p.y - getY(p.x));
		if (Double.isNaN(dv))
			return Double.MAX_VALUE;
		double r = Math.min(dv, 1), best = dv;
		int n = 40;
		Vector2 prev = point(p.x - r);
		for (int i = 1; i <= n; i++) {
			Vector2 next = point(p.x - r + 2 * r * i / n);
			if (prev != null && next != null)
				best = Math.min(best, p.distance(Segment.getPointOnSegmentClosestToPoint(p, prev, next)));
			prev = next;
		}
		return best;
	}
}
