package physics.lcp.pivot;

import physics.math.MathUtil;
import app.physics.solver.pool.Contact;
import app.physics.solver.pool.ContactPool;

/**
 * Lists every case of clamped and pivot rows for the pool into reusable ActiveSets. nextIndex ends
 * as the number of cases.
 */
public class CaseEnumerator {

	public int nextIndex;
	public ActiveSet[] pool;
	int dimension;

	PivotRecord pivotRecord;

	public CaseEnumerator(int dimension) {
		this.dimension = dimension;
		nextIndex = 0;
		// Each row yields up to three cases: free, lower and upper.
		int cases = 1;
		for (int i = 0; i < dimension; i++) {
			cases *= 3;
		}
		pool = new ActiveSet[cases];
		pivotRecord = new PivotRecord(dimension);
	}

	/**
	 * Depth-first over rows, with one recursion level per row. Each leaf copies the current
	 * record.
	 */
	public void enumerateFrom(ContactPool contactPool, int index) {
		// Recurse until bottom
		if (index == contactPool.next) {
			nextSet().loadFrom(pivotRecord);
			return;
		}

		Contact contact = contactPool.contacts[index];

		// Which bounds the row may be clamped to: only finite ones
		int contactA = contact.frictionA > MathUtil.LOWER_BOUND ? 1 : 0;
		int contactB = contact.frictionB < MathUtil.UPPER_BOUND ? 1 : 0;

		// Rows with both bounds at zero
		boolean square = contact.frictionA == 0 && contact.frictionB == 0;

		// A row with both bounds at zero has a single case, pinned at zero with sign 0.
		if (square) {
			pivotRecord.addPair(index, 0);
			enumerateFrom(contactPool, index + 1);
			pivotRecord.popPair();
			return;
		}

		// Free (pivot) row
		pivotRecord.addPivot(index);
		enumerateFrom(contactPool, index + 1);
		pivotRecord.popPivot();

		// Lower constraints
		if (contactA > 0) {
			pivotRecord.addPair(index, -1);
			enumerateFrom(contactPool, index + 1);
			pivotRecord.popPair();
		}

		// Upper constraints
		if (contactB > 0) {
			pivotRecord.addPair(index, 1);
			enumerateFrom(contactPool, index + 1);
			pivotRecord.popPair();
		}
	}

	public ActiveSet nextSet() {

		// Initialize active set if need be
		if (pool[nextIndex] == null) {
			pool[nextIndex] = new ActiveSet(dimension);
		}

		ActiveSet set = pool[nextIndex++];
		return set;
	}

	public void enumerate(ContactPool contactPool) {
		nextIndex = 0;
		pivotRecord.reset();
		enumerateFrom(contactPool, 0);
	}

}
