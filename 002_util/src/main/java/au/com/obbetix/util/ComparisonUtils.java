package au.com.obbetix.util;

public class ComparisonUtils {
	/**
	 * Does a crude comparison between byte arrays. Basically compares the byte arrays in a similar
	 * fashion as done in a sort() on a String. Goes along each byte and does a comparison if
	 * one array has a greater value at index point x. 
	 * 
     * @param first is the first array in the comparison
     * @param second is the second array in the comparison
     * 
     * @return <b>-1</b> if <code>first</code> is shorter than <code>second</code>,
     * <b>+1</b> if it is longer.
     * <br>For arrays of equal length, the difference of the first differing bytes
     * (negative if <code>first</code> is smaller, positive if greater).
     * <br><b>0</b> if both are equal
     */
    public static int compareByteArrays(byte[] first, byte[] second) {
    	int firstLength = first.length;
    	int secondLength = second.length;

    	// Length decides before content, so {9} against {0, 0} returns -1 even though 9 is larger.
    	// A null array throws NullPointerException here.
    	if (firstLength < secondLength){
    		return -1;
    	}
    	else if (secondLength < firstLength) {
    		return 1;
    	}

    	// If we get to here we know both arrays are equal in length
    	
    	for (int i=0;i<firstLength;i++){
    		// Bytes are signed, so the difference stays within -255..255 and cannot overflow; 1
    		// minus -1 gives 2, and -128 orders below 0.
    		int result = first[i]-second[i];
    		if (result!=0){
    			return result;
    		}
    	}

    	// If we get to here the arrays are equal.
    	return 0;
    }

}
