package au.com.obbetix.util.bit;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writing twin of BitInputStream: bits fill a byte least significant first, and each full byte
 * is written through at once.
 */
public class BitOutputStream implements Closeable {

	/** The stream we wrap. */
	private OutputStream out;

	/** The byte being filled. */
	private int buffer;

	/** Points to the next bit to be written. */
	private int nextBit;

	public BitOutputStream(OutputStream out) {
		this.out = out;
	}

	public synchronized void writeBit(int bit) throws IOException {
		if (out == null) {
			throw new IOException("Already closed");
		}
		if (bit != 0) {
			buffer |= 1 << nextBit;
		}
		nextBit++;
		if (nextBit == 8) {
			out.write(buffer);
			buffer = 0;
			nextBit = 0;
		}
	}

	/**
	 * Writes the bits, then pads to the end of the byte as BitInputStream.readBits skips.
	 */
	public void writeBits(boolean[] bits) throws IOException {
		for (boolean bit : bits) {
			writeBit(bit ? 1 : 0);
		}
		BitStreamUtils.writeRemainder(this, bits.length);
	}

	@Override
	public void close() throws IOException {
		out.close();
		out = null;
	}
}
