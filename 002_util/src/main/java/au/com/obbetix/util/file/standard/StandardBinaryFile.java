package au.com.obbetix.util.file.standard;

import au.com.obbetix.util.file.FileWriter;
import au.com.obbetix.util.file.FromOffsetBinaryFileReader;
import au.com.obbetix.util.file.PositionAndLength;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.lang.StringUtils;

/**
 * Standard implementation of a Binary File.
 *
 */
public class StandardBinaryFile implements FromOffsetBinaryFileReader, FileWriter {
	
	/** "Real" file. */
	protected RandomAccessFile _file;
	/** Endian state. */
	protected short _endian;
	/** Signed/Unsigned state. */
	protected boolean _signed;
	
	/** Encoding for Strings */
	protected String encoding;
	
	/**
	 * A new handle reads little-endian and unsigned. Encoding stays null until set, and
	 * readFixedString then falls back to UTF-8.
	 */
	public StandardBinaryFile(RandomAccessFile file) {
		_file = file;
		_endian = LITTLE_ENDIAN;
		_signed = false;
	}
	
	/**
	 *	This method sets the endian.
	 *	@param endian FromOffsetBinaryFileReader.LITTLE_ENDIAN or FromOffsetBinaryFileReader.BIG_ENDIAN.
	 */
	public void setEndian(short endian) throws IllegalArgumentException {
		if ((endian != LITTLE_ENDIAN) && (endian != BIG_ENDIAN))
			throw new IllegalArgumentException("Must be FromOffsetBinaryFileReader.LITTLE_ENDIAN or FromOffsetBinaryFileReader.BIG_ENDIAN");
		_endian = endian;
	}
	
	/**
	 *	Returns endian type.
	 *	@return Endian.
	 */	
	public int getEndian() {
		return _endian;
	}	
	
	/**
	 *	Sets signed state.
	 *	@param signed True for signed, false for unsigned.
	 */
	public void setSigned(boolean signed) {
		this._signed = signed;
	}
	
	/**
	 *	Returns signed state.
	 *	@return Signed or unsigned.
	 */	
	public boolean getSigned() {
		return _signed;
	}	
	
	/**
	 * Sets the encoding to use (UTF-8 or UTF-16 for example) 
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Gets current encoding
	 */
	public String getEncoding() {
		return this.encoding;
	}
	
	/**
	 *	Returns current file pointer.
	 *	@return Pointer.
	 */	
	public long getPointer() throws IOException {
		return _file.getFilePointer();
	}
	
	/**
	 *	Moves randomaccessfile to a given point in the file.
	 * @param position Position to seek to.
	 * @throws IOException.
	 */	
	public void seek(long position) throws IOException {
		_file.seek(position);
	}
	
	public void write(byte[] buffer) throws IOException {
		_file.write(buffer);
	}
	
	public void write(byte[] buffer, int offset, int length) throws IOException {
		_file.write(buffer, offset, length);
	}

	public void read(byte[] buffer) throws IOException {
		_file.read(buffer);
	}
	
	public byte[] read(int length) throws IOException {
		byte[] bytes = new byte[length];
		_file.read(bytes);
		return bytes;
	}
	
	public String readFixedTrimmedString(int length) throws IOException {
		return readFixedString(length).trim();
	}

	/**
	 *	Reads a fixed string of data.
	 *	@param length Length of string.
	 * @return String required.
	 * @throws IOException
	 */	
	public String readFixedString(int length) throws IOException {
		byte[] bytes = new byte[length];
		_file.read(bytes);
		// A null or empty encoding becomes UTF-8 and is stored in the field, so getEncoding
		// returns "UTF-8" after the first fixed read.
		if (StringUtils.isEmpty(encoding)) encoding = "UTF-8";
		return new String(bytes, encoding);
	}
	
	/**
	 *	Writes a string to a fixed point in file.
	 *	@param str String to write.
	 * @param length
	 */
	public void writeFixedString(String str, int length) throws IOException {
		// The bytes are in the encoding readFixedString decodes with, and truncation and padding
		// count those bytes.
		if (StringUtils.isEmpty(encoding)) encoding = "UTF-8";
		byte[] bytes = str.getBytes(encoding);
		_file.write(bytes, 0, Math.min(bytes.length, length)); // Truncate!
		int i = length - bytes.length;
		while (i-- > 0) _file.write(0);
	}
	
	/**
	 *	Reads a string with the length being the first byte in the length
	 * @return String required.
	 * @throws IOException
	 */	
	public String readLengthPrefixString() throws IOException {
		// The prefix is one unsigned byte, so the string is 0 to 255 bytes long.
		short len = readUnsignedByte();
		return readFixedString(len);
	}
	
	
	/**
	 *	Writes a string with the length being the first byte in the string
	 *	@param str String to write.
	 */
	public void writeLengthPrefixString(String str) throws IOException {
		// The prefix counts the bytes in the encoding readLengthPrefixString decodes with. One byte
		// holds at most 255, so a longer string is cut to its first 255 bytes.
		if (StringUtils.isEmpty(encoding)) encoding = "UTF-8";
		byte[] bytes = str.getBytes(encoding);
		int length = Math.min(bytes.length, 255);
		writeByte((short) length);
		_file.write(bytes, 0, length);
	}
	
	/**
	 *	Reads a fixed string of data with delimiter of <code>/0</code>.
	 *	@param length Length of string (to be cropped back to <code>/0</code>) (does not include delimiter!).
	 * @return String required.
	 * @throws IOException
	 */	
	public String readFixedZeroString(int length) throws IOException {
		// Read in fixed string.
		String rtn = readFixedString(length);
		// Crop.
		int i = rtn.indexOf(0);
		// The crop is at the first NUL character, but all length bytes have already been consumed
		// from the file.
		if (i != -1) rtn = rtn.substring(0, i);
		return rtn;
	}
	
	/**
	 *	Writes a fixed-length string, with the rest of the string void.
	 *	@param str String to write.
	 *	@param length Length to write (includes delimiter).
	 *	@throws IOException.
	 */
	public void writeFixedZeroString(String str, int length) throws IOException {
		writeFixedString(str, length);
	}

	
	/**
	 *	Reads a variable unlength string delimited by '/0'.
	 * @return String required.
	 * @throws IOException
	 */	
	public String readZeroString() throws IOException {
		String rtn = "";
		char ch;
		do {
			// Each byte becomes one char in the range 0 to 255 with no encoding applied. At end of
			// file the characters read so far are returned, which is empty if none were read.
			int value = _file.read();
			// Stop at end of file.
			if (value == -1) break;
			ch = (char) value;
			if (ch == 0) break;
			rtn += ch;
		} while (ch != 0);
		return rtn;
	}
	
	/**
	 *	Write a string plus delimiter.
	 *	@param str String to write.
	 * @throws IOException
	 */		
	public void writeZeroString(final String str) throws IOException {
		// write(int) keeps only the low 8 bits of each char, so this mirrors readZeroString byte
		// for byte.
		for (int i = 0; i < str.length(); i++) _file.write(str.charAt(i));
		writeByte((short) 0);
	}
	
	/**
	 *	Reads in an unsigned byte from the Binary Source.
	 * @throws IOException.
	 */
	protected short readUnsignedByte() throws IOException {
		// Masking gives 0 to 255 whatever the signed state, so the multi-byte readers can assemble
		// raw bits before applying any sign.
		return (short) (_file.readByte() & 0xff);
	}
	
	/**
	 *	Reads in a single byte from the Binary Source (signed or unsigned, per the signed state).
	 * @throws IOException.
	 */
	public short readByte() throws IOException {
		// Signed gives -128 to 127, unsigned gives 0 to 255.
		if (_signed)
			return (short) _file.readByte();
		else
			return (short) _file.readUnsignedByte();
	}
	
	/**
	 * Write a byte
	 */
	public void writeByte(short b) throws IOException {
		_file.write(b & 0xff);
	}
	
	/**
	 *	Returns the next word in the stream.
	 *	@return Word.
	 * @throws IOException.
	 */
	public int readWord() throws IOException {
		// Next bytes in.
		short a = readUnsignedByte();
		short b = readUnsignedByte();
		// Build word based on endianess.
		int rtn;
		// Bytes 0x12 then 0x34 give 0x1234 big-endian and 0x3412 little-endian. When signed,
		// 0xFFFE becomes -(65536 - 65534) = -2.
		if (_endian == BIG_ENDIAN)
			rtn = (a << 8) | b;
		else
			rtn = a | (b << 8);
		// Signed check.
		if ((_signed) && ((rtn & 0x8000) == 0x8000)) rtn = -(65536 - rtn);

		return rtn;
	}
	
	/**
	 * Writes word (2 bytes) without sign
	 */
	public void writeWord(int word) throws IOException {
		// Only the low 16 bits are written and sign is ignored, so -2 writes 0xFFFE.
		if (_endian == BIG_ENDIAN) {
			_file.write((word & 0xff00) >> 8);
			_file.write(word  & 0xff);
		} else {
			_file.write(word  & 0xff);
			_file.write((word & 0xff00) >> 8);
		}
	}
	
	/**
	 *	Returns the next double word in the stream.
	 *	@return Double word.
	 * @throws IOException.
	 */
	public long readDWord() throws IOException {
		// Next bytes in.
		short a = readUnsignedByte();
		short b = readUnsignedByte();
		short c = readUnsignedByte();
		short d = readUnsignedByte();
		// Build word based on endianess.
		long rtn;
		// The long casts stop a << 24 from spilling into the int sign bit. When signed, 0xFFFFFFFF
		// becomes -(0x100000000 - 0xFFFFFFFF) = -1.
		if (_endian == BIG_ENDIAN)
			rtn = ((long) a << 24) | ((long) b << 16) | ((long) c << 8) | d;
		else
			rtn = a | ((long) b << 8) | ((long) c << 16) | ((long) d << 24);
	
		// Signed check.
		if ((_signed) && ((rtn & 0x80000000L) == 0x80000000L)) rtn = -(0x100000000L - rtn);

		return rtn;
	}
	
	/**
	 * Write DWORD (4 bytes) without sign
	 */
	public void writeDWord(long dword) throws IOException {
		if (_endian == BIG_ENDIAN) {
			// write(int) keeps only the low 8 bits of each argument, so each call emits exactly
			// one byte.
			_file.write((int) ((dword & 0xff000000) >> 24));
			_file.write((int) ((dword & 0xff0000) >> 16));
			_file.write((int) ((dword & 0xff00) >> 8));
			_file.write((int) (dword  & 0xff));
		} else {
			_file.write((int) (dword  & 0xff));
			_file.write((int) ((dword & 0xff00) >> 8));
			_file.write((int) ((dword & 0xff0000) >> 16));
			_file.write((int) ((dword & 0xff000000) >> 24));
		}
	}	
	
	/**
	 * Advance file to the next specified boundary(if needed)
	 * @throws IOException
	 */
	public void align(int alignment) throws IOException {
		// Pointer 13 with alignment 4 moves to 16. An aligned pointer does not move. An alignment
		// of 0 throws ArithmeticException.
		if (_file.getFilePointer() % alignment > 0) {
			long pos = _file.getFilePointer() / alignment;
			_file.seek((pos + 1) * alignment);
		}
	}
	
	/**
	 *	Reads a float from the current position in the file.
	 */
	public float readFloat() throws IOException {
		// Next bytes in.
		short a = readUnsignedByte();
		short b = readUnsignedByte();
		short c = readUnsignedByte();
		short d = readUnsignedByte();
		// Build integer.
		int bits;
		// Int arithmetic is intended here: a << 24 may set the sign bit, which is part of the
		// float's raw bits. The bytes do not overlap, so + acts like |.
		if (_endian == BIG_ENDIAN)
			bits = d + (c << 8) + (b << 16) + (a << 24);
		else
			bits = a + (b << 8) + (c << 16) + (d << 24);
		// Convert into float.
		return Float.intBitsToFloat(bits);
	}
	
	/**
	 *  Reads in a double (eight bytes) width.
	 */
	public double readDouble() throws IOException {
		// Next bytes in!
		long[] bytes = new long[8];
		// Longs are needed because shifts of 32 or more on an int would wrap the shift count and
		// corrupt the bits.
		for (int i = 0; i < 8; i++) bytes[i] = readUnsignedByte();	
		// Build integer.
		long bits;
		if (_endian == BIG_ENDIAN)
			bits =	bytes[7] +
					(bytes[6] << 8) +
					(bytes[5] << 16) +
					(bytes[4] << 24) +
					(bytes[3] << 32) + 
					(bytes[2] << 40) +
					(bytes[1] << 48) +
					(bytes[0] << 56); 
		else
			bits =	bytes[0] +
					(bytes[1] << 8) + 
					(bytes[2] << 16) +
					(bytes[3] << 24) + 
					(bytes[4] << 32) + 
					(bytes[5] << 40) + 
					(bytes[6] << 48) + 
					(bytes[7] << 56);
		// Parse into double!
		return Double.longBitsToDouble(bits);
	}
	
	/**
	 *	Reads a quad word(8 bytes) in.
	 *	@return quad word.
	 * @throws IOException.
	 */
	public long readLong() throws IOException {
		// RandomAccessFile.readLong is always big-endian and ignores the endian and signed state.
		return _file.readLong();
	}

	/**
	 * Write long value (8 bytes) straight to file
	 */
	public void writeLong(long value) throws IOException {
		// This is always big-endian, matching readLong rather than the endian setting.
		_file.writeLong(value);
	}	
	
	/**
	 *	Reads a line of text.
	 *	@return String.
	 * @throws IOException.
	 */
	public String readLine() throws IOException {
		// RandomAccessFile.readLine maps each byte to one char with no encoding, and returns null
		// at end of file.
		return (_file.readLine());
	}
	
	/**
	 *	Returns the length of the file.
	 *	@return Length.
	 * @throws IOException.
	 */
	public long length() throws IOException {
		return _file.length();
	}
	
	public void writeByte(PositionAndLength positionAndLength, short value) throws IOException {
		seekToPosition(positionAndLength);
		writeByte(value);
	}

	public void writeWord(PositionAndLength positionAndLength, int value) throws IOException {
		seekToPosition(positionAndLength);
		writeWord(value);
	}	

	public void writeLong(PositionAndLength positionAndLength, long value) throws IOException {
		seekToPosition(positionAndLength);
		writeLong(value);
	}	
	
	/**
	 * Seeks the file so that the pointer is at this position in the file.
	 * @param positionAndLength
	 * @throws IOException
	 */
	public void seekToPosition(final PositionAndLength positionAndLength) throws IOException {
		// The seek is skipped when the pointer is already at the position.
		if (this.getPointer() != positionAndLength.getPosition()) this.seek(positionAndLength.getPosition());
	}
	
	/**
	 * Despite the name, this reads one byte, signed or unsigned per the signed state.
	 */
	public short readShort(final PositionAndLength positionAndLength) throws IOException {
		this.seekToPosition(positionAndLength);
		return readByte();
	}

	public int readWord(PositionAndLength positionAndLength) throws IOException {
		this.seekToPosition(positionAndLength);
		return readWord();
	}
	
	public long readLong(PositionAndLength positionAndLength) throws IOException {
		this.seekToPosition(positionAndLength);
		return readLong();
	}
}
