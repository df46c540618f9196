package au.com.obbetix.util.file.MemoryMapped;

import au.com.obbetix.util.file.FromOffsetBinaryFileReader;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Decodes numbers and strings from byte arrays using file-wide endian, sign and encoding settings.
 * Subclasses supply the bytes through createFileReadBuffer.
 */
public abstract class GenericMemoryFile {
	
	/**
	 * BIG_ENDIAN reads the most significant byte first; any other value reads least significant
	 * first. Only BIG_ENDIAN or LITTLE_ENDIAN can be set, and LITTLE_ENDIAN is the default.
	 */
	protected int _endian = FromOffsetBinaryFileReader.LITTLE_ENDIAN;
	protected boolean _signed = false;
	protected String encoding="UTF-8";

	/**
	 * Set the default endian of the file
	 *
	 * @param endian
	 *            int Either FromOffsetBinaryFileReader.BIG_ENDIAN (1) or
	 *            FromOffsetBinaryFileReader.LITTLE_ENDIAN (2)
	 * @throws IllegalArgumentException
	 *             if the endian is not recognised/not valid
	 */
	public void setEndian(short endian) throws IllegalArgumentException {
		if (endian == FromOffsetBinaryFileReader.BIG_ENDIAN || endian == FromOffsetBinaryFileReader.LITTLE_ENDIAN) {
			_endian = endian;
		} else {
			throw new IllegalArgumentException(
					"Must be FromOffsetBinaryFileReader.LITTLE_ENDIAN or FromOffsetBinaryFileReader.BIG_ENDIAN");
		}
	}

	/**
	 * Set whether numeric reads should default to signed
	 *
	 * @param signed
	 *            boolean Set whether Numeric reads use signed or unsigned
	 *            values. Defaults to unsigned
	 */
	public void setSigned(boolean signed) {
		this._signed = signed;
	}

	/**
	 * Set the encoding of the file
	 *
	 * @param encoding
	 *            String The encoding as accepted by the String constructor
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String readFixedTrimmedString(byte[] byteBuffer, int offset, int length) throws IOException
    {
        return readFixedString(byteBuffer,offset,length).trim();
    }

    public String readFixedString(byte[] byteBuffer, int offset, int length) throws IOException
    {
		//Just guard aginst the encoding being set to null or ""
		if (StringUtils.isEmpty(encoding))
			encoding="UTF-8";
		// A read running past the array returns only the bytes that remain. For example, a 10-byte
		// array read at offset 8 for length 5 decodes 2 bytes. An offset beyond the end gives "".
		if (byteBuffer.length < offset+length){
			if(offset>byteBuffer.length)
				return "";
			return new String(byteBuffer,offset, byteBuffer.length-offset,encoding);
		}else{
			return new String(byteBuffer,offset, length,encoding);
		}
    }


	/**
	 * Reads 2 bytes from the buffer starting at the given offset, in the
	 * byte order previously set using setEndian.
	 *
	 * @return int The two bytes interpreted as a 16-bit number, signed if
	 *         setSigned(true) was called.
	 * @throws java.io.IOException
	 *             if there is an error accessing the file data
	 */
	public int readWord(byte[] byteBuffer, int offset) throws IOException {
		int result;
		if (this._endian == FromOffsetBinaryFileReader.BIG_ENDIAN)
			result = (readUnsignedByte(byteBuffer,offset) << 8
					| readUnsignedByte(byteBuffer,offset + 1));
		else
			result = (readUnsignedByte(byteBuffer,offset) | readUnsignedByte(byteBuffer,offset + 1) << 8);

		if (this._signed) {
			// Two's complement: 0xFFFE gives -(65536-65534) = -2.
			if ((result & 0x8000) == 32768) {
				result = -(65536 - result);
			}
		}
		return result;
	}


	/**
	 * Reads 4 bytes from the buffer starting at the given offset, in the
	 * byte order previously set using setEndian.
	 *
	 * @return long The four bytes interpreted as a 32-bit number, signed if
	 *         setSigned(true) was called.
	 * @throws java.io.IOException
	 *             if there is an error accessing the file data
	 */
	public long readDWord(byte[] byteBuffer, int offset) throws IOException {

		long result;
		if (this._endian == FromOffsetBinaryFileReader.BIG_ENDIAN)
			result = ((long) readUnsignedByte(byteBuffer,offset) << 24
					| readUnsignedByte(byteBuffer,offset + 1) << 16
					| readUnsignedByte(byteBuffer,offset + 2) << 8 | readUnsignedByte(byteBuffer,offset + 3));
		else
			result = (readUnsignedByte(byteBuffer,offset) | readUnsignedByte(byteBuffer,offset + 1) << 8
					| readUnsignedByte(byteBuffer,offset + 2) << 16 | (long) readUnsignedByte(byteBuffer,offset + 3) << 24);

		if (this._signed) {
			// Two's complement over 32 bits: 0xFFFFFFFF gives -(4294967296-4294967295) = -1.
			if ((result & 0x80000000L) == 2147483648L) {
				result = -(4294967296L - result);
			}
		}
		return result;
	}

	/**
	 * Reads the byte at the given offset, signed if setSigned(true) was called, so 0xFF gives -1
	 * or 255.
	 */
	public short readByte(byte[] byteBuffer, int offset) {
		return _signed ? byteBuffer[offset] : (short) readUnsignedByte(byteBuffer, offset);
	}

	/**
	 * Reads the byte at the given offset as an unsigned value
	 *
	 * @return int The byte interpreted as an unsigned 8-bit number.
	 */
	 public int readUnsignedByte(byte[] byteBuffer, int offset) {
		// Masking removes the sign extension of a Java byte, so 0xFF gives 255, not -1.
		return byteBuffer[offset] & 0xFF;
	}

	/**
	 * Reads the 4 bytes at the given offset as a single precision floating
	 * point number (float) in IEEE 754 single precision format. The 4 bytes
	 * are arranged according to the byte order set using setEndian.
	 *
	 * @return float The 4 bytes interpreted as a single floating point number.
	 * @throws java.io.IOException
	 *             if there is an error accessing the file data
	 */
	public float readFloat(byte[] byteBuffer, int offset) throws IOException {
		short byte0 = (short) readUnsignedByte(byteBuffer,offset);
		short byte1 = (short) readUnsignedByte(byteBuffer,offset + 1);
		short byte2 = (short) readUnsignedByte(byteBuffer,offset + 2);
		short byte3 = (short) readUnsignedByte(byteBuffer,offset + 3);

		int bits = 0;
		if (this._endian == FromOffsetBinaryFileReader.BIG_ENDIAN) {
			bits = byte3 + (byte2 << 8) + (byte1 << 16) + (byte0 << 24);
		} else {
			bits = byte0 + (byte1 << 8) + (byte2 << 16) + (byte3 << 24);
		}
		return Float.intBitsToFloat(bits);
	}

	/**
	 * Reads the 8 bytes at the given offset as a double precision floating
	 * point number (double) in IEEE 754 double precision format. The 8 bytes
	 * are arranged according to the byte order set using setEndian.
	 *
	 * @return double The 8 bytes interpreted as a double precision floating
	 *         point number.
	 * @throws java.io.IOException
	 *             if there is an error accessing the file data
	 */
	public double readDouble(byte[] byteBuffer, int offset) throws IOException {
		// The bytes are held as long because int shifts wrap at 32, so bytes[4] << 32 would not
		// move as an int.
		long[] bytes = new long[8];
		for (int i = 0; i < 8; i++) {
			bytes[i] = readUnsignedByte(byteBuffer,offset+i);
		}
		long bits = 0;
		if (this._endian == FromOffsetBinaryFileReader.BIG_ENDIAN) {
			bits = bytes[7] + (bytes[6] << 8) + (bytes[5] << 16)
					+ (bytes[4] << 24) + (bytes[3] << 32) + (bytes[2] << 40)
					+ (bytes[1] << 48) + (bytes[0] << 56);
		} else {
			bits = bytes[0] + (bytes[1] << 8) + (bytes[2] << 16)
					+ (bytes[3] << 24) + (bytes[4] << 32) + (bytes[5] << 40)
					+ (bytes[6] << 48) + (bytes[7] << 56);
		}
		return Double.longBitsToDouble(bits);
	}

	/**
	 * Reads the 4 bytes at the given offset as a 32-bit integer, most
	 * significant byte first, regardless of the endian setting.
	 *
	 * @return int The 4 bytes interpreted as an integer.
	 * @throws java.io.IOException
	 *             if there is an error accessing the file data
	 */

	public int readInt(byte[] byteBuffer, int offset) throws IOException {
		int ch1 = this.readUnsignedByte(byteBuffer,offset);
		int ch2 = this.readUnsignedByte(byteBuffer,offset + 1);
		int ch3 = this.readUnsignedByte(byteBuffer,offset + 2);
		int ch4 = this.readUnsignedByte(byteBuffer,offset + 3);
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new IllegalAccessError("Invalid Integer!");
		return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}

	/**
	 * Reads the 8 bytes at the given offset as a 64-bit long integer, most
	 * significant byte first, regardless of the endian setting.
	 *
	 * @return long The 8 bytes interpreted as a long.
	 * @throws java.io.IOException
	 *             if there is an error accessing the file data
	 */
	public long readLong(byte[] byteBuffer, int offset) throws IOException {
		// The low half is masked to unsigned, so its top bit is not sign-extended into the high
		// half.
		return ((long) readInt(byteBuffer,offset) << 32)
				+ (readInt(byteBuffer,offset + 4) & 0xFFFFFFFFL);
	}
	
	/**
	 * Returns the bytes starting at offset. It may return fewer than length near the end of the
	 * file, or null.
	 */
	public abstract byte[] createFileReadBuffer(long offset, int length);

    public abstract long length() throws IOException;

}
