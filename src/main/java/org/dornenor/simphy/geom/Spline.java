package org.dornenor.simphy.geom;

/**
 * Natural cubic spline through the knots (xx[i], yy[i]), xx increasing. The arrays are kept, not
 * copied, so a caller may refill them and call {@link #setValues(double[], double[])} again.
 */
public class Spline {

	public double[] xx, yy;
	/** second derivatives at the knots */
	private double[] y2;

	public Spline(double[] xx, double[] yy) {
		setValues(xx, yy);
	}

	public void setValues(double[] xx, double[] yy) {
		this.xx = xx;
		this.yy = yy;
		int n = xx.length;
		y2 = new double[n];
		if (n < 3)
			return;
		// tridiagonal solve with zero curvature at both ends
		double[] u = new double[n];
		for (int i = 1; i < n - 1; i++) {
			double sig = (xx[i] - xx[i - 1]) / (xx[i + 1] - xx[i - 1]);
			double p = sig * y2[i - 1] + 2;
			y2[i] = (sig - 1) / p;
			u[i] = (yy[i + 1] - yy[i]) / (xx[i + 1] - xx[i]) - (yy[i] - yy[i - 1]) / (xx[i] - xx[i - 1]);
			u[i] = (6 * u[i] / (xx[i + 1] - xx[i - 1]) - sig * u[i - 1]) / p;
		}
		y2[n - 1] = 0;
		for (int k = n - 2; k >= 0; k--)
			y2[k] = y2[k] * y2[k + 1] + u[k];
	}

	/** index i of the interval [xx[i], xx[i+1]] holding x; the end intervals extend outward */
	private int interval(double x) {
		int lo = 0, hi = xx.length - 1;
		while (hi - lo > 1) {
			int k = (hi + lo) >> 1;
			if (xx[k] > x)
				hi = k;
			else
				lo = k;
		}
		return lo;
	}

	public double getValue(double x) {
		if (xx.length == 1)
			return yy[0];
		int i = interval(x);
		double h = xx[i + 1] - xx[i];
		if (h == 0)
			return yy[i];
		double a = (xx[i + 1] - x) / h, b = (x - xx[i]) / h;
		return a * yy[i] + b * yy[i + 1] + ((a * a * a - a) * y2[i] + (b * b * b - b) * y2[i + 1]) * h * h / 6;
	}

	/** first derivative of the spline at x */
	public double getDx(double x) {
		if (xx.length == 1)
			return 0;
		int i = interval(x);
		double h = xx[i + 1] - xx[i];
		if (h == 0)
			return 0;
		double a = (xx[i + 1] - x) / h, b = (x - xx[i]) / h;
		return (yy[i + 1] - yy[i]) / h - (3 * a * a - 1) * h * y2[i] / 6 + (3 * b * b - 1) * h * y2[i + 1] / 6;
	}
}
