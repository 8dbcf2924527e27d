/*
 * Keeps doubles in the public array values, where only the first size slots are live. The methods
 * read and write those two fields directly, so outside code that touches them must keep size no
 * larger than values.length. Growth goes through resize, which copies into a new array and
 * replaces values, so a double[] obtained earlier from trimmedArray or reserve stops tracking the
 * list once it grows. The ordered flag chooses between shifting elements to keep their order and
 * moving an element from the end into a gap, which reorders. Comparisons use ==, so NaN entries
 * never match in contains, indexOf, removeValue, removeAll or equals.
 */
package org.dornenor.simphy.lab;

import java.util.Arrays;

import org.dornenor.simphy.utilities.MathUtils;

/**
 * A resizable array of primitive {@code double}s. When ordered, insertions and
 * removals shift the following elements; otherwise the gap is filled from the end.
 */
public class DoubleArrayList {
	/**
	 * Slots at size and beyond hold leftover values and are not part of the list.
	 */
	public double[] values;
	public int size;
	public boolean ordered;

	public DoubleArrayList() {
		this(true, 16);
	}

	public DoubleArrayList(int n) {
		this(true, n);
	}

	/**
	 * The capacity may be 0, in which case the first add grows the array to 8.
	 */
	public DoubleArrayList(boolean ordered, int capacity) {
		this.ordered = ordered;
		values = new double[capacity];
	}

	/**
	 * The copy gets an array exactly size long, so its first add always reallocates.
	 */
	public DoubleArrayList(DoubleArrayList array) {
		ordered = array.ordered;
		size = array.size;
		values = new double[size];
		System.arraycopy(array.values, 0, values, 0, size);
	}

	public DoubleArrayList(double[] array) {
		this(true, array, 0, array.length);
	}

	public DoubleArrayList(boolean ordered, double[] array, int startIndex, int count) {
		this(ordered, count);
		size = count;
		System.arraycopy(array, startIndex, values, 0, count);
	}

	public void add(double value) {
		double[] items = values;
		// For example, a full list of 16 grows to (int)(16 * 1.75) = 28 slots, while a full list
		// of 0 or 4 grows to the floor of 8.
		if (size == items.length) items = resize(Math.max(8, (int) (size * 1.75f)));
		items[size++] = value;
	}

	public void addAll(DoubleArrayList array) {
		addSlice(array, 0, array.size);
	}

	public void addSlice(DoubleArrayList array, int startIndex, int count) {
		if (startIndex + count > array.size)
			throw new IllegalArgumentException(
					"offset + length must be <= size: " + startIndex + " + " + count + " <= " + array.size);
		addRange(array.values, startIndex, count);
	}

	public void addArray(double... array) {
		addRange(array, 0, array.length);
	}
	

	public void addRange(double[] newData, int startIndex, int count) {
		double[] items = values;
		int sizeNeeded = size + count;
		// Growth is sized from the total needed: 10 live items plus 10 new ones need 20, which
		// gives (int)(20 * 1.75) = 35 slots.
		if (sizeNeeded > items.length) items = resize(Math.max(8, (int) (sizeNeeded * 1.75f)));
		System.arraycopy(newData, startIndex, items, size, count);
		size += count;
	}

	public double get(int index) {
		// Only the upper bound is checked here; a negative index fails in the array access itself.
		if (index >= size)
			throw new IndexOutOfBoundsException("index can't be >= size: " + index + " >= " + size);
		return values[index];
	}

	public void set(int index, double value) {
		if (index >= size)
			throw new IndexOutOfBoundsException("index can't be >= size: " + index + " >= " + size);
		values[index] = value;
	}

	public void increment(int index, double value) {
		if (index >= size)
			throw new IndexOutOfBoundsException("index can't be >= size: " + index + " >= " + size);
		values[index] += value;
	}
	
	public void multiply(int index, double value) {
		if (index >= size)
			throw new IndexOutOfBoundsException("index can't be >= size: " + index + " >= " + size);
		values[index] *= value;
	}

	public void insert(int index, double value) {
		// An index equal to size is allowed and appends the value.
		if (index > size)
			throw new IndexOutOfBoundsException("index can't be > size: " + index + " > " + size);
		double[] items = values;
		if (size == items.length) items = resize(Math.max(8, (int) (size * 1.75f)));
		// An unordered insert moves the current occupant of index to the end instead of shifting:
		// inserting 9 at 1 into [1, 2, 3] gives [1, 9, 3, 2].
		if (ordered)
			System.arraycopy(items, index, items, index + 1, size - index);
		else
			items[size] = items[index];
		size++;
		items[index] = value;
	}

	public void swap(int first, int second) {
		if (first >= size)
			throw new IndexOutOfBoundsException("first can't be >= size: " + first + " >= " + size);
		if (second >= size)
			throw new IndexOutOfBoundsException("second can't be >= size: " + second + " >= " + size);
		double[] items = values;
		double firstValue = items[first];
		items[first] = items[second];
		items[second] = firstValue;
	}

	public boolean contains(double value) {
		int i = size - 1;
		double[] items = values;
		while (i >= 0)
			if (items[i--] == value) return true;
		return false;
	}

	public int indexOf(double value) {
		double[] items = values;
		for (int i = 0, n = size; i < n; i++)
			if (items[i] == value) return i;
		return -1;
	}

	public int lastIndexOf(double value) {
		double[] items = values;
		for (int i = size - 1; i >= 0; i--)
			if (items[i] == value) return i;
		return -1;
	}

	public boolean removeValue(double value) {
		double[] items = values;
		for (int i = 0, n = size; i < n; i++) {
			if (items[i] == value) {
				// Only the first match is removed, and it goes through removeAt so the ordered
				// flag is honoured.
				removeAt(i);
				return true;
			}
		}
		return false;
	}

	public double removeAt(int index) {
		if (index >= size)
			throw new IndexOutOfBoundsException("index can't be >= size: " + index + " >= " + size);
		double[] items = values;
		double value = items[index];
		size--;
		// An unordered removal copies the last element into the gap: removing index 0 from [5, 6,
		// 7] leaves [7, 6].
		if (ordered)
			System.arraycopy(items, index + 1, items, index, size - index);
		else
			items[index] = items[size];
		return value;
	}

	public void removeRange(int start, int end) {
		// Both ends are inclusive, so removeRange(1, 2) drops two elements, and end must be below
		// size.
		if (end >= size)
			throw new IndexOutOfBoundsException("end can't be >= size: " + end + " >= " + size);
		if (start > end)
			throw new IndexOutOfBoundsException("start can't be > end: " + start + " > " + end);
		double[] items = values;
		int count = end - start + 1;
		// In unordered mode the range is refilled from the tail in reverse: removing 1..2 from [a,
		// b, c, d, e] leaves [a, e, d].
		if (!ordered) {
			int lastIndex = this.size - 1;
			for (int i = 0; i < count; i++) {
				int index = start + i;
				items[index] = items[lastIndex - i];
			}
		} else
			System.arraycopy(items, start + count, items, start, size - (start + count));
		size -= count;
	}

	public boolean removeAll(DoubleArrayList array) {
		// This local size shadows the field and is lowered together with each removeAt, so the
		// inner scan stops at the live end. Each argument element removes at most one match.
		int size = this.size;
		int startSize = size;
		double[] items = values;
		for (int i = 0, n = array.size; i < n; i++) {
			double item = array.get(i);
			for (int ii = 0; ii < size; ii++) {
				if (item == items[ii]) {
					removeAt(ii);
					size--;
					break;
				}
			}
		}
		return size != startSize;
	}

	public double pop() {
		return values[--size];
	}

	public double peek() {
		return values[size - 1];
	}

	public double first() {
		if (size == 0) throw new IllegalStateException("Array is empty.");
		return values[0];
	}

	public void clear() {
		size = 0;
	}

	public double[] trimmedArray() {
		// The array is shrunk to exactly size, and the live backing array is returned, not a copy.
		if (values.length != size) resize(size);
		return values;
	}

	public double[] reserve(int additionalCapacity) {
		int sizeNeeded = size + additionalCapacity;
		// The array grows to exactly the needed size, with a floor of 8 and without the 1.75
		// factor, and the backing array is returned so callers can write into it directly.
		if (sizeNeeded > values.length) resize(Math.max(8, sizeNeeded));
		return values;
	}

	protected double[] resize(int newSize) {
		double[] newItems = new double[newSize];
		double[] items = values;
		// Copying min(size, newSize) lets this method shrink as well as grow, but it never changes
		// size itself.
		System.arraycopy(items, 0, newItems, 0, Math.min(size, newItems.length));
		values = newItems;
		return newItems;
	}

	public void sort() {
		// Only the live slots are sorted, in ascending order.
		Arrays.sort(values, 0, size);
	}

	public void reverse() {
		double[] elementData = values;
		int i = 0;
		int lastIndex = size - 1;
		int half = size / 2;
		while (i < half) {
			int j = lastIndex - i;
			double temp = elementData[i];
			elementData[i] = elementData[j];
			elementData[j] = temp;
			i++;
		}
	}

	public void shuffle() {
		double[] items = values;
		// Walking from the end, each slot i is swapped with the slot MathUtils.random(0, i) picks.
		for (int i = size - 1; i >= 0; i--) {
			int index = MathUtils.random(0, i);
			double temp = items[i];
			items[i] = items[index];
			items[index] = temp;
		}
	}

	public void truncate(int newSize) {
		// This only shrinks: a larger newSize is ignored, and the dropped slots are not cleared.
		if (size > newSize) size = newSize;
	}

	public double random() {
		// An empty list yields 0 instead of throwing.
		if (size == 0) return 0;
		return values[MathUtils.random(0, size - 1)];
	}

	public double[] toArrayCopy() {
		double[] array = new double[size];
		System.arraycopy(values, 0, array, 0, size);
		return array;
	}

	public boolean equals(Object object) {
		if (object == this) return true;
		if (!(object instanceof DoubleArrayList)) return false;
		DoubleArrayList array = (DoubleArrayList) object;
		int n = size;
		if (n != array.size) return false;
		double[] items1 = values;
		double[] items2 = array.values;
		for (int i = 0; i < n; i++) {
			if (items1[i] != items2[i]) return false;
		}
		return true;
	}

	public boolean approximatelyEquals(Object object, double tolerance) {
		if (object == this) return true;
		if (!(object instanceof DoubleArrayList)) return false;
		DoubleArrayList array = (DoubleArrayList) object;
		int n = size;
		if (n != array.size) return false;
		double[] items1 = values;
		double[] items2 = array.values;
		for (int i = 0; i < n; i++)
			if (Math.abs(items1[i] - items2[i]) > tolerance) return false;
		return true;
	}

	public String toString() {
		if (size == 0) return "[]";
		double[] items = values;
		StringBuilder buffer = new StringBuilder(32);
		buffer.append('[');
		buffer.append(items[0]);
		for (int i = 1; i < size; i++) {
			buffer.append(", ");
			buffer.append(items[i]);
		}
		buffer.append(']');
		return buffer.toString();
	}

	public String join(String separator) {
		// An empty list gives "", whereas toString gives "[]".
		if (size == 0) return "";
		double[] items = values;
		StringBuilder buffer = new StringBuilder(32);
		buffer.append(items[0]);
		for (int i = 1; i < size; i++) {
			buffer.append(separator);
			buffer.append(items[i]);
		}
		return buffer.toString();
	}

	public static DoubleArrayList of(double... rawData) {
		return new DoubleArrayList(rawData);
	}
}
