package org.dornenor.simphy.utilities.ds;

import java.util.Arrays;

/**
 * A growable list of primitive floats. The backing array and the count are public so callers can
 * read the values without boxing; only the first {@link #size} entries of {@link #items} are used.
 */
public class FloatList {

	public float[] items;

	public int size;

	public FloatList() {
		this(16);
	}

	public FloatList(int capacity) {
		items = new float[capacity];
	}

	public void add(float value) {
		if (size == items.length)
			resize(Math.max(8, (int) (size * 1.75f)));
		items[size++] = value;
	}

	public void addAll(float[] array) {
		addAll(array, 0, array.length);
	}

	/**
	 * Appends count values of array starting at offset.
	 */
	public void addAll(float[] array, int offset, int count) {
		int sizeNeeded = size + count;
		if (sizeNeeded > items.length)
			resize(Math.max(8, (int) (sizeNeeded * 1.75f)));
		System.arraycopy(array, offset, items, size, count);
		size = sizeNeeded;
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
	public float[] shrink() {
		if (items.length != size)
			resize(size);
		return items;
	}

	protected void resize(int newSize) {
		items = Arrays.copyOf(items, newSize);
	}
}
