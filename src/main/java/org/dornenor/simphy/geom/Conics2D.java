package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

/**
 * Static helpers for conics given by their coefficients {A, B, C, D, E, F} of
 * Ax^2 + Bxy + Cy^2 + Dx + Ey + F = 0 (the order of {@link Conic2D#conicCoefficients()}).
 */
public class Conics2D {

	/** relative tolerance below which a normalised coefficient counts as zero */
	static final double EPS = 1e-9;

	/**
	 * @return the coefficients of the conic through the five points, or null when the points do
	 *         not fix a single conic (e.g. four of them collinear).
	 */
	public static double[] findConic(Vector2[] p) {
		if (p == null || p.length < 5)
			return null;
		double[][] rows = new double[5][];
		for (int i = 0; i < 5; i++) {
			double x = p[i].x, y = p[i].y;
			rows[i] = new double[] { x * x, x * y, y * y, x, y, 1 };
		}
		// The null vector of the 5x6 system is given by its signed 5x5 minors.
		double[] coeff = new double[6];
		double max = 0;
		for (int j = 0; j < 6; j++) {
			double[][] m = new double[5][5];
			for (int i = 0; i < 5; i++)
				for (int k = 0, c = 0; k < 6; k++)
					if (k != j)
						m[i][c++] = rows[i][k];
			coeff[j] = ((j % 2 == 0) ? 1 : -1) * determinant(m);
			max = Math.max(max, Math.abs(coeff[j]));
		}
		if (max == 0 || !Double.isFinite(max))
			return null;
		for (int j = 0; j < 6; j++)
			coeff[j] /= max;
		// all quadratic terms vanish: the points lie on a line
		if (Math.abs(coeff[0]) < EPS && Math.abs(coeff[1]) < EPS && Math.abs(coeff[2]) < EPS)
			return null;
		return coeff;
	}

	/** Determinant by Gaussian elimination with partial pivoting; the array is overwritten. */
	static double determinant(double[][] m) {
		int n = m.length;
		double det = 1;
		for (int col = 0; col < n; col++) {
			int piv = col;
			for (int r = col + 1; r < n; r++)
				if (Math.abs(m[r][col]) > Math.abs(m[piv][col]))
					piv = r;
			if (m[piv][col] == 0)
				return 0;
			if (piv != col) {
				double[] t = m[piv];
				m[piv] = m[col];
				m[col] = t;
				det = -det;
			}
			det *= m[col][col];
			for (int r = col + 1; r < n; r++) {
				double f = m[r][col] / m[col][col];
				for (int k = col; k < n; k++)
					m[r][k] -= f * m[col][k];
			}
		}
		return det;
	}

	/** symmetric 3x3 matrix of the conic */
	static double[][] toMatrix(double[] c) {
		return new double[][] { { c[0], c[1] / 2, c[3] / 2 }, { c[1] / 2, c[2], c[4] / 2 },
				{ c[3] / 2, c[4] / 2, c[5] } };
	}

	static double[] fromMatrix(double[][] m) {
		return new double[] { m[0][0], m[0][1] + m[1][0], m[1][1], m[0][2] + m[2][0], m[1][2] + m[2][1], m[2][2] };
	}

	static double[][] multiply(double[][] a, double[][] b) {
		double[][] r = new double[3][3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				for (int k = 0; k < 3; k++)
					r[i][j] += a[i][k] * b[k][j];
		return r;
	}

	/**
	 * Expresses the conic in the frame of the transform: the result holds for a point p exactly
	 * when the given coefficients hold for t(p).
	 */
	public static double[] transform(double[] coeff, Transform2D t) {
		double[][] tm = { { t.m11, t.m12, t.m13 }, { t.m21, t.m22, t.m23 }, { 0, 0, 1 } };
		double[][] tt = { { t.m11, t.m21, 0 }, { t.m12, t.m22, 0 }, { t.m13, t.m23, 1 } };
		return fromMatrix(multiply(tt, multiply(toMatrix(coeff), tm)));
	}

	/**
	 * The conic through the points of conic2 where the tangent to conic2 also touches conic1:
	 * its intersections with conic2 are the contact points of the common tangents on conic2.
	 */
	public static Conic2D getDualConic(Conic2D conic1, Conic2D conic2) {
		double[][] m1 = toMatrix(conic1.conicCoefficients());
		double[][] m2 = toMatrix(conic2.conicCoefficients());
		// The polar of p on conic2 is the line m2.p; it touches conic1 when l.adj(m1).l = 0.
		double[][] adj = new double[3][3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) {
				int i1 = (i + 1) % 3, i2 = (i + 2) % 3, j1 = (j + 1) % 3, j2 = (j + 2) % 3;
				adj[j][i] = m1[i1][j1] * m1[i2][j2] - m1[i1][j2] * m1[i2][j1];
			}
		return reduceConic(fromMatrix(multiply(m2, multiply(adj, m2))));
	}

	/**
	 * Builds the conic shape (circle, ellipse, hyperbola, parabola or pair of lines) the
	 * coefficients describe; null for an empty, single-point or single-line set.
	 */
	public static Conic2D reduceConic(double[] coeff) {
		if (coeff == null || coeff.length < 6)
			return null;
		double max = Math.max(Math.abs(coeff[0]), Math.max(Math.abs(coeff[1]), Math.abs(coeff[2])));
		if (max == 0 || !Double.isFinite(max))
			return null;
		double A = coeff[0] / max, B = coeff[1] / max, C = coeff[2] / max;
		double D = coeff[3] / max, E = coeff[4] / max, F = coeff[5] / max;

		// Rotating the frame by theta removes the xy term: x = c x' - s y', y = s x' + c y'.
		double theta = Math.abs(B) < EPS ? 0 : 0.5 * Math.atan2(B, A - C);
		double c = Math.cos(theta), s = Math.sin(theta);
		double a = A * c * c + B * c * s + C * s * s;
		double b = A * s * s - B * c * s + C * c * c;
		double d = D * c + E * s;
		double e = -D * s + E * c;
		if (Math.abs(a) < EPS)
			a = 0;
		if (Math.abs(b) < EPS)
			b = 0;

		if (a != 0 && b != 0) {
			double x0 = -d / (2 * a), y0 = -e / (2 * b);
			// a (x' - x0)^2 + b (y' - y0)^2 = f
			double f = d * d / (4 * a) + e * e / (4 * b) - F;
			double xc = c * x0 - s * y0, yc = s * x0 + c * y0;
			if (Math.abs(f) < EPS) {
				if (a * b > 0)
					return null; // a single point
				double k = Math.sqrt(-a / b);
				return new ConicTwoLines2D(coeff, new Line2D(xc, yc, c - s * k, s + c * k),
						new Line2D(xc, yc, c + s * k, s - c * k));
			}
			if (a * b > 0) {
				if (f / a < 0)
					return null; // no real point
				double r1 = Math.sqrt(f / a), r2 = Math.sqrt(f / b);
				if (Math.abs(r1 - r2) < EPS * Math.max(r1, r2))
					return new Circle2D(xc, yc, r1);
				return new Ellipse2D(xc, yc, r1, r2, theta);
			}
			if (f / a > 0)
				return new Hyperbola2D(xc, yc, Math.sqrt(f / a), Math.sqrt(-f / b), theta);
			return new Hyperbola2D(xc, yc, Math.sqrt(f / b), Math.sqrt(-f / a), theta + Math.PI / 2);
		}
		if (a == 0 && b == 0)
			return null; // a straight line
		if (a == 0) {
			// b (y' - y0)^2 + d x' + g = 0
			double y0 = -e / (2 * b), g = F - e * e / (4 * b);
			if (Math.abs(d) < EPS)
				return parallelLines(coeff, -g / b, y0, theta);
			double x0 = -g / d, p = -d / b;
			return parabola(x0, y0, p, theta, c, s);
		}
		// a (x' - x0)^2 + e y' + g = 0
		double x0 = -d / (2 * a), g = F - d * d / (4 * a);
		if (Math.abs(e) < EPS)
			return parallelLines(coeff, -g / a, -x0, theta + Math.PI / 2);
		double y0 = -g / e, p = -e / a;
		// the same as above with the frame turned by a quarter, where the roles of x' and y' swap
		double xv = c * x0 - s * y0, yv = s * x0 + c * y0;
		double axis = theta + (p > 0 ? Math.PI / 2 : -Math.PI / 2);
		return new Parabola2D(xv, yv, Math.abs(p) / 4, axis);
	}

	/** (y' - y0)^2 = p (x' - x0) in the frame turned by theta */
	private static Conic2D parabola(double x0, double y0, double p, double theta, double c, double s) {
		double xv = c * x0 - s * y0, yv = s * x0 + c * y0;
		return new Parabola2D(xv, yv, Math.abs(p) / 4, p > 0 ? theta : theta + Math.PI);
	}

	/** the lines v = v0 ± sqrt(sq) running along the direction angle theta, in the frame of theta */
	private static Conic2D parallelLines(double[] coeff, double sq, double v0, double theta) {
		if (sq < 0)
			return null;
		double c = Math.cos(theta), s = Math.sin(theta);
		double r = Math.sqrt(sq);
		// the frame point (0, v) lies at (-s v, c v)
		return new ConicTwoLines2D(coeff, new Line2D(-s * (v0 + r), c * (v0 + r), c, s),
				new Line2D(-s * (v0 - r), c * (v0 - r), c, s));
	}
}
