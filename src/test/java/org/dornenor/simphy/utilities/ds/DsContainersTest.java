/*
 * Tests the growable primitive lists and SnapshotArray by reading their public size and items
 * fields directly, so each test can see when the backing array is replaced and when it is kept.
 * SnapshotArray is checked across a begin and end pair. An array handed out by begin keeps its
 * contents while the array is changed. Once end has been called, changes land in the live array in
 * place.
 */
package org.dornenor.simphy.utilities.ds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DsContainersTest {

	@Test
	void floatListGrowsAppendsRangesAndShrinksToSize() {
		// A capacity of 1 forces the list to grow repeatedly over the 20 adds.
		FloatList list = new FloatList(1);
		for (int i = 0; i < 20; i++)
			list.add(i);
		// Offset 1 and count 2 append only 101 and 102, giving 20 + 2 = 22 items.
		list.addAll(new float[] { 100, 101, 102, 103 }, 1, 2);
		assertEquals(22, list.size);
		float[] shrunk = list.shrink();
		assertEquals(22, shrunk.length);
		// shrink cuts items to exactly size and keeps that new array as the list's own.
		assertSame(shrunk, list.items);
		assertEquals(101f, shrunk[20]);
		assertEquals(102f, shrunk[21]);

		// ensureCapacity counts from the current size, so the next adds do not reallocate
		list.ensureCapacity(5);
		float[] before = list.items;
		list.addAll(new float[] { 1, 2, 3, 4, 5 });
		assertSame(before, list.items);
		// The 22 earlier items plus the five just added give 27.
		assertEquals(27, list.size);
	}

	@Test
	void indexListCopiesAreCutToSizeAndDetached() {
		IndexList list = new IndexList(8);
		list.add(4);
		list.add(7);
		// toArrayCopy and trimmedArray both give only the two used items, not the spare capacity.
		int[] copy = list.toArrayCopy();
		assertArrayEquals(new int[] { 4, 7 }, copy);
		assertArrayEquals(new int[] { 4, 7 }, list.trimmedArray());
		assertEquals(8, list.items.length, "trimmedArray keeps the capacity");
		list.add(9);
		// The earlier copy does not grow with the later add, so it shares no array with the list.
		assertEquals(2, copy.length);
		assertArrayEquals(new int[] { 4, 7, 9 }, list.shrink());
	}

	@Test
	void snapshotStaysIntactWhileTheArrayChanges() {
		SnapshotArray<String> array = new SnapshotArray<String>(String.class);
		array.add("a");
		array.add("b");
		// While the array from begin is in use, clear, add and set work on a separate array, so
		// items keeps a and b.
		String[] items = array.begin();
		int size = array.size;
		array.clear();
		array.add("c");
		array.set(0, "d");
		assertEquals("a", items[0]);
		assertEquals("b", items[1]);
		assertEquals(2, size);
		// After end, the live array holds only the later changes: one item, d.
		array.end();
		assertEquals(1, array.size);
		assertEquals("d", array.get(0));

		// without a snapshot in use, changes are made in place
		String[] current = array.begin();
		array.end();
		array.set(0, "e");
		assertEquals("e", current[0]);
		// The size is 1, so index 1 is out of bounds.
		assertThrows(IndexOutOfBoundsException.class, () -> array.get(1));
	}

	@Test
	void untypedSnapshotArrayHandsOutObjectArray() {
		// Without a class argument, begin hands out an Object array.
		SnapshotArray<Integer> array = new SnapshotArray<Integer>();
		array.add(1);
		Object[] items = array.begin();
		assertEquals(1, items[0]);
		array.end();
	}
}
