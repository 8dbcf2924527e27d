/*
 * Two stacks pushed and popped in step with a recursive walk: clamped rows with their signs, and
 * free pivot rows. Pushes past capacity throw ArrayIndexOutOfBoundsException.
 */
package physics.lcp.pivot;

public class PivotRecord {

	public int capacity;
	public int count;
	public int[] indices;
	public int[] signs;
	public int pivotCount;
	public int[] pivots;

	public PivotRecord(int capacity) {
		this.capacity = capacity;
		count = 0;
		indices = new int[capacity];
		signs = new int[capacity];
		pivotCount = 0;
		pivots = new int[capacity];
	}

	/**
	 * Only the counts are cleared; later pushes overwrite the old entries.
	 */
	public void reset() {
		count = 0;
		pivotCount = 0;
	}

	public void addPair(int index, int sign) {
		indices[count] = index;
		signs[count] = sign;
		count++;
	}

	public void addPivot(int pivot) {
		pivots[pivotCount] = pivot;
		pivotCount++;
	}

	public void popPair() {
		count--;
	}

	public void popPivot() {
		pivotCount--;
	}

}
