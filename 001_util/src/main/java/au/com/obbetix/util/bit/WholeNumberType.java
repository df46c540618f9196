/*
 * Picks the smallest of three width tags that fits given whole numbers, and encodes each tag as
 * two bits. A static map, filled when the class loads, decodes those two bits back to the tag.
 */
package au.com.obbetix.util.bit;

import java.util.HashMap;
import java.util.Map;

public enum WholeNumberType {
	
	SHORT(new boolean[] { false, false }), 
	INT(new boolean[] { false, true }), 
	LONG(new boolean[] { true, false });
	
	boolean[] bitRepresentation;
	
	/**
	 * Keyed by getKey of the two bits: SHORT is 0, INT is 1 and LONG is 2. Key 3 has no entry, so
	 * decoding (true, true) returns null.
	 */
	static Map<Integer, WholeNumberType> bitsToDataType = new HashMap<>();
	
	static {
		for (WholeNumberType numberType : values()) {
			bitsToDataType.put(getKey(numberType.bitRepresentation[0], numberType.bitRepresentation[1]), numberType);
		}
	}

	private WholeNumberType(boolean[] bitRepresentation) {
		this.bitRepresentation = bitRepresentation;
	}
	
	public boolean[] get2BitRepresentation() {
		return bitRepresentation;
	}
	
	/**
	 * Finds the smallest data type capable of storing all the number values given.
	 */
	public static WholeNumberType getMinimalType(long[] numbers) {
		WholeNumberType result = WholeNumberType.SHORT;
		// Keeps the widest type seen and stops at the first LONG, since nothing is wider. An empty
		// array yields SHORT.
		for (long price : numbers) {
			WholeNumberType resultForNumber = getMinimalType(price);
			if (resultForNumber == WholeNumberType.LONG) {
				result = resultForNumber;
				break;
			} else if (resultForNumber == WholeNumberType.INT) {
				result = resultForNumber;
			}
		}
		return result;
	}

	/**
	 * Finds the smallest data type capable of storing this number.
	 */
	public static WholeNumberType getMinimalType(long number) {
		WholeNumberType result = WholeNumberType.SHORT;
		// Only upper bounds are compared. So 40000 gives INT, 3000000000 gives LONG, and anything
		// at or below Short.MAX_VALUE, including every negative number, gives SHORT.
		if (number > Short.MAX_VALUE && number <= Integer.MAX_VALUE) {
			result = WholeNumberType.INT;
		} else if (number > Integer.MAX_VALUE) {
			result = WholeNumberType.LONG;
		}
		return result;
	}

	public static WholeNumberType getWholeNumberType(boolean bit1, boolean bit2) {
		return bitsToDataType.get(getKey(bit1, bit2));
	}

	protected static int getKey(boolean bit1, boolean bit2) {
		return (bit1 ? 1 : 0) * 2 + (bit2 ? 1 : 0);
	}
}
