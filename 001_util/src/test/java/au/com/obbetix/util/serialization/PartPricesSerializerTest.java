/*
 * Checks that the part-price serializer writes a four-element array (level names, per-part price
 * rows, surcharges, unit sell packs) to a stream and reads it back when told the part count. The
 * round trip traces how each row's values decide its width and which rows and values come back as
 * null or zero. A second test covers how many level names come back and the separator rule, and a
 * third covers a null stream.
 */
package au.com.obbetix.util.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PartPricesSerializerTest {

	@Test
	public void roundTripKeepsEveryWidthAndSkipsEmptyParts() throws Exception {
		String[] levels = { "RETAIL", "TRADE", "COST" };
		// Each row needs a different width: row 0 tops out at 32767 (short), row 2 needs int, and
		// row 4 holds 2147483648, one past the int maximum, so it needs long.
		long[][] prices = {
				{ 100, 0, 32767 },                     // SHORT
				null,                                  // no prices
				{ 40000, 5, 2147483647L },             // INT
				{ -1, -1, -1 },                        // only negatives: not written
				{ 1, 2147483648L, 9000000000000L },    // LONG
				{ -5, 7, 0 } };                        // SHORT with a negative kept
		long[] surcharges = { 0, 12, 70000, 5000000000L, -3, 1 };
		short[] unitSellPacks = { 1, 0, 32767, -2, 6, 0 };

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PartPricesSerializer.serializeToStream(new Object[] { levels, prices, surcharges, unitSellPacks }, out);

		// The part count, 6 here, is passed in so that rows that were never written still get a
		// null slot on reading.
		Object[] read = PartPricesSerializer.deserializeFromStream(new ByteArrayInputStream(out.toByteArray()), prices.length);

		assertArrayEquals(levels, (String[]) read[0]);
		long[][] readPrices = (long[][]) read[1];
		assertArrayEquals(prices[0], readPrices[0]);
		assertNull(readPrices[1]);
		assertArrayEquals(prices[2], readPrices[2]);
		// A row whose values are all negative comes back null, just as the null row does.
		assertNull(readPrices[3]);
		assertArrayEquals(prices[4], readPrices[4]);
		assertArrayEquals(prices[5], readPrices[5]);
		// The negative surcharge -3 reads back as 0, while 5000000000, beyond the int range,
		// survives.
		assertArrayEquals(new long[] { 0, 12, 70000, 5000000000L, 0, 1 }, (long[]) read[2]);
		// The negative pack -2 reads back as 0, and 32767 is kept.
		assertArrayEquals(new short[] { 1, 0, 32767, 0, 6, 0 }, (short[]) read[3]);
	}

	@Test
	public void nullStreamGivesNull() throws Exception {
		assertNull(PartPricesSerializer.deserializeFromStream(null, 3));
	}

	@Test
	public void levelNamesKeepTheirCount() throws Exception {
		// an empty last name still counts as a level
		String[] levels = { "RETAIL", "" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PartPricesSerializer.serializeToStream(new Object[] { levels, new long[][] { { 5, 6 } }, new long[] { 7 },
				new short[] { 8 } }, out);
		Object[] read = PartPricesSerializer.deserializeFromStream(new ByteArrayInputStream(out.toByteArray()), 1);
		assertArrayEquals(levels, (String[]) read[0]);
		assertArrayEquals(new long[] { 5, 6 }, ((long[][]) read[1])[0]);
		assertArrayEquals(new long[] { 7 }, (long[]) read[2]);
		assertArrayEquals(new short[] { 8 }, (short[]) read[3]);

		// a name holding the separator would read back as two levels
		try {
			// A name containing a comma must be rejected with IllegalArgumentException before
			// anything is read back.
			PartPricesSerializer.serializeToStream(new Object[] { new String[] { "A,B" }, new long[][] { { 1 } },
					new long[] { 0 }, new short[] { 0 } }, new ByteArrayOutputStream());
			fail("wrote a level name holding the separator");
		} catch (IllegalArgumentException expected) {
		}
	}
}
