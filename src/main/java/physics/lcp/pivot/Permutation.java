/*
 * Keeps a reorderable list of the indices 0 to size-1, with a scratch array that partitionBelow
 * swaps in, so nothing is allocated after construction.
 */
package physics.lcp.pivot;

public class Permutation {

	int size;
	int[] order;
	int[] scratch;

	public Permutation(int size) {
		this.size = size;
		order = new int[size];
		scratch = new int[size];
		for (int inc = 0; inc < size; inc++) {
			order[inc] = inc;
		}
	}

	public int orderAt(int index) {
		return order[index];
	}

	/**
	 * The value must be present, or the search runs off the end. For example, [2,0,1] with 1
	 * becomes [1,2,0].
	 */
	public void moveToFront(int index) {
		int inc = 0;
		while (order[inc] != index) {
			inc++;
		}
		while (inc > 0) {
			int swap = order[inc];
			order[inc] = order[inc - 1];
			order[inc - 1] = swap;
			inc--;
		}
	}

	/** stable partition of the order into {i < pivot | i >= pivot} */
	public void partitionBelow(int pivot) {
		// This needs exactly pivot entries below pivot. For example, [3,0,2,1] with 2 gives
		// [0,1,3,2].
		int pin = 0;
		int pout = 0;

		for (int i = 0; i < size; i++) {
			int index = order[i];
			if (index < pivot) {
				scratch[pin++] = index;
			} else {
				scratch[pivot + pout++] = index;
			}
		}

		int[] swap = order;
		order = scratch;
		scratch = swap;
	}

}
