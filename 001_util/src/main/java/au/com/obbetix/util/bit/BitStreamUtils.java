/*
 * Pads or skips bits so that a bit stream lands back on a byte boundary after a given number of
 * bits.
 */
package au.com.obbetix.util.bit;

import java.io.IOException;

public class BitStreamUtils {

    protected static int getRemainder(int numberOfBits) {
    	// Gives the number of bits left to the next multiple of eight. For 13 bits, 13 % 8 = 5 and
    	// 8 - 5 = 3. The outer % 8 turns 8 into 0 when the count is already aligned.
    	return (8-(numberOfBits % 8)) % 8;
    }
    
    protected static void writeRemainder(BitOutputStream bos, int numberOfBitsWritten) throws IOException {
    	int remainder = getRemainder(numberOfBitsWritten);
		for(int i = 0; i < remainder; i++) {
			bos.writeBit(0);
		}
	}
    
    protected static void readRemainder(BitInputStream bis, int numberOfBitsRead) throws IOException {
    	int remainder = getRemainder(numberOfBitsRead);
		for(int i = 0; i < remainder; i++) {
			bis.readBit();
		}
	}
}
