package org.dornenor.simphy.lab.regression;

import ij.measure.CurveFitter;

/**
 * Fits one of ImageJ's CurveFitter models to table data; the model ids are CurveFitter's fit
 * types (STRAIGHT_LINE, POLY2, EXPONENTIAL, POWER, LOG, ...). Points whose x or y is not finite
 * (empty or undefined cells) are left out of the fit.
 */
public class RegressionTypes extends Regression {

	private CurveFitter fitter;
	private int model = -1;
	private double[] coefficients;

	public RegressionTypes(double[] x, double[] y) {
		super(x, y);
		int n = Math.min(x.length, y.length), count = 0;
		double[] xs = new double[n], ys = new double[n];
		for (int i = 0; i < n; i++) {
			if (Double.isFinite(x[i]) && Double.isFinite(y[i])) {
				xs[count] = x[i];
				ys[count++] = y[i];
			}
		}
		fitter = new CurveFitter(java.util.Arrays.copyOf(xs, count), java.util.Arrays.copyOf(ys, count));
		fitter.setStatusAndEsc(null, false);
	}

	/**
	 * Fits the model with the given CurveFitter type id.
	 */
	public void fit(int type) {
		if (type < 0 || type >= CurveFitter.fitList.length)
			throw new IllegalArgumentException("Unknown regression type " + type);
		fitter.doFit(type);
		model = type;
		coefficients = java.util.Arrays.copyOf(fitter.getParams(), fitter.getNumParams());
	}

	public double[] getCoefficients() {
		return coefficients;
	}

	public int getModel() {
		return model;
	}

	/**
	 * The fitted equation, used as the name of the fit curve.
	 */
	public String getLabel() {
		return getEquation();
	}

	/**
	 * The model formula with the fitted coefficients put in for a, b, c, d: a straight line
	 * through (0, 1) and (1, 3) gives "y = 1+2x".
	 */
	@Override
	public String getEquation() {
		if (coefficients == null) return null;
		String formula = CurveFitter.fList[model];
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < formula.length(); i++) {
			char c = formula.charAt(i);
			int index = c - 'a';
			boolean letterBefore = i > 0 && Character.isLetter(formula.charAt(i - 1));
			boolean letterAfter = i + 1 < formula.length() && Character.isLetter(formula.charAt(i + 1))
					&& formula.charAt(i + 1) != 'x';
			if (index >= 0 && index < coefficients.length && !letterBefore && !letterAfter)
				sb.append(String.format(java.util.Locale.ROOT, "%.4g", coefficients[index]));
			else
				sb.append(c);
		}
		return sb.toString().replace("+-", "-").replace("+ -", "- ").replace("--", "+");
	}

	@Override
	public double predict(double x) {
		return CurveFitter.f(model, coefficients, x);
	}

	public static double[] evaluate(int model, double[] coeffs, double[] xs) {
		double[] ys = new double[xs.length];
		for (int i = 0; i < xs.length; i++) ys[i] = CurveFitter.f(model, coeffs, xs[i]);
		return ys;
	}

	public static String getName(int type) {
		return CurveFitter.fitList[type];
	}

	public static String getDescription(int type) {
		return CurveFitter.fList[type];
	}

}
