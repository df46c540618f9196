/*
 * Steps through a RamFileReader from a starting offset, keeping its own position while every read
 * and setting goes to the shared reader. Each read calls the reader at the current position and
 * then, in a finally block, moves the position on by the bytes the value takes, so it moves even
 * when the read throws.
 */
package au.com.obbetix.util.file.ram;

import au.com.obbetix.util.file.FromOffsetBinaryFileReader;

import java.io.IOException;

public class RamOffsetFileReader implements FromOffsetBinaryFileReader {
	/**
	 * Absolute offset of the next read; seek sets it with no range check.
	 */
	private long pointer;
	private RamFileReader reader;

	public RamOffsetFileReader(long offset, RamFileReader ramFileReader) {
		reader = ramFileReader;
		pointer = offset;
	}

	public void setEndian(short endianess) throws IllegalArgumentException {
		// Changes the shared reader, so every offset reader made from it sees the new setting.
		reader.setEndian(endianess);
	}

	public void setSigned(boolean signed) {
		reader.setSigned(signed);
	}

	public void setEncoding(String encoding) {
		reader.setEncoding(encoding);
	}

	public long getPointer() throws IOException {
		return pointer;
	}
	
	public void seek(long position) throws IOException{
		pointer = position;
	}

	public String readFixedTrimmedString(int length) throws IOException {
		// Trimming comes after the read, so the position still moves by the full length.
		return readFixedString(length).trim();
	}

	public String readFixedString(int length) throws IOException {
		try {
			return reader.readFixedString(pointer,length);
		} finally {
			pointer += length;
		}
	}

	public int readWord() throws IOException {
		try {
			return reader.readWord(pointer);
		} finally {
			pointer += 2;
		}
	}

	public long readDWord() throws IOException {
		try {
			// Signed or unsigned per the shared reader, e.g. 0xFFFFFFFF gives -1 or 4294967295.
			return reader.readDWord(pointer);
		} finally {
			pointer += 4;
		}
	}

	public double readDouble() throws IOException {
		try {
			return reader.readDouble(pointer);
		} finally {
			pointer += 8;
		}
	}

	public float readFloat() throws IOException {
		try {
			return reader.readFloat(pointer);
		} finally {
			pointer += 4;
		}
	}

	public long readLong() throws IOException {
		try {
			return reader.readLong(pointer);
		} finally {
			pointer += 8;
		}
	}

	public void read(byte[] buffer) throws IOException {
		// Fills the caller's array from a fresh copy, moving the position by buffer.length.
		byte[] tmp = read(buffer.length);
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = tmp[i];
		}
	}

	public short readByte() throws IOException {
		try {
			return reader.readByte(pointer);
		} finally {
			pointer += 1;
		}
	}

	public byte[] read(int length) throws IOException {
		try {
			return reader.readBytes(pointer, length);
		} finally {
			pointer += length;
		}
	}
	
	@Override
	public long length() throws IOException {
		// The whole file's length, not what remains after the position.
		return reader.length();
	}
}
