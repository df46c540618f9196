/*
 * Tests compareByteArrays, which orders arrays by length first (the shorter one gives -1) and
 * otherwise returns the difference between the first pair of bytes that differ.
 */
package au.com.obbetix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComparisonUtilsTest {

	@Test
	public void lengthFirstThenFirstDifferingByte() {
		assertEquals(0, ComparisonUtils.compareByteArrays(new byte[] { 1, 2 }, new byte[] { 1, 2 }));
		assertEquals(-1, ComparisonUtils.compareByteArrays(new byte[] { 9 }, new byte[] { 0, 0 }));
		assertEquals(1, ComparisonUtils.compareByteArrays(new byte[] { 0, 0 }, new byte[] { 9 }));
		assertEquals(-3, ComparisonUtils.compareByteArrays(new byte[] { 1, 2 }, new byte[] { 1, 5 }));
		assertEquals(2, ComparisonUtils.compareByteArrays(new byte[] { 1 }, new byte[] { -1 }));
	}
}
