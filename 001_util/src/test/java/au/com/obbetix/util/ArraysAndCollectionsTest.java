/*
 * Pins down the edge behaviour of ArrayUtils, CollectionUtils and StringCollectionUtils: zeros
 * acting as end markers in int arrays, how merged results are sized, batching and casting of
 * collections, and string lookup that ignores case.
 */
package au.com.obbetix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ArraysAndCollectionsTest {

	@Test
	public void intersectStopsAtZeroAndLeavesTrailingZeroSlots() {
		// The result has the first array's length; matches fill it from the front and unused slots
		// stay 0, so {1,3,5} and {3,5,7} give {3,5,0}.
		assertArrayEquals(new int[] { 3, 5, 0 }, ArrayUtils.intersect(new int[] { 1, 3, 5 }, new int[] { 3, 5, 7 }));
		// Scanning stops at the first 0 in the first array, so the 4 after it is never matched
		// even though the second array holds it.
		assertArrayEquals(new int[] { 2, 0, 0 }, ArrayUtils.intersect(new int[] { 2, 0, 4 }, new int[] { 2, 4, 6 }));
		assertArrayEquals(new int[0], ArrayUtils.intersect(new int[0], new int[] { 1 }));
	}

	@Test
	public void mergeKeepsDuplicatesOnceAndTrims() {
		// 5 of 8 slots filled: trimmed to 6
		assertArrayEquals(new int[] { 1, 2, 3, 5, 7, 0 },
				ArrayUtils.merge(new int[] { 1, 3, 5, 7 }, new int[] { 1, 2, 3, 5 }));
		// 6 of 8 filled: kept whole
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 0, 0 },
				ArrayUtils.merge(new int[] { 1, 3, 5, 6 }, new int[] { 2, 3, 4, 6 }));
		// a 0 ends its side
		assertArrayEquals(new int[] { 1, 4, 9, 0 }, ArrayUtils.merge(new int[] { 1, 0, 3 }, new int[] { 4, 9, 0 }));
		// When one side is null or empty, the other array itself is returned rather than a copy;
		// two nulls give an empty array.
		int[] only = { 4, 8 };
		assertSame(only, ArrayUtils.merge(null, only));
		assertSame(only, ArrayUtils.merge(only, new int[0]));
		assertArrayEquals(new int[0], ArrayUtils.merge(null, null));
		assertEquals(2, ArrayUtils.countTrue(new boolean[] { true, false, true }));
	}

	@Test
	public void batchConvertAndExists() {
		List<Integer> numbers = Arrays.asList(1, 2, 3, 4, 5);
		assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4), Arrays.asList(5)),
				CollectionUtils.batch(numbers, 2));
		// A batch size of 0 is expected to behave like a size of 1.
		assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(2), Arrays.asList(3), Arrays.asList(4),
				Arrays.asList(5)), CollectionUtils.batch(numbers, 0));
		assertTrue(CollectionUtils.batch(Collections.<Integer>emptyList(), 3).isEmpty());

		List<Object> objects = Arrays.<Object>asList("a", "b");
		List<String> strings = CollectionUtils.convert(objects);
		assertEquals(Arrays.asList("a", "b"), strings);
		Set<String> set = CollectionUtils.convert(new HashSet<Object>(objects));
		assertEquals(new HashSet<String>(strings), set);

		assertTrue(StringCollectionUtils.exists("BOLT", Arrays.asList("nut", "bolt")));
		assertFalse(StringCollectionUtils.exists("pin", Arrays.asList("nut", "bolt")));
	}
}
