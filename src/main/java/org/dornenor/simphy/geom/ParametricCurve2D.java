/*
 * Samples a curve given by two exp4j expressions in t, x(t) and y(t), over a parameter range held
 * by two DynamicValue bounds. setExpressions parses and validates both expressions, and
 * rebuildPoints evaluates them at maxPoints evenly spaced t values, passing each finite result to
 * updatePoint. update, reset and the edit handlers all end in a rebuild, and update does work only
 * once ShapesManager holds the shape. point and tangent evaluate the same parsers directly, so
 * each evaluation path first copies GuiManager.globalVariables into them.
 */
package org.dornenor.simphy.geom;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ValidationResult;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.dynamics.DynamicValue;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.utilities.MathUtils;

public class ParametricCurve2D extends DynamicCurve2D
{
	/**
	 * The last accepted expressions, kept in step with params[1] and params[2];
	 * onAddShapeToSimulation reparses from these.
	 */
	String xExpr, yExpr;

	protected Expression parserX = null, parserY = null;
	/**
	 * Set false when either expression fails to parse or validate; update and rebuildPoints then
	 * leave the curve undefined.
	 */
	protected boolean isValidExpr = true;
	String errorMessage = null;

	/**
	 * Bounds for t, kept as DynamicValue so update can re-read them before copying them into
	 * startParameter and endParameter.
	 */
	private DynamicValue minT = new DynamicValue(1, -Double.MAX_VALUE, Double.MAX_VALUE);
	private DynamicValue maxT = new DynamicValue(1, -Double.MAX_VALUE, Double.MAX_VALUE);

	public ParametricCurve2D(String xExpression, String yExpression)
	{
		// Uses 200 points over t in [-1, 1].
		this("200", xExpression, yExpression, "-1", "1");
	}

	/**
	 * Uses the default range [-1, 1].
	 */
	public ParametricCurve2D(String maxPointsText, String xExpression, String yExpression)
	{
		this(maxPointsText, xExpression, yExpression, "-1", "1");
	}

	/**
	 * The range starts at 0 and ends at maxText.
	 */
	public ParametricCurve2D(String maxPointsText, String xExpression, String yExpression, String maxText)
	{
		this(maxPointsText, xExpression, yExpression, "0", maxText);
	}

	public ParametricCurve2D(String maxPointsText, String xExpression, String yExpression, String minText, String maxText)
	{
		maxPoints = Integer.parseInt(maxPointsText);
		// params must exist before setExpressions runs, since it writes params[1] and params[2].
		params = new String[]{"" + maxPointsText, xExpression, yExpression, minText, maxText};

		minT.set(minText);
		maxT.set(maxText);
		startParameter = minT.getValue();
		endParameter = maxT.getValue();

		setExpressions(xExpression, yExpression);
		update();
	}

	@Override
	public EditInfo getEditInfo(int n)
	{
		// Indices 0 to 4 map one to one onto params; the two expressions also pass t as their
		// variable name.
		if (n == 0) return editInfo.set("Max Points", params[0], null);
		else if (n == 1) return editInfo.set("x(t)", params[1], new String[]{"t"});
		else if (n == 2) return editInfo.set("y(t)", params[2], new String[]{"t"});
		else if (n == 3) return editInfo.set("Minimum t", params[3], null);
		else if (n == 4) return editInfo.set("Maximum t", params[4], null);
		// Any other index has no editable field.
		return null;
	}

	@Override
	public void setEditValue(int n, Object val)
	{
		if (n == 0)
		{
			params[0] = "" + val;
			maxPoints = Integer.parseInt(params[0]);
			// reset rebuilds the samples with the new count.
			reset();
		}
		else if (n == 1)
		{
			params[1] = "" + val;
			// setExpressions reparses and, if both expressions are valid, rebuilds the samples.
			setExpressions(params[1], params[2]);
		}
		else if (n == 2)
		{
			params[2] = "" + val;
			setExpressions(params[1], params[2]);
		}
		else if (n == 3)
		{
			params[3] = "" + val;
			minT.set(params[3]);
			startParameter = minT.getValue();
			reset();
		}
		else if (n == 4)
		{
			params[4] = "" + val;
			maxT.set(params[4]);
			endParameter = maxT.getValue();
			reset();
		}
	}

	@Override
	public void onAddShapeToSimulation()
	{
		// Reparses now that the shape is registered, because the y parser is created with
		// ShapesManager.containsShape(this) as an argument and update skips all work for shapes
		// not yet registered.
		setExpressions(xExpr, yExpr);
		update();
	}

	@Override
	public void update()
	{
		if (ShapesManager.containsShape(this))
		{
			minT.update();
			maxT.update();
			startParameter = minT.getValue();
			endParameter = maxT.getValue();

			// An empty or reversed range, such as minimum 2 and maximum 2, leaves the curve
			// undefined without rebuilding.
			if (endParameter <= startParameter || !isValidExpr)
			{
				isDefined = false;
			}
			else
			{
				isDefined = true;
				rebuildPoints();
			}
		}
	}

	@Override
	public void reset()
	{
		super.reset();
		rebuildPoints();
	}

	public void setExpressions(String newExprX, String newExprY)
	{
		// Missing expressions fall back to the constant 0, so x = t with a blank y gives a line
		// along the x axis.
		if (newExprX == null || newExprX.isEmpty()) newExprX = "0";
		if (newExprY == null || newExprY.isEmpty()) newExprY = "0";
		this.params[1] = newExprX;
		this.params[2] = newExprY;
		// All state is cleared first, so each early return below leaves the curve undefined and
		// isValidExpr false.
		isDefined = false;
		isValidExpr = true;
		errorMessage = null;
		parserX = null;
		parserY = null;
		xExpr = newExprX;
		yExpr = newExprY;

		Expression tempParser = null;
		try
		{
			tempParser = MathUtils.createParser(newExprX, true, "t");
		}
		catch (Exception e)
		{
			errorMessage = e.getMessage();
			if (SimphyFrame.debugMode)
			{
				System.out.println("parsing error in expr: " + newExprX + " " + e.getMessage());
			}
		}
		if (tempParser == null)
		{
			isValidExpr = false;
			return;
		}

		// validate(false) skips the check that variables have values, since t and the globals are
		// only set at evaluation time.
		ValidationResult res = tempParser.validate(false);
		if (res.isValid()) parserX = tempParser; // expression valid
		else
		{
			isValidExpr = false;
			return;
		}

		// A failed x expression returns before this point, so errorMessage then describes x only.
		tempParser = null;
		try
		{
			tempParser = MathUtils.createParser(newExprY, ShapesManager.containsShape(this), "t");
		}
		catch (Exception e)
		{
			errorMessage = e.getMessage();
			if (SimphyFrame.debugMode)
			{
				System.out.println("parsing error in expr: " + newExprY + " " + e.getMessage());
			}
		}
		if (tempParser == null)
		{
			isValidExpr = false;
			return;
		}

		res = tempParser.validate(false);
		if (res.isValid()) parserY = tempParser; // expression valid
		else
		{
			isValidExpr = false;
			return;
		}

		// Both parsers are valid here, so the samples are rebuilt and the curve marked defined.
		rebuildPoints();
		isDefined = isValidExpr;
	}

	private synchronized void rebuildPoints()
	{
		// Returns without clearing points when not ready, so the previous samples stay in place.
		if (parserX == null || parserY == null || !isValidExpr || startParameter >= endParameter) return;

		points.clear();

		// Globals are copied on every rebuild so the curve follows their current values.
		for (String varStr : GuiManager.globalVariables.keySet())
		{
			parserX.setVariable(varStr, GuiManager.globalVariables.get(varStr));
		}
		if (parserY != null) for (String varStr : GuiManager.globalVariables.keySet())
		{
			parserY.setVariable(varStr, GuiManager.globalVariables.get(varStr));
		}

		double t = startParameter;
		// Dividing by maxPoints - 1 makes the last sample land on endParameter: with 200 points
		// over [-1, 1] the step is 2/199, about 0.01005, and t runs from -1 up to 1, give or take
		// rounding.
		double tStep = (endParameter - startParameter) / (maxPoints - 1);

		for (int i = 0; i < maxPoints; i++)
		{
			parserX.setVariable("t", t);
			double x = parserX.evaluate();
			parserY.setVariable("t", t);
			double y = parserY.evaluate();
			t += tStep;
			// Samples where either coordinate is NaN or infinite are dropped, so points may hold
			// fewer than maxPoints entries.
			if (Double.isFinite(x) && Double.isFinite(y)) updatePoint(new Vector2(x, y));
		}
	}

	/**
	 * Callers load the globals into the parser first; this only sets t.
	 */
	private double evaluateX(double t)
	{
		parserX.setVariable("t", t);
		return parserX.evaluate();
	}

	private double evaluateY(double t)
	{
		parserY.setVariable("t", t);
		return parserY.evaluate();
	}


	@Override
	public Vector2 point(double t)
	{
		// A defined curve has both parsers set, since setExpressions reaches its end only after
		// creating both.
		if (!isDefined) return null;
		for (String varStr : GuiManager.globalVariables.keySet())
		{
			parserX.setVariable(varStr, GuiManager.globalVariables.get(varStr));
		}
		for (String varStr : GuiManager.globalVariables.keySet())
		{
			parserY.setVariable(varStr, GuiManager.globalVariables.get(varStr));
		}

		double x = evaluateX(t);
		double y = evaluateY(t);
		// Returns null rather than a point with NaN or infinite coordinates.
		if (Double.isFinite(x) && Double.isFinite(y)) return new Vector2(x, y);
		return null;
	}

	@Override
	public double t(Vector2 pt)
	{
		double d = super.t(pt); // map the fraction to the parameter range
		// With range [-1, 1], a fraction of 0.25 maps to -1 + 0.25 · 2 = -0.5.
		return startParameter + d * (endParameter - startParameter);
	}

	@Override
	public Vector2 tangent(double t)
	{
		// Needs at least two sampled points. Both parsers receive the globals here.
		if (!isDefined || points.size < 2) return null;
		for (String varStr : GuiManager.globalVariables.keySet())
		{
			parserX.setVariable(varStr, GuiManager.globalVariables.get(varStr));
			parserY.setVariable(varStr, GuiManager.globalVariables.get(varStr));
		}
		Vector2 tmpVec;
		double fx = 0, fy = 0;
		double dt;

		// For t = 4 the step is 4·sqrt(ACCURACY); for t below -1 it is negative, which only swaps
		// the forward and backward roles.
		if (t > 1 || t < -1) dt = Math.sqrt(ACCURACY) * t; // step scales with t for large parameters
		else dt = Math.sqrt(ACCURACY);

		double xAtT, yAtT;
		xAtT = evaluateX(t);
		yAtT = evaluateY(t);

		// sum of forward and backward difference quotients for five step sizes
		for (int n = 1; n <= 5; n++)
		{
			fx += (evaluateX(t + (n * dt)) - xAtT) / (n * dt);
			fy += (evaluateY(t + (n * dt)) - yAtT) / (n * dt);
			fx += (xAtT - evaluateX(t - (n * dt))) / (n * dt);
			fy += (yAtT - evaluateY(t - (n * dt))) / (n * dt);
		}

		// Only the direction is returned; the magnitude of the averaged derivative is dropped.
		tmpVec = TMP_VEC.set(fx / 10, fy / 10); // average of the 10 quotients
		return tmpVec.getNormalized();
	}

	@Override
	public String getEquation()
	{
		return "(" + xExpr + " , " + yExpr + ")";
	}

	@Override
	public String getShapeInfo()
	{
		return "Parametric Curve (" + xExpr + " , " + yExpr + ")" + "Defined=" + isDefined;
	}
}
