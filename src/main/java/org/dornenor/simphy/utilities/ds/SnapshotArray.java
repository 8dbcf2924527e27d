package org.dornenor.simphy.utilities.ds;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * A growable array that can be iterated while it is changed. {@link #begin()} returns the backing
 * array; until the matching {@link #end()}, any change is made on a copy, so the array handed out
 * keeps its contents. Iterate over the array returned by begin up to the size read before any
 * change.
 *
 * @param <T> the element type
 */
public class SnapshotArray<T> {

	public int size;

	private T[] items;

	/** The array handed out by begin, or null when none is in use. */
	private T[] snapshot;

	/** Number of begin calls without a matching end. */
	private int snapshots;

	/**
	 * Creates an array backed by Object[]; {@link #begin()} can then only be read as Object[].
	 */
	@SuppressWarnings("unchecked")
	public SnapshotArray() {
		items = (T[]) new Object[16];
	}

	/**
	 * Creates an array whose backing array has the given component type.
	 */
	@SuppressWarnings("unchecked")
	public SnapshotArray(Class<T> type) {
		items = (T[]) Array.newInstance(type, 16);
	}

	public void add(T value) {
		modified();
		if (size == items.length)
			items = Arrays.copyOf(items, Math.max(8, (int) (size * 1.75f)));
		items[size++] = value;
	}

	public T get(int index) {
		if (index >= size)
			throw new IndexOutOfBoundsException("index can't be >= size: " + index + " >= " + size);
		return items[index];
	}

	public void set(int index, T value) {
		if (index >= size)
			throw new IndexOutOfBoundsException("index can't be >= size: " + index + " >= " + size);
		modified();
		items[index] = value;
	}

	public void clear() {
		modified();
		Arrays.fill(items, 0, size, null);
		size = 0;
	}

	/**
	 * Returns the backing array and keeps it unchanged until {@link #end()}.
	 */
	public T[] begin() {
		modified();
		snapshot = items;
		snapshots++;
		return items;
	}

	/**
	 * Releases the array returned by the matching {@link #begin()}.
	 */
	public void end() {
		snapshots = Math.max(0, snapshots - 1);
		if (snapshots == 0)
			snapshot = null;
	}

	/** Copies the backing array when the current one is handed out by begin. */
	private void modified() {
		if (snapshot == null || snapshot != items)
			return;
		items = Arrays.copyOf(items, items.length);
	}
}
