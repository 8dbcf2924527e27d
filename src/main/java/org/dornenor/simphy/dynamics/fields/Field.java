package org.dornenor.simphy.dynamics.fields;

import java.awt.Color;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import org.dyn4j.collision.Bounds;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.SimphyForce;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * A 2-dimensional vector field acting on the bodies inside its bounds. The intensity is either a
 * constant vector or given by an x and a y expression in the point coordinates x, y and r (the
 * distance from the origin). Null bounds mean the field acts everywhere.
 */
public abstract class Field {

	protected String name = "";
	protected String xExpr = "0";
	protected String yExpr = "0";
	protected Bounds bounds;
	protected boolean enabled = true;
	protected Color color = new Color(0.5f, 0.5f, 1f, 0.4f);
	/** Condition re-evaluated by isEnabled; null when the enabled state is fixed. */
	protected String enableExpression = null;
	/** Constant intensity; null while the intensity comes from expressions. */
	protected Vector2 intensity = null;
	protected Expression parserX = null, parserY = null;
	protected boolean defined = true;

	public Field(Vector2 intensity, Bounds bounds) {
		this.bounds = bounds;
		setIntensity(intensity);
	}

	public Field(String xExpr, String yExpr, Bounds bounds) {
		this.bounds = bounds;
		setExpressions(xExpr, yExpr);
	}

	/** The symbol fields are grouped by: E, B, U or G. */
	public abstract String getSymbol();

	public abstract String getUnit();

	/** @return the force of this field on the body at its centre, or null when there is none */
	public abstract Vector2 calculateForce(SimphyBody body);

	/**
	 * @return the force on the body applied at its centre of mass, or null when the field is
	 *         disabled, the body is outside the bounds or no force acts
	 */
	public SimphyForce getForce(SimphyBody body, double dt) {
		if (!isEnabled() || body.isStatic()) return null;
		if (bounds != null && bounds.isOutside(body)) return null;
		Vector2 f = calculateForce(body);
		if (f == null) return null;
		return new SimphyForce(body, f, body.getWorldCenter());
	}

	/**
	 * @return a new vector holding the intensity at the point, or null when an expression cannot
	 *         be evaluated there
	 */
	public Vector2 getIntensityAtPoint(Vector2 p) {
		if (intensity != null) return intensity.copy();
		if (!defined) return null;
		try {
			double x = evaluate(parserX, p);
			double y = evaluate(parserY, p);
			if (Double.isNaN(x) || Double.isNaN(y)) return null;
			return new Vector2(x, y);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static double evaluate(Expression parser, Vector2 p) {
		if (parser == null) return 0;
		parser.setVariable("x", p.x);
		parser.setVariable("y", p.y);
		parser.setVariable("r", p.getMagnitude());
		return parser.evaluate();
	}

	private static Expression parse(String expr) {
		if (expr == null || expr.trim().isEmpty()) return null;
		return new ExpressionBuilder(expr).variables("x", "y", "r").build();
	}

	/**
	 * Sets the intensity expressions. Plain numbers give a constant intensity; an expression that
	 * does not parse leaves the field undefined (see isDefined). A null or empty text counts as 0.
	 */
	public void setExpressions(String xExpr, String yExpr) {
		this.xExpr = xExpr == null ? "" : xExpr;
		this.yExpr = yExpr == null ? "" : yExpr;
		intensity = null;
		parserX = parserY = null;
		try {
			parserX = parse(this.xExpr);
			parserY = parse(this.yExpr);
			defined = (parserX == null || parserX.validate(false).isValid())
					&& (parserY == null || parserY.validate(false).isValid());
		} catch (RuntimeException e) {
			defined = false;
		}
		// Expressions without variables are evaluated once and, when they give numbers, kept as a
		// constant intensity.
		if (defined && (parserX == null || parserX.getVariableNames().isEmpty())
				&& (parserY == null || parserY.getVariableNames().isEmpty())) {
			try {
				Vector2 v = new Vector2(parserX == null ? 0 : parserX.evaluate(), parserY == null ? 0
						: parserY.evaluate());
				if (!Double.isNaN(v.x) && !Double.isNaN(v.y)) intensity = v;
			} catch (RuntimeException e) {
			}
		}
	}

	/** Sets a constant intensity; the expressions become its components. */
	public void setIntensity(Vector2 v) {
		intensity = v == null ? new Vector2() : v.copy();
		xExpr = String.valueOf(intensity.x);
		yExpr = String.valueOf(intensity.y);
		parserX = parserY = null;
		defined = true;
	}

	/** @return false when an intensity expression does not parse */
	public boolean isDefined() {
		return defined;
	}

	public String getxExpr() {
		return xExpr;
	}

	public String getyExpr() {
		return yExpr;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public Bounds getBounds() {
		return bounds;
	}

	public void setBounds(Bounds bounds) {
		this.bounds = bounds;
	}

	/**
	 * With an enable expression set, it is evaluated on every call with the global variables and
	 * any nonzero result means enabled; when it cannot be evaluated the previous state is kept.
	 */
	public boolean isEnabled() {
		if (enableExpression != null) {
			try {
				enabled = MathUtils.evaluateExpression(enableExpression, null, null) != 0;
			} catch (RuntimeException e) {
			}
		}
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
		this.enableExpression = null;
	}

	/** @return the enable condition, or "true"/"false" when the state is fixed */
	public String getEnableExpression() {
		return enableExpression != null ? enableExpression : String.valueOf(enabled);
	}

	/**
	 * Null, empty, "true" or "false" (in any case) give a fixed state; any other text is kept as a
	 * condition.
	 */
	public void setEnableExpression(String expr) {
		if (expr == null || expr.trim().isEmpty() || expr.trim().equalsIgnoreCase("true")) {
			setEnabled(true);
		} else if (expr.trim().equalsIgnoreCase("false")) {
			setEnabled(false);
		} else {
			enableExpression = expr.trim();
		}
	}

	@Override
	public String toString() {
		return getSymbol() + " [ " + xExpr + "i + " + yExpr + "j " + getUnit() + " ]";
	}
}
