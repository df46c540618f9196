/*
 * Tests BitUtils' bit-field and single-bit operations on int and long, the bit input and output
 * streams, and WholeNumberType's choice of the smallest fitting type with its two-bit code. The
 * streams handle bits least significant first within each byte. A read or write that ends inside a
 * byte pads to the byte boundary unless padding is turned off with the second argument.
 */
package au.com.obbetix.util.bit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.Test;

public class BitsTest {

	@Test
	public void bitUtilsReadsAndWritesBitFields() {
		// 0b110100 shifted right by 2 is 0b1101, and its low 3 bits, 0b101, give 5.
		assertEquals(5, BitUtils.getValueFromBits(0b110100, 2, 3));
		assertEquals(-1, BitUtils.getValueFromBits(-1, 0, 32));
		assertEquals(1, BitUtils.getValueFromBits(0x80000000, 31, 1));
		// Start 30 plus length 3 reaches bit 32, past the end of an int, so the call must throw.
		try {
			BitUtils.getValueFromBits(0, 30, 3);
			fail("read past bit 31");
		} catch (IllegalArgumentException expected) {
		}
		// The bits 101 replace bits 4 to 6 of 0b1111111 and clear bit 5, so this is not a plain
		// OR; a zero value, as two lines below, leaves the target unchanged.
		assertEquals(0b1011111, BitUtils.putValueIntoBits(0b1111111, 0b101, 4));
		assertEquals(0b1010000, BitUtils.putValueIntoBits(0, 5, 4));
		assertEquals(0b111, BitUtils.putValueIntoBits(0b111, 0, 1));

		int i = BitUtils.setBitOn(0, 3);
		assertEquals(8, i);
		assertTrue(BitUtils.isBitOn(i, 3));
		assertTrue(BitUtils.isBitOff(i, 2));
		assertEquals(0, BitUtils.setBitOff(i, 3));
		assertEquals(9, BitUtils.toggleBit(i, 0));

		// Bits 40 and 63 exist only in a long, so these cases show that the long overloads shift a
		// 64-bit one.
		long l = BitUtils.setBitOn(0L, 40);
		assertEquals(1L << 40, l);
		assertTrue(BitUtils.isBitOn(l, 40));
		assertTrue(BitUtils.isBitOff(l, 8));
		assertEquals(0L, BitUtils.setBitOff(l, 40));
		assertEquals((1L << 40) | (1L << 63), BitUtils.toggleBit(l, 63));
	}

	@Test
	public void bitStreamsReadAndWriteLeastSignificantFirstWithAndWithoutPadding() throws Exception {
		BitInputStream in = new BitInputStream(new ByteArrayInputStream(new byte[] { 0b00000101, (byte) 0b10000011, 1 }));
		// 3 bits, then the rest of the byte skipped
		assertArrayEquals(new boolean[] { true, false, true }, in.readBits(3));
		// Reading without padding continues inside the second byte 0b10000011: bits 0 and 1 are
		// set, bit 2 is clear, then bits 3 to 7 read 0, 0, 0, 0, 1.
		assertArrayEquals(new boolean[] { true, true }, in.readBits(2, false));
		assertEquals(0, in.readBit());
		assertArrayEquals(new boolean[] { false, false, false, false, true }, in.readBits(5, false));
		assertEquals(1, in.readBit());
		// These seven bits empty the third byte, so the next readBit meets the end of the stream.
		in.readBits(7, false);
		try {
			in.readBit();
			fail("read past the end");
		} catch (EOFException expected) {
		}
		in.close();

		// 16 bits fill two whole bytes, so no padding is written or skipped
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BitOutputStream out = new BitOutputStream(bytes);
		boolean[] sixteen = new boolean[16];
		sixteen[0] = sixteen[15] = true;
		out.writeBits(sixteen);
		// The single bit becomes a padded byte of value 1 that is already in the output without a
		// flush or close.
		out.writeBits(new boolean[] { true });
		assertArrayEquals(new byte[] { 1, (byte) 0x80, 1 }, bytes.toByteArray());
		in = new BitInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertArrayEquals(sixteen, in.readBits(16));
		assertEquals(1, in.readBit());
	}

	@Test
	public void wholeNumberTypes() {
		assertEquals(WholeNumberType.SHORT, WholeNumberType.getMinimalType(32767));
		assertEquals(WholeNumberType.INT, WholeNumberType.getMinimalType(32768));
		assertEquals(WholeNumberType.INT, WholeNumberType.getMinimalType(Integer.MAX_VALUE));
		assertEquals(WholeNumberType.LONG, WholeNumberType.getMinimalType(Integer.MAX_VALUE + 1L));
		assertEquals(WholeNumberType.INT, WholeNumberType.getMinimalType(new long[] { 1, 40000, -3 }));
		assertEquals(WholeNumberType.LONG, WholeNumberType.getMinimalType(new long[] { 1, 1L << 40, 40000 }));
		// An empty array falls back to SHORT, the smallest type.
		assertEquals(WholeNumberType.SHORT, WholeNumberType.getMinimalType(new long[0]));
		for (WholeNumberType type : WholeNumberType.values()) {
			boolean[] bits = type.get2BitRepresentation();
			assertEquals(type, WholeNumberType.getWholeNumberType(bits[0], bits[1]));
		}
		// Every type's two-bit code maps back to that type, while the pair true, true belongs to
		// no type.
		assertNull(WholeNumberType.getWholeNumberType(true, true));
		assertFalse(WholeNumberType.INT.get2BitRepresentation()[0]);
	}
}
