package au.com.obbetix.util.file.standard;

import au.com.obbetix.util.file.FromOffsetBinaryFileReader;

import java.io.IOException;

/**
 * This allows you to read near it's offset in the file, but it still remembers it's position within the file in case you call it's next method.
 *
 */
public class StandardFileOffsetReader implements FromOffsetBinaryFileReader {

	private long pointer;
	private StandardFileReader reader;
	
	/**
	 * Each read borrows a pooled handle from the shared reader at this object's own pointer. The
	 * setters below change the shared reader, so they affect every offset reader made from it.
	 */
	public StandardFileOffsetReader(long pointer, StandardFileReader fileReader) {
		this.reader = fileReader;
		this.pointer = pointer;  
	}
	
	/**
	 *	This method sets the endian.
	 *	@param endian FromOffsetBinaryFileReader.LITTLE_ENDIAN or FromOffsetBinaryFileReader.BIG_ENDIAN.
	 */
	public void setEndian(final short endian) throws IllegalArgumentException {
		reader.setEndian(endian);
	}
	
	/**
	 *	Sets signed state.
	 *	@param signed True for signed, false for unsigned.
	 */
	public void setSigned(boolean signed) {
		reader.setSigned(signed);
	}	
	
	/**
	 * Sets the encoding to use (UTF-8 or UTF-16 for example) 
	 */
	public void setEncoding(String encoding) {
		reader.setEncoding(encoding);
	}	
	
	public long getPointer() throws IOException {
		return this.pointer;
	}
	
	/**
	 * This moves only this object's pointer, and no file I/O happens.
	 */
	public void seek(long position) throws IOException {
		this.pointer = position;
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
	@Override
	public String readFixedString(final int length) throws IOException {
		try {
			return this.reader.readFixedString(pointer, length);
		} finally {  
			// The pointer advances in finally, so a failed read still skips length bytes.
			pointer+=length;
		}
	}	
	
	@Override 
	public int readWord() throws IOException {
		try {
			return this.reader.readWord(pointer);
		} finally {  
			pointer+=2;
		}	
	}
	
	@Override
	public long readDWord() throws IOException {
		try {
			// The shared reader's signed state decides, so an unsigned 0xFFFFFFFF comes back as
			// 4294967295 and a signed one as -1.
			return this.reader.readDWord(pointer);
		} finally {  
			pointer+=4;
		}	
	}
	
	@Override
	public double readDouble() throws IOException {
		try {
			return this.reader.readDouble(pointer);
		} finally {  
			pointer+=8;
		}		
	}

	@Override
	public float readFloat() throws IOException {
		try {
			return this.reader.readFloat(pointer);
		} finally {  
			pointer+=4;
		}		
	}
	
	@Override
	public long readLong() throws IOException {
		try {
			return this.reader.readLong(pointer);
		} finally {  
			pointer+=8;
		}
	}

	@Override
	public short readByte() throws IOException {
		try {
			// This reads one byte, signed or unsigned per the shared reader's state.
			return this.reader.read(pointer);
		} finally {
			pointer+=1;
		}
	}
	
	@Override
	public void read(byte[] buffer) throws IOException {
		// The bytes are copied into the caller's array, and the pointer advances by buffer.length.
		byte[] tmp = read(buffer.length);
		for (int i=0; i < buffer.length; i++) {
			buffer[i] = tmp[i];
		}
	}
	
	@Override
	public byte[] read(int length) throws IOException {
		try {
			return this.reader.readBytes(pointer, length);
		} finally {
			pointer+=length;
		}
	}
	
	public long length() throws IOException {
		return reader.length();
	}
}
