/*
 * Holds one case of a pivoting search over contact rows: rows clamped with a sign, and free pivot
 * rows. loadFrom copies a recorded case in. solveActiveSet moves the clamped rows onto their
 * bounds, solves the pivot rows through the cached submatrix inverse, and checks their bounds and
 * the clamped rows' sign conditions.
 */
package physics.lcp.pivot;

import physics.math.ContactTuning;
import app.physics.solver.pool.Contact;
import app.physics.solver.pool.ContactPool;

public class ActiveSet {

	public int count;
	public int[] indices;
	public int[] signs;

	public int pivotCount;
	public int[] pivots;

	double[] residuals;
	/**
	 * Bit i is set when row i is a pivot; Java masks int shifts to five bits, so rows from 32 up
	 * share bits with lower rows.
	 */
	int pivotMask;

	/** allocate an active set of the given size */
	public ActiveSet(int capacity) {
		indices = new int[capacity];
		pivots = new int[capacity];
		signs = new int[capacity];
		residuals = new double[capacity];

		count = 0;
		pivotCount = 0;
		pivotMask = 0;
	}

	public void loadFrom(PivotRecord record) {
		count = record.count;
		for (int inc = 0; inc < count; inc++) {
			indices[inc] = record.indices[inc];
			signs[inc] = record.signs[inc];
		}

		pivotCount = record.pivotCount;
		pivotMask = 0;
		for (int inc = 0; inc < pivotCount; inc++) {
			int pivot = record.pivots[inc];
			pivots[inc] = pivot;
			pivotMask |= 1 << pivot;
		}
	}

	/**
	 * Row indices address residuals, x, delta and mass directly, so each must be below the
	 * capacity. The final loop reads delta for every row below pool.next, so rows outside this
	 * case keep whatever delta the caller left.
	 */
	public boolean solveActiveSet(
			ContactPool pool, SubmatrixInverseCache cache, double[] rhs,
			double[] x, double[] delta, double epsilon, boolean quickCheck) {
		// Residuals of the free (pivot) rows
		for (int inc = 0; inc < pivotCount; inc++) {
			int index = pivots[inc];
			Contact contact = pool.contacts[index];
			double sum = rhs[index];
			residuals[index] = contact.normalX * epsilon - sum - contact.normalY * x[index];
		}

		double[][] mass = cache.mass;

		for (int inc = 0; inc < count; inc++) {
			int index = indices[inc];
			int sign = signs[inc];
			Contact contact = pool.contacts[index];

			double limit = 0;
			// Sign -1 pins the row at frictionA, +1 at frictionB and 0 at zero. For example, x 0.3
			// with sign -1 and frictionA 0 gives delta -0.3, and with mass 2 to a pivot, that
			// pivot's residual rises by 0.6.
			if (sign < 0) {
				limit = contact.frictionA;
			} else if (sign > 0) {
				limit = contact.frictionB;
			}

			double value = x[index];
			delta[index] = limit - value;
			if (delta[index] == 0)
				continue;

			for (int pin = 0; pin < pivotCount; pin++) {
				int pivot = pivots[pin];
				double shift = delta[index] * mass[index][pivot];
				residuals[pivot] -= shift;
			}
		}

		double[][] invSub = cache.submatrixInverse(pivots, pivotCount);

		boolean feasible = true;
		for (int out = 0; out < pivotCount; out++) {
			int index = pivots[out];
			Contact contact = pool.contacts[index];

			double value = x[index];
			for (int in = 0; in < pivotCount; in++) {
				int pin = pivots[in];
				value += residuals[pin] * invSub[out][in];
			}

			// An out-of-range pivot ends the loop and leaves later pivot deltas unwritten.
			if (value < contact.frictionA - ContactTuning.tolerance
					|| value > contact.frictionB + ContactTuning.tolerance) {
				feasible = false;
				break;
			}

			delta[index] = value - x[index];
		}

		if (quickCheck) {
			return feasible;
		}

		if (!feasible) {
			return false;
		}

		// Check the sign conditions of the clamped rows
		for (int inc = 0; inc < count; inc++) {

			int index = indices[inc];
			Contact contact = pool.contacts[index];
			int sign = signs[inc];

			double impulse = x[index] + delta[index];
			double value = rhs[index];
			for (int pin = 0; pin < pool.next; pin++) {
				value += mass[index][pin] * delta[pin];
			}
			double slack = contact.normalX * epsilon - value - contact.normalY * impulse;

			// A row at its lower bound fails on positive slack beyond tolerance, and one at its
			// upper bound fails on negative slack; rows with sign 0 pass.
			if (slack > ContactTuning.tolerance && sign < 0)
				return false;
			if (slack < -ContactTuning.tolerance && sign > 0)
				return false;

		}

		return feasible;
	}

}
