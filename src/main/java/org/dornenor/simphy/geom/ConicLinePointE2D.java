package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * The conic of the points whose distance to the focus is e times their distance to the directrix
 * (an ellipse for e &lt; 1, a parabola for e = 1, a hyperbola for e &gt; 1). params[0] holds e as an
 * expression.
 */
public class ConicLinePointE2D extends ConicWrapper2D {

	public ConicLinePointE2D(Line2D directrix, Point2D focus, String e) {
		super(null);
		parents = new Shape2D[] { directrix, focus };
		params = new String[] { e };
		update();
	}

	@Override
	public EditInfo getEditInfo(int n) {
		if (n == 0)
			return editInfo.set("Eccentricity", params[0], null);
		return null;
	}

	@Override
	public void setEditValue(int n, Object value) {
		if (n == 0) {
			params[0] = "" + value;
			update();
		}
	}

	@Override
	public void update() {
		isDefined = false;
		if (!parents[0].isDefined() || !parents[1].isDefined())
			return;
		double e;
		try {
			e = MathUtils.evaluateExpression(params[0], null, null);
		} catch (Exception ex) {
			return;
		}
		if (!Double.isFinite(e) || e <= 0)
			return;
		double[] l = ((Line2D) parents[0]).coeff();
		Vector2 f = ((Point2D) parents[1]).pt;
		// |P - f|^2 = e^2 (a x + b y + c)^2 / (a^2 + b^2)
		double n = l[0] * l[0] + l[1] * l[1];
		double a = l[0], b = l[1], c = l[2], k = e * e / n;
		double[] coeff = new double[] { 1 - k * a * a, -2 * k * a * b, 1 - k * b * b, -2 * f.x - 2 * k * a * c,
				-2 * f.y - 2 * k * b * c, f.x * f.x + f.y * f.y - k * c * c };
		conic = Conics2D.reduceConic(coeff);
		isDefined = conic != null;
	}

	@Override
	public String getShapeInfo() {
		return "Conic with directrix " + parents[0].getName() + ", focus " + parents[1].getName()
				+ " and eccentricity " + params[0];
	}
}
