package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

/**
 * The local maximum or minimum of an explicit function nearest to x = params[0]. It follows the
 * extremum as the function changes, and is undefined when there is none close by.
 */
public class CriticalPointFunction2D extends Point2D {

	double x;

	public CriticalPointFunction2D(FunctionExplicit2D f, double x) {
		parents = new Shape2D[] { f };
		params = new String[] { x + "" };
		this.x = x;
		showName = true;
		update();
	}

	public CriticalPointFunction2D(FunctionExplicit2D f, String x) {
		this(f, Double.parseDouble(x));
	}

	@Override
	public void update() {
		isDefined = false;
		if (!parents[0].isDefined())
			return;
		FunctionExplicit2D f = (FunctionExplicit2D) parents[0];
		double xc = f.getCriticalPoint(x);
		if (Double.isNaN(xc))
			return;
		double y = f.getY(xc);
		if (!Double.isFinite(y))
			return;
		x = xc;
		params[0] = x + "";
		pt = new Vector2(x, y);
		isDefined = true;
	}

	@Override
	public void mouseDragged(Vector2 dp, Vector2 ptc, boolean ctrlDown) {
		// fixed by the function
	}

	@Override
	public boolean isFreeToMove() {
		return false;
	}

	@Override
	public String getShapeInfo() {
		return "Critical point of " + parents[0].getName();
	}
}
