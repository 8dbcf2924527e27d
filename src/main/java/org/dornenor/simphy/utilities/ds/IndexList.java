package org.dornenor.simphy.utilities.ds;

import java.util.Arrays;

/**
 * A growable list of primitive int indices. Only the first {@link #size} entries of
 * {@link #items} are used.
 */
public class IndexList {

	public int[] items;

	public int size;

	public IndexList() {
		this(16);
	}

	public IndexList(int capacity) {
		items = new int[capacity];
	}

	public void add(int value) {
		if (size == items.length)
			resize(Math.max(8, (int) (size * 1.75f)));
		items[size++] = value;
	}

	/**
	 * Makes room for additionalCapacity more values without growing again.
	 */
	public void ensureCapacity(int additionalCapacity) {
		int sizeNeeded = size + additionalCapacity;
		if (sizeNeeded > items.length)
			resize(Math.max(8, sizeNeeded));
	}

	/**
	 * Cuts the backing array down to size and returns it.
	 */
	public int[] shrink() {
		if (items.length != size)
			resize(size);
		return items;
	}

	/**
	 * Returns the backing array cut to size. Unlike {@link #shrink()} the list keeps its
	 * capacity; the array returned is a new one only when the two differ.
	 */
	public int[] trimmedArray() {
		return items.length == size ? items : Arrays.copyOf(items, size);
	}

	/**
	 * Returns a new array holding the values; later changes to the list do not reach it.
	 */
	public int[] toArrayCopy() {
		return Arrays.copyOf(items, size);
	}

	protected void resize(int newSize) {
		items = Arrays.copyOf(items, newSize);
	}
}
