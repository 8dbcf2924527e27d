/*
 * Plots a polar curve r(t) as the user edits it. The expression is parsed once in setExpression,
 * and update re-reads the dynamic bounds for t. plotPoints samples maxPoints values of t between
 * startParameter and endParameter and stores each finite sample as a point at polar radius r and
 * angle t. Before every evaluation in plotPoints, point and tangent, the current global variables
 * are copied into the parser, so the curve follows those variables.
 */
package org.dornenor.simphy.geom;

import net.objecthunter.exp4j.Expression;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.dynamics.DynamicValue;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.utilities.MathUtils;

public class PolarCurve2D extends DynamicCurve2D {
	
	protected Expression parserX = null;
		
	protected boolean isValidExpr = true;
	
	String errorMessage = null;
	
	/**
	 * The t bounds are dynamic values, so update re-reads them on each call and the range can
	 * follow variables that change.
	 */
	private DynamicValue minTValue = new DynamicValue(1.0, -Double.MAX_VALUE, Double.MAX_VALUE);
	private DynamicValue maxTValue = new DynamicValue(1.0, -Double.MAX_VALUE, Double.MAX_VALUE);
	
	public PolarCurve2D(String expr) {
		this("200", expr, "0", "2*pi");
	}

	public PolarCurve2D(String points, String expr) {
		this(points, expr, "0", "2*pi");
	}
	
	public PolarCurve2D(String points, String expr, String minT, String maxT) {
		maxPoints = Integer.parseInt(points);
		params = new String[] { points, expr, minT, maxT };
		minTValue.set(minT);
		maxTValue.set(maxT);
		// The bounds are copied into startParameter and endParameter before setExpression runs,
		// because plotPoints checks that range.
		startParameter = (minTValue.getValue());
		endParameter = (maxTValue.getValue());
		setExpression(expr);
		update();
	}
	
	@Override
	public EditInfo getEditInfo(int n) {
		if(n == 0)
			return editInfo.set("Max Points", params[0], null);
		if(n == 1)
			return editInfo.set("r(t)", params[1], new String[] {"t"});
		if(n == 2)
			return editInfo.set("Minimum t", params[2], null);
		if(n == 3)
			return editInfo.set("Maximum t", params[3], null);
		
		return null;
	}

	@Override
	public void setEditValue(int n, Object value) {
		if(n == 0) {
			// Each edit is kept as a string in params, which getEditInfo shows back to the user.
			// Every branch except the expression one calls reset, which replots at once.
			params[0] = "" + value;
			maxPoints = Integer.parseInt(params[0]);
			reset();
		} else if(n == 1) {
			params[1] = "" + value;
			setExpression(params[1]);
		} else if(n == 2) {
			params[2] = "" + value;
			minTValue.set(params[2]);
			startParameter = minTValue.getValue();
			reset();
		} else if(n == 3) {
			params[3] = "" + value;
			maxTValue.set(params[3]);
			endParameter = maxTValue.getValue();
			reset();
		}
		
	}

	@Override
	public void onAddShapeToSimulation() {
		setExpression(params[1]);
		update();
	}
	
	@Override
	public void update() {
		// Shapes not yet registered with ShapesManager are skipped. onAddShapeToSimulation
		// reparses and updates them once they are added.
		if(!ShapesManager.containsShape(this))
			return;
		minTValue.update();
		maxTValue.update();
		startParameter = (minTValue.getValue());
		endParameter = (maxTValue.getValue());
		// An empty or reversed t range, or an invalid expression, leaves the curve undefined
		// without clearing the old points.
		if(endParameter <= startParameter || !isValidExpr) {
			isDefined = false;
			return;
		}else {
			isDefined = true;
			plotPoints();
		}
	}
	
	@Override
	public void reset() {
		super.reset();
		plotPoints();
	}
	
	public void setExpression(String expr) {
		// A null or empty expression is stored as given but marks the curve invalid, so plotPoints
		// and update do nothing with it.
		if(expr == null || expr.isEmpty()) {
			params[1] = expr;
			isValidExpr = false;
			return;
		}
		params[1] = expr;
		isDefined = false;
		isValidExpr = true;
		errorMessage = null;
		parserX = null;
		Expression p = null;
		try {
			p = MathUtils.createParser(expr, true, "t");
		} catch (Exception e) {
			errorMessage = e.getMessage();
			if(SimphyFrame.debugMode) {
				System.out.println("parsing error in expr: " + expr + " " + e.getMessage());
			}
		}
		if(p == null) {
			isValidExpr = false;
			return;
		}
		// validate(false) checks the syntax without requiring t or the global variables to have
		// values yet.
		if(p.validate(false).isValid()) {
			parserX = p;
			plotPoints();
			isDefined = isValidExpr;
		} else {
			isValidExpr = false;
			return;
		}

	}
	
	private synchronized void plotPoints() {
		if(parserX == null || !isValidExpr || startParameter >= endParameter)
			return;
		points.clear();
		for(String var : GuiManager.globalVariables.keySet()) {
			parserX.setVariable(var, GuiManager.globalVariables.get(var));
		}
		double t = startParameter;
		// dt spaces the samples so the first lands on startParameter and the last on endParameter.
		// For example, the default 200 points over 0..2*pi give dt = 2*pi/199. With maxPoints of
		// 1, dt is infinite, but only the sample at startParameter is taken.
		double dt = (endParameter - startParameter) / (maxPoints - 1);
		for(int i = 0; i < maxPoints; i++) {
			parserX.setVariable("t", t);
			double r = parserX.evaluate();
			// Non-finite radii, such as r = 1/t at t = 0, are dropped and leave gaps rather than
			// bad vertices.
			if(Double.isFinite(r)) {
				// Vector2.create takes a magnitude and a direction, so the point is (r*cos t,
				// r*sin t).
				updatePoint(Vector2.create(r, t));
			}
			t += dt;
		}
	}

	@Override
	public Vector2 point(double t) {
		if(!isDefined)
			return null;
		for(String var : GuiManager.globalVariables.keySet()) {
			parserX.setVariable(var, GuiManager.globalVariables.get(var));
		}
		parserX.setVariable("t", t);
		double r = parserX.evaluate();
		if(Double.isFinite(r)) {
			return Vector2.create(r, t);
		}
		return null;
	}

	@Override
	public double t(Vector2 pos) { 
		double p = super.t(pos);
		// The parent's result is treated as a fraction of the t range. For example, 0.5 on 0..2*pi
		// gives pi.
		return startParameter + p * (endParameter - startParameter);
	}

	private double evaluateAt(double x0) {
		parserX.setVariable("t", x0);
		return parserX.evaluate();
	}

	@Override
	public Vector2 tangent(double x0) {
		if(!isDefined || points.size < 2)
			return null;
		for(String var : GuiManager.globalVariables.keySet()) {
			parserX.setVariable(var, GuiManager.globalVariables.get(var));
		}
		double yy0 = evaluateAt(x0);
		double mid = x0;
		// Past magnitude 1 the step scales with x0, so the difference stays relative to the size
		// of the argument.
		double h = (x0 > 1 || x0 < -1) ? Math.sqrt(ACCURACY) * x0 : Math.sqrt(ACCURACY);
		double d_dtheta = 0;
		double f0 = evaluateAt(mid);
		// averaged forward and backward differences for dr/dtheta
		for(int i = 1; i <= 5; i++) {
			double dt = i * h;
			d_dtheta += (evaluateAt(mid + dt) - f0) / dt;
			d_dtheta += (f0 - evaluateAt(mid - dt)) / dt;
		}
		d_dtheta /= 10;
		// These terms give the vector (r'cos t - r sin t, r'sin t + r cos t), the derivative of (r
		// cos t, r sin t), which is then normalized.
		double dx_dtheta = d_dtheta * Math.sin(x0) + yy0 * Math.cos(x0);
		double dy_dtheta = d_dtheta * Math.cos(x0) - yy0 * Math.sin(x0);
		return TMP_VEC.set(dy_dtheta, dx_dtheta).getNormalized();
	}
	
	@Override
	public String getEquation() {
		return "r(t)=" + this.params[1] ;
	}
	
	@Override
	public String getShapeInfo() {
		return "Polar Curve (r(t)=" + this.params[1] + ")";
	}

}
