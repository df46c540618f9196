package au.com.obbetix.util.file.ram;

import au.com.obbetix.util.file.FileWriter;
import au.com.obbetix.util.file.FromOffsetBinaryFileReader;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

/**
 * Writes into an in-memory byte array that grows on demand. Word and double-word byte order
 * follows the endian setting, while writeLong always writes the high byte first.
 */
public class ByteArrayFileWriter implements FileWriter {
	private WritableByteArray byteStream;
	// BIG_ENDIAN writes the high byte first, any other value the low byte first
	private short endian = FromOffsetBinaryFileReader.LITTLE_ENDIAN;
	private boolean signed = false;
	private String encoding = "UTF-8";	

	public ByteArrayFileWriter() {
		// Starts with room for 32 bytes; with no maxBufferSize each growth step is exactly the
		// size requested.
		byteStream = new WritableByteArray(32);
	}

	public ByteArrayFileWriter(int initialCapacity) {
		byteStream = new WritableByteArray(initialCapacity);
	}	

	/**
	 * maxBufferSize caps the doubled size the array grows to, but a write that needs more still
	 * gets exactly what it needs.
	 */
	public ByteArrayFileWriter(int initialCapacity, int maxBufferSize) {
		byteStream = new WritableByteArray(initialCapacity, maxBufferSize);
	}	
	
	/**
	 * Returns a copy cut to the pointer, so bytes past the pointer are left out after a seek back.
	 */
	public byte[] getBytes() {
		return byteStream.getBytes();
	}

	/**
	 * Returns the backing array itself, which may be longer than the written data and is replaced
	 * when it grows.
	 */
	public byte[] getByteBuffer() {
		return byteStream.buf;
	}	
	
	public long getPointer() throws IOException {
		return byteStream.pointer;
	}
	
	public void seek(long position) throws IOException {
		byteStream.seek((int)position);
	}
	
	public void setEndian(short endianess) throws IllegalArgumentException {
		this.endian = endianess;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}	
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}	
	
	public void write(byte[] buffer) throws IOException {
		// Grows once up front so the loop does not reallocate per byte.
		byteStream.ensureIncreasedCapacity(buffer.length);
		for(byte b : buffer){
			byteStream.write(b);
		}
	}
	
	public void write(byte[] buffer, int offset, int length) throws IOException {
		byteStream.ensureIncreasedCapacity(length);
		for(int i=offset;i<offset+length;i++){
			byteStream.write(buffer[i]);
		}	
	}
	
	/**
	 * Pads with zero bytes up to length bytes, e.g. "ab" with length 5 gives 'a','b',0,0,0.
	 * Bytes come from the encoding field, and a longer string is cut to length bytes.
	 */
	public void writeFixedString(String str, int length) throws IOException {
		byte[] bytes = str.getBytes(StringUtils.isEmpty(encoding) ? "UTF-8" : encoding);
		write(bytes, 0, Math.min(bytes.length, length));
	
		int i = length - bytes.length;
		while (i-- > 0) {
			byteStream.write(0);
		}
	}	
	
	public void writeLengthPrefixString(String str) throws IOException {
		// The prefix is a single byte counting the encoded bytes, so at most 255 are written.
		byte[] bytes = str.getBytes(StringUtils.isEmpty(encoding) ? "UTF-8" : encoding);
		int length = Math.min(bytes.length, 255);
		byteStream.write(length);
		write(bytes, 0, length);
	}
	
	public void writeFixedZeroString(String str, int length) throws IOException {
		writeFixedString(str, length);
	}	
	
	public void writeZeroString(String str) throws IOException {
		// One byte per character, its low 8 bits, then the zero byte, as StandardBinaryFile writes.
		for (int i = 0; i < str.length(); i++) {
			byteStream.write(str.charAt(i));
		}
		byteStream.write(0);
	}	
	
	public void writeByte(short b) throws IOException {
		// Only the low 8 bits are kept.
		byteStream.write((byte)b);
	}

	public void writeWord(int val) throws IOException {
		byteStream.ensureIncreasedCapacity(2);
		if(endian == FromOffsetBinaryFileReader.BIG_ENDIAN){
			// Only the low 16 bits are written, e.g. 0x1234 gives 12 34 with BIG_ENDIAN and 34 12
			// otherwise.
			byteStream.write((val & 0xFF00) >> 8);
			byteStream.write((val & 0x00FF));
		}
		else{
			byteStream.write((val & 0x00FF));
			byteStream.write((val & 0xFF00) >> 8);
		}
	}
	
	public void writeDWord(long d) throws IOException {
		byteStream.ensureIncreasedCapacity(4);
		if(endian == FromOffsetBinaryFileReader.BIG_ENDIAN){
			// Only the low 32 bits of d are written. write keeps just the low 8 bits, so sign
			// extension from >> has no effect.
			byteStream.write(((int)(d & 0xFF000000))>>24);
			byteStream.write(((int)(d & 0x00FF0000))>>16);
			byteStream.write(((int)(d & 0x0000FF00))>>8);
			byteStream.write((int)(d & 0x000000FF));	
		}else{
			byteStream.write((int)(d & 0x000000FF));	
			byteStream.write(((int)(d & 0x0000FF00))>>8);
			byteStream.write(((int)(d & 0x00FF0000))>>16);
			byteStream.write(((int)(d & 0xFF000000))>>24);	
		}
	}
	
	public void writeLong(long val) throws IOException {
		byteStream.ensureIncreasedCapacity(8);
		// Always high byte first, whatever the endian setting.
		byteStream.write((byte)((val >>> 56) & 0xFF));
		byteStream.write((byte)((val >>> 48) & 0xFF));
		byteStream.write((byte)((val >>> 40) & 0xFF));
		byteStream.write((byte)((val >>> 32) & 0xFF));
		byteStream.write((byte)((val >>> 24) & 0xFF));
		byteStream.write((byte)((val >>> 16) & 0xFF));
		byteStream.write((byte)((val >>> 8) & 0xFF));
		byteStream.write((byte)((val >>> 0) & 0xFF));
	}

	/**
	 * pointer is the next write position and also the length getBytes copies.
	 */
	private static class WritableByteArray {
		/**
		 * The buffer where data is stored.
		 */
		protected byte buf[];

		/**
		 * The current pointer to the buffer
		 */
		protected int pointer;
		
		/**
		 * The maximum size we're able to grow the byte buffer to
		 */
		protected int maxBufferSize;		

		/**
		 * Creates a new byte array output stream, with a buffer capacity of the
		 * specified size, in bytes.
		 *
		 * @param   size   the initial size.
		 * @exception  IllegalArgumentException if size is negative.
		 */
		public WritableByteArray(int size) {
			this(size, 0);
		}
		
		/**
		 * Creates a new byte array output stream, with a buffer capacity of the
		 * specified size, in bytes.
		 *
		 * @param   size   the initial size.
		 * @exception  IllegalArgumentException if size is negative.
		 */
		public WritableByteArray(int size, int maxBufferSize) {
			if (size < 0) {
				throw new IllegalArgumentException("Negative initial size: "
						+ size);
			}
			buf = new byte[size];
			this.maxBufferSize = maxBufferSize;
		}
		
		/**
		 * Change the pointer of the buffer
		 * @param position
		 */
		public void seek(int position){
			pointer = position;
		}
		
		public byte[] getBytes() {
			return Arrays.copyOf(buf, pointer);
		}	
		
		public void write(int b) {
	        int newPointer = pointer + 1;
	        if (newPointer > buf.length) {
	            // Grows to at least one byte past the pointer.
	            buf = Arrays.copyOf(buf, Math.max(guessAppropriateNewBufferSize(), newPointer));
	        }
	        buf[pointer] = (byte) b;
	        pointer = newPointer;
	    }
		
		public void precreateCapacity(int capacity) {
			if(buf.length < capacity){
				buf = Arrays.copyOf(buf, Math.max(guessAppropriateNewBufferSize(), capacity));
			}
		}
		
		public void ensureIncreasedCapacity(int increase) {
			if(buf.length < pointer + increase){
				buf = Arrays.copyOf(buf, Math.max(guessAppropriateNewBufferSize(), pointer + increase));
			}
		}
		
		private int guessAppropriateNewBufferSize() {
			// Doubles the length up to maxBufferSize, e.g. 32 with a maximum of 1000 gives 64. A
			// maximum of 0 gives 0, so callers' Math.max makes it the exact needed size.
			return Math.min(buf.length << 1, maxBufferSize);
		}
	}
}
