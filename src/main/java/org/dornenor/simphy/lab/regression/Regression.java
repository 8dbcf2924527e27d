package org.dornenor.simphy.lab.regression;

/**
 * A curve fitted to (x, y) data: subclasses fit in their constructor, then give the fitted
 * equation as text and predict y for any x.
 */
public abstract class Regression {

	protected double[] x;
	protected double[] y;

	public Regression(double[] x, double[] y) {
		this.x = x;
		this.y = y;
	}

	public abstract String getEquation();

	public abstract double predict(double x);

	/**
	 * Points of the fitted curve at the given x values: {x, y(x)}.
	 */
	public double[][] getEndpoints(double[] x) {
		double[] fit = new double[x.length];
		for (int i = 0; i < x.length; i++) fit[i] = predict(x[i]);
		return new double[][] {x.clone(), fit};
	}

}
