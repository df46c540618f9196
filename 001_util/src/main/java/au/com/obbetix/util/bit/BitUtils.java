/*
 * Reads, writes, tests and flips single bits or bit fields inside int and long values. The only
 * state is a table of low-bit masks, indexed by field length and built the first time a mask is
 * needed.
 */
package au.com.obbetix.util.bit;

public class BitUtils {

	private static volatile int[] lengthBits;

	/**
	 * Shifts the field down to bit 0 and masks it to length bits. For example, 0b101100 with
	 * firstBit 2 and length 3 gives 0b1011 & 0b111 = 3. The mask also clears any sign bits copied
	 * in by the arithmetic shift. A length of 0 gives mask 0, so the result is 0.
	 */
	public static int getValueFromBits(int bitSet, int firstBit, int length) {
		if (firstBit + length > 32) {
			throw new IllegalArgumentException("Must fit within 32 bits...");
		}
		// The mask table has no entry for 32, so a full-width field returns the input unchanged.
		if (length == 32) {
			return bitSet;
		}
		if (firstBit > 0) {
			bitSet = bitSet >> firstBit;
		}
		return bitSet & getBitMask(length);
	}

	public static int putValueIntoBits(int bitSet, int value, int atBit) {
		// Only as many bits as value needs are cleared, counted up to its highest set bit. For
		// value 5 that is 3 bits, atBit to atBit+2. Higher bits of bitSet keep their old contents,
		// and a value of 0 leaves bitSet unchanged.
		int length = 32 - Integer.numberOfLeadingZeros(value);
		if (atBit > 0) {
			value = value << atBit;
		}
		for (int i = atBit; i < atBit + length; i++) {
			bitSet = bitSet & ~(1 << i);
		}
		return value | bitSet;
	}

	public static boolean isBitOn(int bitSet, int pos) {
		return ((bitSet >> pos) & 1) == 1;
	}
	
	public static boolean isBitOff(int bitSet, int pos) {
		return !isBitOn(bitSet, pos);
	}

	public static int setBitOn(int bitSet, int pos) {
		return bitSet | 1 << pos;
	}

	public static int setBitOff(int bitSet, int pos) {
		return bitSet & ~(1 << pos);
	}
	
	public static int toggleBit(int bitSet, int pos) {
		return bitSet ^ 1 << pos;
	}

	public static boolean isBitOn(long bitSet, int pos) {
		return ((bitSet >> pos) & 1) == 1;
	}
	
	public static boolean isBitOff(long bitSet, int pos) {
		return !isBitOn(bitSet, pos);
	}

	public static long setBitOn(long bitSet, int pos) {
		return bitSet | 1L << pos;
	}

	public static long setBitOff(long bitSet, int pos) {
		return bitSet & ~(1L << pos);
	}
	
	public static long toggleBit(long bitSet, int pos) {
		return bitSet ^ 1L << pos;
	}

	private static int getBitMask(int length) {
		// Two threads may both build the table, but each builds identical contents.
		if (lengthBits == null) {
			buildLengthBits();
		}
		return lengthBits[length];
	}

	private static void buildLengthBits() {
		// Filled before it is published, so another thread sees either null or the whole table.
		int[] bits = new int[32];
		for (int i = 1; i <= 31; i++) {
			bits[i] = createBitStringMask(i);
		}
		lengthBits = bits;
	}

	private static int createBitStringMask(int length) {
		StringBuilder sb = new StringBuilder(32);
		for (int j = 0; j < 32; j++) {
			// Length ones sit at the right end, so length 3 gives 0...0111 = 7. Lengths of 31 or
			// less keep parseInt within positive int range.
			if (j < 32 - length) {
				sb.append("0");
			} else {
				sb.append("1");
			}
		}
		return Integer.parseInt(sb.toString(), 2);
	}

}
