/*
 * Finds real roots of polynomials up to degree four and solves square linear systems. The
 * int-returning solvers read coefficients lowest degree first from an array, write roots into a
 * caller-supplied array and return how many they wrote. Their overloads that take separate
 * arguments, highest degree first, pack them into such an array and return the roots sorted
 * ascending. When a leading coefficient is within EQN_EPS of zero, the cubic and quartic solvers
 * drop to the next lower degree, and the shared flag allowInfinityAsRoot then adds positive
 * infinity as a root. Linear systems go through the nested Matrix class, which uses Gauss-Jordan
 * elimination.
 */
package org.dornenor.simphy.utilities;

import java.util.Arrays;

public class EquationUtils 
{
	private EquationUtils() 
	{
	}
	/**
	 * Shared mutable setting read on every solver call; when true, a vanished leading coefficient
	 * is reported as an extra root of positive infinity, so the output array needs a slot for it.
	 */
	public static boolean allowInfinityAsRoot = true;
	/**
	 * Tolerance for zero tests on coefficients and discriminants; for example 5e-7 counts as zero.
	 */
	public static final double EQN_EPS = 1e-6; 
	/**
	 * The interval is open, so exactly plus or minus 1e-6 is not treated as zero.
	 */
	public static boolean IsZero(double x) 
	{
		return ((x > -EQN_EPS) && (x < EQN_EPS));
	}

	/**
	 * Real cube root that keeps the sign; Math.pow with a negative base and a fractional exponent
	 * gives NaN, so negative input is mirrored: cbrt(-8) is -pow(8, 1/3), about -2.
	 */
	public static double cbrt(double x) 
	{
		if (x > 0.0) 
		{
			return Math.pow(x, 0.3333333333333333);
		} 
		else if (x < 0.0) 
		{
			return -Math.pow(-x, 0.3333333333333333);
		} 
		else 
		{
			return 0.0;
		}
	}

	// coeff[0] + coeff[1] * x + coeff[2] * x^2
	public static int SolveQuadric(double c[], double s[]) 
	{
		// Roots are written from index 0, and then the first root entries are sorted ascending,
		// which puts any infinity last.
		int root = SolveQuadric(c, s, 0);
		sortRoots(s, root);
		return root;
	}

	/**
	 * offset lets a caller append roots after ones already in s; the quartic solver uses it for
	 * its second quadratic factor.
	 */
	private static int SolveQuadric(double c[], double s[], int offset) 
	{

		if (Math.abs(c[2]) < EQN_EPS) 
		{

			if (Math.abs(c[1]) < EQN_EPS) 
			{

				// A nonzero constant has no finite solution; a zero constant means every x solves
				// it, and that case returns 0 roots.
				if (Math.abs(c[0]) > EQN_EPS) 
				{
					if (allowInfinityAsRoot) 
					{
						s[0] = Double.POSITIVE_INFINITY;
						return 1;
					} 
					else 
					{
						return 0;
					}
				} 
				else 
				{
					return 0;
				}
			} 
			else 
			{
				// Linear
				if (allowInfinityAsRoot) 
				{
					// Linear case, for example 2 + 4x: s becomes {infinity, -0.5} with a count of
					// 2, and the public overload's sort reorders it.
					s[0] = Double.POSITIVE_INFINITY;
					s[1] = -c[0] / c[1];
					return 2;
				} 
				else 
				{
					s[0] = -c[0] / c[1];
					return 1;
				}
			}
		}

		double p, q, D;

		/* normal form: x^2 + px + q = 0 */

		p = c[1] / (2 * c[2]);
		// Dividing by c[2] gives x^2 + 2px + q, whose roots are -p plus or minus sqrt(p^2 - q);
		// for 1x^2 - x - 2, p = -0.5, q = -2, D = 2.25, and the roots are 2 and -1.
		q = c[0] / c[2];

		D = p * p - q;

		// A discriminant below 1e-5 in size is snapped to zero, so a near-double root is reported
		// once instead of as two close roots.
		if (Math.abs(D) < EQN_EPS * 10) D = 0;

		if (IsZero(D)) 
		{
			s[0 + offset] = -p;
			return 1;
		} 
		else if (D < 0.0) 
		{
			return 0;
		} 
		else if (D > 0.0) 
		{
			double sqrt_D = Math.sqrt(D);

			s[0 + offset] = sqrt_D - p;
			s[1 + offset] = -sqrt_D - p;
			return 2;
		} else {
			// Reached only when D is NaN, because every comparison above is then false.
			return -1;
		}
	}

	public static int SolveQuadratic(double c2, double c1, double c0, double s[]) 
	{
		double[] c = {c0,c1,c2};
		return SolveQuadric(c, s);
	}

	// solve cubic equation x^3 + a*x^2 + b*x + c
	public static int SolveCubic(double c[], double s[]) 
	{
		int i, num;

		/* normal form: x^3 + Ax^2 + Bx + C = 0 */

		if (Math.abs(c[3]) < EQN_EPS) 
		{
			// Cubic term negligible: the public quadratic solver fills a scratch array in sorted
			// order, and those roots are copied before infinity is appended at index si.
			double[] e = new double[2];
			int si = SolveQuadric(c, e);
			for(int k = 0; k < si; k++) s[k] = e[k];
			if (allowInfinityAsRoot)
			{
				s[si] = Double.POSITIVE_INFINITY;
				si = si + 1;
			}
			return si;
		}

		double sub;
		double A, B, C;
		double sq_A, p, q;
		double cb_p, D;

		// Dividing by c[3] makes the cubic monic.
		A = c[2] / c[3];
		B = c[1] / c[3];
		C = c[0] / c[3];

		/* substitute x = y - A/3 to eliminate quadric term:  x^3 +px + q = 0 */

		sq_A = A * A;
		// With x = y - A/3 the cubic becomes y^3 + 3p y + 2q = 0; p and q are scaled by 1/3 and
		// 1/2 so that the sign of D = q^2 + p^3 classifies the roots.
		p = 1.0 / 3.0 * (-(1.0 / 3.0) * sq_A + B);
		q = 0.5 * (2.0 / 27.0 * A * sq_A - 1.0 / 3.0 * A * B + C);

		/* use Cardano's formula */

		cb_p = p * p * p;
		// A positive D gives one real root, a zero D gives repeated roots, and a negative D gives
		// three distinct real roots.
		D = q * q + cb_p;

		if (IsZero(D)) 
		{
			if (IsZero(q)) 
			{ /* one triple solution */
				s[0] = 0.0;
				num = 1;
			} 
			else 
			{ /* one single and one double solution */
				// A double root: y = 2u once and y = -u twice, with u = cbrt(-q).
				double u = cbrt(-q);
				s[0] = 2.0 * u;
				s[1] = -u;
				num = 2;
			}
		} 
		else if (D < 0.0) 
		{
			// Trigonometric form for three real roots; D < 0 forces p < 0, so both square roots
			// are real. For x^3 - 3x^2 + 2x, p = -1/3, q = 0, phi = pi/6, and y is 1, 0 and -1.
			double phi = 1.0 / 3.0 * Math.acos(-q / Math.sqrt(-cb_p));
			double t = 2.0 * Math.sqrt(-p);

			s[0] = t * Math.cos(phi);
			s[1] = -t * Math.cos(phi + Math.PI / 3.0);
			s[2] = -t * Math.cos(phi - Math.PI / 3.0);
			num = 3;
		} 
		else 
		{
			// Cardano's formula for the single real root.
			double sqrt_D = Math.sqrt(D);
			double u = cbrt(sqrt_D - q);
			double v = -cbrt(sqrt_D + q);

			s[0] = u + v;
			num = 1;
		}

		/* resubstitute */

		sub = 1.0 / 3.0 * A;

		// Shift back by A/3; in the example above sub = -1, giving the roots 2, 1 and 0.
		for (i = 0; i < num; ++i)
			s[i] -= sub;

		return num;
	}

	public static int SolveCubic(double c3, double c2, double c1, double c0, double s[]) 
	{
		double[] c = {c0,c1,c2,c3};
		int root = SolveCubic(c, s);
		sortRoots(s, root);
		return root;
	}
	/**
	 * Roots of a x^2 + b x + c: r1 adds numbers of the same sign to avoid cancellation, r2 follows
	 * from Vieta as c / r1, and the pair comes back ascending.
	 */
	public static final double solveQuadric(double a, double b, double c)[] 
	{
		// Returns null if discriminant<0

		double disc, root, r1, r2;

		disc = b * b - 4 * a * c;
		if (disc < 0) return null;

		root = Math.sqrt(disc);

		r1 = (b < 0) ? -0.5 * (b - root) : -0.5 * (b + root);
		r2 = c / r1;
		r1 /= a;

		return (r1 > r2) ? new double[] { r2, r1 } : new double[] { r1, r2 };
	}
	/**
	 * Divides by A4, depresses with x = y - A3/4 to y^4 + p y^2 + q y + r, takes one root z of the
	 * resolvent cubic, and factors the result into y^2 + u y + (z - v) and y^2 - u y + (z + v).
	 * Returns four or two ascending roots, or null.
	 */
	public static double[] solveQuartic(double A4, double A3, double A2, double A1, double A0) 
	{
		double inv_A4 = 1.0 / A4;
		A3 *= inv_A4;
		A2 *= inv_A4;
		A1 *= inv_A4;
		A0 *= inv_A4;

		double A3_sq = A3 * A3;
		double p = -3. / 8 * A3_sq + A2;
		double q = 1. / 8 * A3_sq * A3 - 1. / 2 * A3 * A2 + A1;
		double r = -3. / 256 * A3_sq * A3_sq + 1. / 16 * A3_sq * A2 - 1. / 4 * A3 * A1 + A0;

		// Resolvent cubic z^3 - (p/2) z^2 - r z + (r p / 2 - q^2 / 8) = 0.
		double z = solveCubicForQuartic(-p / 2.0, -r, 1. / 2 * r * p - 1. / 8 * q * q);
		double u2 = 2 * z - p;

		// A slightly negative u2 caused by rounding is snapped to zero; a clearly negative one
		// means no real factorisation, so the result is null.
		if (u2 < 0) 
		{
			if (u2 > -1e-10) 
				u2 = 0; 
			else 
				return null;
		}
		double u, v;

		// With u near zero, v cannot come from q / (2u), so it is taken from z^2 - r instead.
		if (u2 < 1e-10) 
		{
			double vvx = z * z - r;
			if (vvx < 0) return null;

			u = u2;
			v = Math.sqrt(vvx);
		} 
		else 
		{
			u = Math.sqrt(u2);
			v = 0.5 * q / u;
		}

		double u_sq = u * u;
		double A3_over_4 = -A3 / 4.0;
		double u2_minus_4z = u_sq - 4.0 * (z - v);
		double u2_plus_4z = u_sq - 4.0 * (z + v);

		// Each factor contributes two real roots only when its own discriminant is non-negative.
		if (u2_minus_4z >= 0 && u2_plus_4z >= 0) 
		{
			double zv = Math.sqrt(u2_minus_4z);
			double vv = Math.sqrt(u2_plus_4z);

			double arr[] = new double[4];
			arr[0] = -1. / 2.0 * (u + zv) + A3_over_4;
			arr[1] = -1. / 2.0 * (u - zv) + A3_over_4;
			arr[2] = +1. / 2.0 * (u + vv) + A3_over_4;
			arr[3] = +1. / 2.0 * (u - vv) + A3_over_4;

			//Simple sort
			for(int i =1;i < arr.length ;i++)
			{
				// Insertion sort into ascending order; each two-root branch below is already
				// ascending because its square root is non-negative.
				for(int j=i ; j > 0 && arr[j-1] > arr[j];j--)
				{
					double sw = arr[j];
					arr[j] = arr[j-1];
					arr[j-1] = sw;
				}
 			}
			return arr;
		}
		else if(u2_minus_4z >= 0)
		{
			double zv = Math.sqrt(u2_minus_4z);

			double[] arr = new double[2];
			arr[0] = -1. / 2.0 * (u + zv) + A3_over_4;
			arr[1] = -1. / 2.0 * (u - zv) + A3_over_4;
			return arr;
		} 
		else if (u2_plus_4z >= 0) 
		{
			double vv = Math.sqrt(u2_plus_4z);

			double[] arr = new double[2];
			arr[0] = +1. / 2.0 * (u - vv) + A3_over_4;
			arr[1] = +1. / 2.0 * (u + vv) + A3_over_4;
			return arr;
		}
		return null;
	}

	/**
	 * With D >= 0 all three roots are real, and the trigonometric branch returns the one with the
	 * smallest value. Otherwise Cardano's form is used, with the cube root taken of a non-negative
	 * sum and the sign set opposite to q2.
	 */
	private static final double solveCubicForQuartic(double A, double B, double C)
	{
	// Returns one real root of z^3 + A*z^2 + B*z + C = 0

	double A_sq = A*A;
	double p2 = (A_sq - 3.0*B)/9.0 ;
	double q2 = (A*(A_sq - 4.5*B) + 13.5*C)/27.0 ;
	double p2_cube = p2*p2*p2 ;
	double q2_sq = q2*q2 ;
	double D = p2_cube - q2_sq;
	double A_over_3 = A/3.0;

	if ( D >= 0 )
	{
	  double phi3 = Math.acos(q2/Math.sqrt(p2_cube))/3.0 ;
	  return -2*Math.sqrt(p2)*Math.cos(phi3) - A_over_3;
	}
	else
	{
	  double temp;
	  temp = Math.pow( Math.sqrt(q2_sq-p2_cube) + Math.abs(q2), 1./3);
	  if ( q2 < 0)
	return  temp + (p2)/temp  - A_over_3 ;
	  else
	return  -(temp + (p2)/temp) - A_over_3 ;

	}

}

	/**
	 * Coefficients are lowest degree first in c[0..4]. The polynomial is depressed as in
	 * solveQuartic, solved through a resolvent cubic and two quadratics, and shifted back by p/4.
	 * Up to four roots are written into s.
	 */
	public static int SolveBiQuartic(double  c[], double s[]) 
	{
		double p,q,r;
		int si = 0;
		
		if (Math.abs(c[4]) < EQN_EPS) 
		{
			// The array form of SolveCubic reads only c[0..3] and leaves its roots unsorted.
			double[] e = new double[3];
			si = SolveCubic(c, e);
			for(int k = 0; k < si; k++) s[k] = e[k];
			if (allowInfinityAsRoot)
			{
				s[si] = Double.POSITIVE_INFINITY;
				si = si + 1;
			}
			return si;
		}
		
		double [] coeffs = new double[4];
			
		p = c[3]/c[4];
		q = c[2]/c[4];
		r = c[1]/c[4];
		double s_1 = c[0]/c[4];
		
		double p_sq = p*p;
		double p_new = -3./8. *p_sq + q ;
		double q_new = 1./8. *p_sq*p - 1./2. *p*q + r ;
		double r_new = -3./256.*p_sq*p_sq + 1./16 *p_sq*q - 1./4. *p*r + s_1;

		// With no absolute term, y = 0 is a root and the rest satisfy the depressed cubic.
		if (IsZero(r_new)) 
		{
//		     no absolute term: y(y^3 + py + q) = 0 ;
			coeffs[0] = q_new;
			coeffs[1] = p_new;
			coeffs[2] = 0 ;
			coeffs[3] = 1 ;
			si = SolveCubic(coeffs,s);
			// Appends the zero root after the cubic's roots.
			s[si++] = 0 ;
		} 
		else 
		{
//			solve the resolvent cubic
			coeffs[0] = 1./2. * r_new * p_new - 1./8.*q_new*q_new;
			coeffs[1]= -r_new;
			coeffs[2] = -1./2. *p_new;
			coeffs[3] = 1; 
			// s serves as scratch space; only s[0], the first real root, is read, and the returned
			// count is ignored.
			SolveCubic(coeffs,s);
//			Take the first real root
			double z = s[0];
			// The factors are y^2 plus or minus sqrt(v) y + z minus or plus sqrt(u); a value below
			// -EQN_EPS makes them non-real, and 0 roots are returned.
			double u = z*z - r_new;
			double v = 2.*z - p_new;

			double u_new,v_new;
			if (IsZero(u))
				u_new=0;
			else if( u > 0 ) 
				u_new=Math.sqrt(u);
			else 
				return 0;
			if (IsZero(v))
				v_new=0;
			else if( v > 0 ) 
				v_new=Math.sqrt(v);
			else 
				return 0;

			coeffs[2] = 1. ;
			// The sign of the linear term follows q_new, so that multiplying the two factors
			// reproduces the q y term.
			coeffs[1] = (q_new<0 ? -v_new : v_new);
			coeffs[0] = z - u_new ;

			// The public overload writes from index 0 and sorts; the second call appends at index
			// si without sorting.
			si = SolveQuadric(coeffs, s);
			
			coeffs[2] = 1. ;
			coeffs[1] = (q_new<0 ? v_new : -v_new);
			coeffs[0] = z + u_new ;

			si += SolveQuadric(coeffs, s,si);
		}

//		resubstitute
		double subs = 1./4. * p;
		
		// Shift back by x = y - p/4.
		for (int i = 0; i < si; ++i)
			s[i] -= subs;
	 
	  return si;
	}
	public static int SolveBiQuartic(double c4, double c3, double c2, double c1, double c0, double s[]) 
	{
		double[] c = {c0,c1,c2,c3,c4};
		int root = SolveBiQuartic(c, s);
		sortRoots(s, root);
		return root;
	}

	/**
	 * Any exception from solve, such as one for a singular, non-square or mismatched system,
	 * becomes a null result.
	 */
	public static double[] solveLinear(double[][] A,double[] b)
	{
		double[] X = null;
		Matrix m = new Matrix(A);
		try
		{
			X = m.solve(b);
		}
		catch(Exception e)
		{
			X = null;
		}
		return X;
	}
	
	/**
	 * Sorts only the first num entries in place and leaves later entries untouched.
	 */
	private static void sortRoots(double s[], int num)
	{
		double arr[] = new double[num];

		for (int k = 0; k < num; k++)
		{
			arr[k] = s[k];
		}

		Arrays.sort(arr);

		for(int k = 0; k < num; k++)
		{
			s[k] = arr[k];
		}
	}

	/**
	 * Dense rows-by-cols matrix; get and set take 1-based indices, while internal loops use
	 * 0-based ones.
	 */
	public static class Matrix 
	{
		private int rows;
		private int cols;
		private double[][] data;
		/**
		 * Shared threshold: solve treats entries smaller than this in magnitude as zero pivots.
		 */
		public static double pivotTolerance = 1e-14;

		// Identity square matrix
		public Matrix() 
		{
			this(1, 1);
		}

		// n row and m colum matrix
		public Matrix(int n, int m) 
		{
			this.rows = n;
			this.cols = m;

			this.data = new double[rows][cols];

			// New matrices start as identity, with ones on the first min(n, m) diagonal entries.
			this.setIdentity();
		}

		// Constructor
		public Matrix(double[][] mat) 
		{
			// A null input gives a 1x1 identity; otherwise the column count comes from the first
			// row.
			if (mat == null) 
			{
				rows = 1;
				cols = 1;
				data = new double[rows][cols];
				this.setIdentity();
				return;
			}
			this.rows = mat.length;
			this.cols = mat[0].length;
			this.data = new double[rows][cols];
			for (int i = 0; i < rows; i++)
				for (int j = 0; j < cols; j++)
					this.data[i][j] = mat[i][j];			
		}

		public double get(int n, int m) 
		{
			// 1-based, so get(1,1) reads data[0][0].
			return this.data[n - 1][m - 1];
		}

		public int getRows() 
		{
			return rows;
		}

		public int getCols() 
		{
			return cols;
		}

		public boolean isSquare() 
		{
			if (cols == rows)
				return true;
			return false;
		}

		// Sets the element in pos n, m to dev.
		public void set(int n, int m, double dev) 
		{
			this.data[n - 1][m - 1] = dev;
		}

		/*
		 * This function retuns the product of the two matrices (this and m) ,(this *
		 * m) IllegalArgumentException if the matrix sizes do not match
		 */
		public Matrix multiply(Matrix m) 
		{
			if (this.cols != m.rows)
				throw new IllegalArgumentException(
						"Matrix sizes do not match");

			// The identity values are overwritten, since every entry receives a sum.
			Matrix M = new Matrix(this.rows, m.cols);

			for (int i = 0; i < M.rows; ++i)
				for (int j = 0; j < M.cols; ++j) 
				{
					double sum = 0.0;
					for (int ind = 0; ind < this.cols; ++ind)
						sum += this.data[i][ind] * m.data[ind][j];
					M.data[i][j] = sum;
				}
			return M;
		}

		/*
		 * This function retuns the product of the matrix and the vector (this * v)
		 * Throws IllegalArgumentException if the matrix sizes do not match
		 */
		public double[] multiplyVector(double v[]) 
		{
			if (v == null) throw new NullPointerException();

			if (v.length != this.cols)
				throw new IllegalArgumentException("Matrix sizes do not match");
			double rv[] = new double[this.rows];

			for (int i = 0; i < rows; ++i) 
			{
				double sum = 0.0;
				for (int ind = 0; ind < cols; ++ind) 
				{
					sum += this.data[i][ind] * v[ind];
				}
				rv[i] = sum;
			}
			return rv;
		}

		/*
		 * This function retuns the product of the matrix and the vector (this * v)
		 * Throws IllegalArgumentException if the matrix sizes do not match
		 */
		public double[] multiplyVectorInto(double[] v,double[] rv) 
		{
			if (v == null) throw new NullPointerException();

			if (v.length != this.cols) throw new IllegalArgumentException("Matrix sizes do not match");

			// rv is reused only when its length equals v's; otherwise a new array of length rows
			// is made, so callers should use the returned array.
			if(v.length != rv.length)
				rv = new double[this.rows];

			for (int i = 0; i < rows; ++i) 
			{
				double sum = 0.0;
				for (int ind = 0; ind < cols; ++ind) 
				{
					sum += this.data[i][ind] * v[ind];
				}
				rv[i] = sum;
			}
			return rv;
		}

		// this function transposes the matrix (flip about diagonal)
		public void transposeInPlace() 
		{
			// Swaps the dimensions first, then rebuilds data from the old array dt.
			int x = cols;
			cols = rows;
			rows = x;
			double dt[][] = data;

			data = new double[rows][cols];

			for (int i = 0; i < rows; ++i)
				for (int j = 0; j < cols; ++j)
					data[i][j] = dt[j][i];

			return;
		}

		// this function returns a transposed copy of the matrix (flip about
		// diagonal)
		public Matrix transpose() 
		{
			Matrix T = new Matrix(cols, rows);

			for (int i = 0; i < rows; ++i)
				for (int j = 0; j < cols; ++j)
					T.data[j][i] = this.data[i][j];

			return T;
		}
		
		// this function solve the system Matrix * X = Y, for X
		public double[] solve(double[] Y) 
		{
			if (Y == null) throw new NullPointerException();

			if (Y.length != this.rows)
				throw new IllegalArgumentException(
						"Matrix and vector dimensions do not match");
			if (this.cols != this.rows)
				throw new UnsupportedOperationException(
						"Try to invert non square Matrix");

			double[] X = new double[Y.length];

			for (int i = 0; i < rows; i++)
				X[i] = Y[i];

			// Works on a copy, so this matrix is left unchanged.
			Matrix TI = new Matrix(this.data);

			for (int i = 0; i < rows; ++i) 
			{
				int best = i;
				while ((best < rows)
						&& (Math.abs(TI.data[best][i]) < pivotTolerance))
					best++;
				if (best == rows)
					throw new ArithmeticException(
							"Degenerated linear system");
				else
					// swap T(i) and T(best)
					for (int col = 0; col < rows; ++col) 
					{
						double temp = TI.data[i][col];
						TI.data[i][col] = TI.data[best][col];
						TI.data[best][col] = temp;
					}
				double temp = X[i];
				X[i] = X[best];
				X[best] = temp;

				// Normalises the pivot row; entries left of column i in this row are already zero,
				// so the loop starts at i + 1.
				double divisor = TI.data[i][i];

				for (int col = i + 1; col < rows; ++col)
					TI.data[i][col] /= divisor;

				X[i] /= divisor;

				TI.data[i][i] = 1.0;

				// Clears column i above and below the pivot. For {{2,1},{1,-2}} and {4,-3}: step 0
				// gives X = {2, -5} with TI[1][1] = -2.5, and step 1 gives X = {1, 2}.
				for (int row = 0; row < i; ++row) 
				{
					double subsFactor = TI.data[row][i];

					for (int col = i + 1; col < rows; ++col) 
						TI.data[row][col] -= subsFactor * TI.data[i][col];

					X[row] -= subsFactor * X[i];

					TI.data[row][i] = 0.0;
				}
				for (int row = i + 1; row < rows; ++row) 
				{
					double subsFactor = TI.data[row][i];
					for (int col = i + 1; col < rows; ++col)
						TI.data[row][col] -= subsFactor * TI.data[i][col];

					X[row] -= subsFactor * X[i];

					TI.data[row][i] = 0.0;
				}
			}
			return X;
		}

		// Sets this = unity matrix of size i,j, ( 1 in diagonals and 0 elsewhere )
		public void setIdentity() 
		{
			// Zeroes everything, then sets ones on the diagonal up to min(rows, cols); a 2x3
			// matrix gets ones at [0][0] and [1][1].
			for (int i = 0; i < rows; ++i)
				for (int j = 0; j < cols; ++j)
					data[i][j] = 0.0f;

			int dim = Math.min(rows, cols);

			for (int i = dim - 1; i >= 0; --i)
				data[i][i] = 1.0;

			return;
		}

		// The to string function
		@Override
		public String toString() 
		{
			// A header line, then each row as space-separated values ending in a newline.
			String s = new String("");
			s = s.concat("Matrix size : " + Integer.toString(rows)
					+ " rows and " + Integer.toString(cols) + " columns.\n");
			for (int i = 0; i < rows; ++i) 
			{
				for (int j = 0; j < cols; ++j) 
				{
					s = s.concat(Double.toString(data[i][j])).concat(" ");
				}
				s = s.concat(new String("\n"));
			}
			return s;
		}
	}

		/**
		 * Demo: roots of x^2 - x - 2, x^3 - 3x^2 + 2x and x^4 - 5x^3, then the system 2x + y = 4,
		 * x - 2y = -3.
		 */
		public static void main(String[] args) 
		{

			//Test Vector
			double s[] = new double[2];
			int num = SolveQuadratic(1.0,-1.0,-2.0,s);
			System.out.printf("" + num + " Roots are %f and %f \n",s[0],s[1]);

			double s1[] = new double[3];
			num = SolveCubic(1.0,-3.0,2.0,0.0, s1);
			System.out.printf("" + num + " Roots are %f and %f and %f \n",s1[0],s1[1],s1[2]);

			double s2[] = new double[4];
			num = SolveBiQuartic(1.0,-5.0,0.0 ,0.0, 0.0, s2);
			System.out.printf("" + num + " Roots are %f and %f and %f and %f \n",s2[0],s2[1],s2[2],s2[3]);
			//Test
	
			double[][] A = {{2,1},{1,-2}};
			double[] b = {4,-3};
			
			double x[] = solveLinear(A,b);
			System.out.printf("Solution of 2x + 1y = 4, x  - 4y = 2 is " + Arrays.toString(x));
			}
	}
