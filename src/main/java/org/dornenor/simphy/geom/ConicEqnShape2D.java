/*
 * Wraps a conic given by six coefficient expressions. Any edit re-evaluates all six and rebuilds
 * the reduced conic, and the shape stays undefined if any value fails.
 */
package org.dornenor.simphy.geom;

import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * Object representing a conic, from its 6 coefficients, in the order of the terms
 * x^2, xy, y^2, x, y and the constant term
 */

public class ConicEqnShape2D extends ConicWrapper2D {

	/**
	 * The parameter order is x^2, xy, y^2, x, y, constant.
	 */
	public ConicEqnShape2D(String x2, String xy, String y2, String x, String y, String c) {
		this(new String[] {x2 ,xy ,y2, x, y, c} );
	}

	public ConicEqnShape2D(String[] coefficients) {
		set(coefficients);
	}

	@Override
	public EditInfo getEditInfo(int n) {
		switch (n) {
			case 0 : return editInfo.set("coeff of x\u00B2", params[0], null);
			case 1 : return editInfo.set("coeff of xy", params[1], null);
			case 2 : return editInfo.set("coeff of y\u00B2", params[2], null);
			case 3 : return editInfo.set("coeff of x", params[3], null);
			case 4 : return editInfo.set("coeff of y", params[4], null);
			case 5 : return editInfo.set("constant term", params[5], null);
			default : return null;
		}
	}
	
	@Override
	public void setEditValue(int n, Object value) {
		// Only indices 0 to 5 can be edited, one for each of the six labels.
		if (n >= 0 && n < 6) {
			params[n] = "" + value;
			update();
		}
	}

	public void set(String[] coefficients) {
		// The array itself is kept, not copied, so the caller's later changes to it take effect on
		// the next update.
		params = coefficients;
		update();
	}

	@Override
	public void setParam(int paramNumber, String paramValue) {
		params[paramNumber] = paramValue;
		update();
	}


	@Override
	public void update() {
		isDefined = false;
		
		double[] coeff = new double[6];
		try {
			// params must hold at most six entries, because coeff has six slots. An expression
			// that throws, or that yields NaN or infinity, returns with the shape undefined.
			for (int i = 0; i < params.length; i++) {
				coeff[i] = MathUtils.evaluateExpression(params[i], null, null);
				if ( !Double.isFinite(coeff[i]) ) return;
			}
		} catch (Exception e) {
			return; 
		}

		conic = Conics2D.reduceConic(coeff);
		// A null reduction also leaves the shape undefined.
		isDefined = (conic != null);
	}

}
