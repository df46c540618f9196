package au.com.obbetix.util.bit;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Convenience class for reading a single bit at a time. This is significantly
 * slower than reading whole bytes or buffers at once.
 */
public class BitInputStream implements Closeable {
    
	/** The stream we wrap. */
    private InputStream in;
	
	/** The integer value we use as a buffer. */
    private int buffer;
	
	/** Points to the next bit to be read. */
    private int nextBit = 8; 
	
	/**
     * Creates a bit input stream wrapping the given input stream.
     */
    public BitInputStream(InputStream in) {
        this.in = in;
    }    

    /**
     * Read a single bit from the stream, blocking
     * if necessary.
     *
     * @throws java.io.EOFException on reaching end of stream.
     */
    public synchronized int readBit() throws IOException {
        if (in == null) {
            throw new IOException ("Already closed");
        }
        // nextBit equal to 8 means the buffered byte is used up. The initial value of 8 makes the
        // first call fetch a byte.
        if (nextBit == 8) {
        	buffer = in.read();
            // read() returns -1 at end of stream. This becomes an EOFException, so callers only
            // ever get 0 or 1.
            if (buffer == -1) {
            	throw new EOFException();
            }
            nextBit = 0;
        }
        // Bits come out least significant first: bit 0 of each byte is returned before bit 1.
        int bit = buffer & (1 << nextBit);
        nextBit++;

        if (bit == 0) return 0;
        return 1;
    }

    /**
     * Closes this input stream and releases any system resources.
     */
    @Override
    public void close() throws IOException {
        // After this, in is null, so any further readBit throws "Already closed", and a second close
        // does nothing.
        if (in != null) {
            in.close();
            in = null;
        }
    }
    
    /**
     * Read the specified number of bits and then read the remainder of the
     * byte by default.
     */
    public boolean[] readBits(int numberOfBitsToRead) throws IOException {
		return readBits(numberOfBitsToRead, true);
	}

	/**
	 * Read the specified number of bits and then, optionally read the remainder
	 * of the byte if untilEndOfByte is true.
	 */
    public boolean[] readBits(int numberOfBitsToRead, boolean untilEndOfByte) throws IOException {
		boolean[] result = new boolean[numberOfBitsToRead];
		for (int i = 0; i < numberOfBitsToRead; i++) {
			result[i] = readBit() == 1;
		}
		// Discards padding after the requested bits, counted by getRemainder. For example, 3 bits
		// read means 5 more are skipped.
		if (untilEndOfByte) {
			BitStreamUtils.readRemainder(this, numberOfBitsToRead);
		}
		return result;
	}
}
