package au.com.obbetix.util.file;

import au.com.obbetix.util.file.MemoryMapped.GenericMemoryFile;
import au.com.obbetix.util.file.ram.ByteArrayFileWriter;
import au.com.obbetix.util.file.standard.StandardBinaryFile;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

/**
 * This class makes it possible to mix reading and writing to a record set. You can write a record, read a little
 * bit later, then write another, and so on.
 * 
 * This is good when you have a record set you're filling, and you need access from the FileWriter interfaces
 * as well as the FromOffsetBinaryFileReader interfaces.
 * 
 * Positions inside the existing file are read and written directly through the file. Positions beyond
 * its end are held in an in-memory buffer, which is appended to the file once it reaches its maximum
 * size or when the file is closed.
 */
public class BufferedStandardBinaryFile implements FileWriter,FromOffsetBinaryFileReader,Closeable{
	private RandomAccessFile raf;
	private StandardBinaryFile binaryFile;
	private ByteArrayFileWriter ramBuffer;
	private InnerMemoryFile ramBufferReader;
	private long realPointer;
	private long lengthOfInnerFile;
	private long maxWritePositionInBuffer;
	private int maxBufferSize;
	
	/**
	 * Creates a new buffered standard binary file.
	 * @param raf A RandomAccessFile to be wrapped inside the class.
	 * @param maxBufferSize The maximum size of the buffer. Once this size is reached, 
	 * the buffer is flushed to the file.
	 */
	public BufferedStandardBinaryFile(RandomAccessFile raf, long maxBufferSize) throws IOException{
		// The cast keeps only the low 32 bits, so a size above Integer.MAX_VALUE does not carry
		// over as given.
		this(raf, (int)maxBufferSize);
	}
	
	/**
	 * Creates a new buffered standard binary file.
	 * @param raf A RandomAccessFile to be wrapped inside the class.
	 * @param maxBufferSize The maximum size of the buffer. Once this size is reached, 
	 * the buffer is flushed to the file.
	 */
	public BufferedStandardBinaryFile(RandomAccessFile raf, int maxBufferSize) throws IOException{
		this.raf=raf;
		ramBuffer = new ByteArrayFileWriter(32, maxBufferSize);
		ramBufferReader = new InnerMemoryFile();
		binaryFile = new StandardBinaryFile(raf);
		// The pointer starts at the end of the existing file, so writes go to the buffer until a
		// seek moves it back into the file.
		lengthOfInnerFile = this.binaryFile.length();
		binaryFile.seek(lengthOfInnerFile);
		realPointer = lengthOfInnerFile;
		this.maxBufferSize=maxBufferSize;
	}
	
	@Override
	public void close() throws IOException{
		// The buffer is flushed first so that bytes held past the end of the file reach the file
		// before it closes; the file closes even if the flush fails.
		try {
			flushBufferToFile();
		} finally {
			raf.close();
		}
	}

	@Override
	public void setEndian(short endian) throws IllegalArgumentException {
		// The file, the buffer and the buffer reader get the same setting, so a value is stored
		// and decodes the same way whichever side holds the position.
		binaryFile.setEndian(endian);
		ramBuffer.setEndian(endian);
		ramBufferReader.setEndian(endian);
	}
	
	@Override
	public void setSigned(boolean signed){
		binaryFile.setSigned(signed);
		ramBuffer.setSigned(signed);
		ramBufferReader.setSigned(signed);
	}

	@Override
	public void setEncoding(String encoding){
		binaryFile.setEncoding(encoding);
		ramBuffer.setEncoding(encoding);
		ramBufferReader.setEncoding(encoding);
	}
	
	@Override
	public void seek(long position) throws IOException{
		movePointerToPosition(position);
	}
	
	@Override
	public long getPointer() throws IOException{
		return realPointer;
	}
	
	@Override
	public void write(byte[] buffer) throws IOException{
		// The target is chosen from the start position only. A write that starts inside the file
		// goes wholly to the file, and incrementPointer moves any part past its end to the buffer.
		if (this.realPointer < this.lengthOfInnerFile)
			binaryFile.write(buffer);
		else
			ramBuffer.write(buffer);
		// The pointer is advanced through movePointerToPosition, which also positions the file or
		// buffer and may flush a full buffer.
		incrementPointer(buffer.length);
	}
	
	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException{
		if (this.realPointer < this.lengthOfInnerFile)
			binaryFile.write(buffer,offset,length);
		else
			ramBuffer.write(buffer,offset,length);
		incrementPointer(length);
	}
	
	@Override
	public void writeFixedString(String str, int length) throws IOException{
		if (this.realPointer < this.lengthOfInnerFile)
			binaryFile.writeFixedString(str, length);
		else
			ramBuffer.writeFixedString(str, length);
		incrementPointer(length);
	}
	
	@Override
	public void writeLengthPrefixString(String str) throws IOException{
		if (this.realPointer < this.lengthOfInnerFile)
			binaryFile.writeLengthPrefixString(str);
		else
			ramBuffer.writeLengthPrefixString(str);
		// One prefix byte plus at most 255 of the string's bytes in the file's encoding, so "abc"
		// advances the pointer by 4.
		incrementPointer(Math.min(str.getBytes(StringUtils.isEmpty(binaryFile.getEncoding()) ? "UTF-8" : binaryFile.getEncoding()).length, 255) + 1);
	}
	
	@Override
	public void writeFixedZeroString(String str, int length) throws IOException {
		if (this.realPointer < this.lengthOfInnerFile)
			binaryFile.writeFixedZeroString(str, length);
		else
			ramBuffer.writeFixedZeroString(str, length);
		incrementPointer(length);
	}
		
	@Override
	public void writeZeroString(String str) throws IOException{
		if (this.realPointer < this.lengthOfInnerFile)
			binaryFile.writeZeroString(str);
		else
			ramBuffer.writeZeroString(str);
		// One byte per character and the zero byte.
		incrementPointer(str.length() + 1);
	}
	
	@Override
	public void writeByte(short b) throws IOException {
		if (this.realPointer < this.lengthOfInnerFile)
			binaryFile.writeByte(b);
		else
			ramBuffer.writeByte(b);
		incrementPointer(1);
	}
	
	@Override
	public void writeWord(int w) throws IOException {
		if (this.realPointer < this.lengthOfInnerFile)
			binaryFile.writeWord(w);
		else
			ramBuffer.writeWord(w);
		incrementPointer(2);
	}
	
	@Override
	public void writeDWord(long d) throws IOException {
		if (this.realPointer < this.lengthOfInnerFile)
			binaryFile.writeDWord(d);
		else
			ramBuffer.writeDWord(d);
		incrementPointer(4);
	}
	
	@Override
	public void writeLong(long value) throws IOException {
		if (this.realPointer < this.lengthOfInnerFile)
			binaryFile.writeLong(value);
		else
			ramBuffer.writeLong(value);
		incrementPointer(8);			
	}
	
	@Override
	public long length() throws IOException{
		// The file length plus the highest position reached in the buffer, so written bytes count
		// before they are flushed.
		return this.lengthOfInnerFile + this.maxWritePositionInBuffer; 
	}
	
	////////////////////////////////////////
	//Begin reader methods
	@Override
	public void read(byte[] buffer) throws IOException{
		if (this.realPointer < this.lengthOfInnerFile)
			binaryFile.read(buffer);
		else{
			// The buffer's own pointer is kept at realPointer minus the file length by
			// movePointerToPosition, so it marks the current read position.
			byte[] bytes = ramBufferReader.createFileReadBuffer(ramBuffer.getPointer(), buffer.length);
			for(int i = 0; i < bytes.length; i++)
				buffer[i] = bytes[i];
		}
		incrementPointer(buffer.length);
	}
	
	@Override
	public byte[] read(int length) throws IOException{
		byte[] bytes;
		if (this.realPointer < this.lengthOfInnerFile)
			bytes = binaryFile.read(length);
		else
			bytes = ramBufferReader.createFileReadBuffer(ramBuffer.getPointer(), length);
		incrementPointer(length);
		return bytes;
	}
	
	@Override
	public double readDouble() throws IOException{
		double d=0;
		if (this.realPointer < this.lengthOfInnerFile)
			d= binaryFile.readDouble();
		else
			d= ramBufferReader.readDouble(ramBuffer.getByteBuffer(), (int)ramBuffer.getPointer());
		incrementPointer(8);
		return d;
	}
		
	@Override
	public long readDWord() throws IOException{
		long l = 0; 
		if (this.realPointer < this.lengthOfInnerFile){
			l=binaryFile.readDWord();
		}
		else{
			l=ramBufferReader.readDWord(ramBuffer.getByteBuffer(), (int)ramBuffer.getPointer());
		}
		incrementPointer(4);
		return l;
	}
	
	@Override
	public String readFixedString(int length) throws IOException{
		String s;
		if (this.realPointer < this.lengthOfInnerFile)
			s = binaryFile.readFixedString(length);
		else
			s = ramBufferReader.readFixedString(ramBuffer.getByteBuffer(), (int)ramBuffer.getPointer(), length);
		incrementPointer(length);
		return s;
	}
	
	@Override
	public String readFixedTrimmedString(int length) throws IOException{
		return this.readFixedString(length).trim();
	}
	
	@Override
	public float readFloat() throws IOException{
		float f = 0.0f;
		if (this.realPointer < this.lengthOfInnerFile)
			f = binaryFile.readFloat();
		else
			f = ramBufferReader.readFloat(ramBuffer.getByteBuffer(), (int)ramBuffer.getPointer());
		incrementPointer(4);
		return f;
	}

	@Override
	public long readLong() throws IOException{
		long l=0;
		if (this.realPointer < this.lengthOfInnerFile)
			l=binaryFile.readLong();
		else
			l=ramBufferReader.readLong(ramBuffer.getByteBuffer(), (int)ramBuffer.getPointer());
		incrementPointer(8);
		return l;				
	}

	@Override
	public int readWord() throws IOException{
		int i=0;
		if (this.realPointer < this.lengthOfInnerFile)
			i = binaryFile.readWord();
		else
			i=ramBufferReader.readWord(ramBuffer.getByteBuffer(), (int)ramBuffer.getPointer());
		incrementPointer(2);
		return i;				
	}
	
	@Override
	public short readByte() throws IOException{
		short value=0;
		if (this.realPointer < this.lengthOfInnerFile)
			value = binaryFile.readByte();
		else{
			// The signed flag is taken from the file object. setSigned keeps it equal to the
			// buffer reader's flag.
			if (this.binaryFile.getSigned())
				value = (short)this.ramBuffer.getByteBuffer()[(int)ramBuffer.getPointer()];
			else{
				value = (short)ramBufferReader.readUnsignedByte(ramBuffer.getByteBuffer(), (int)ramBuffer.getPointer());
			}
		}
		incrementPointer(1);
		return value;
	}
	
	/////////////////////////////////////
	//These methods are missing from the interface.
	//They pair equivalently-named reader methods, and tell the reader where to start from.
	
	
	/**
	 * Writes a single byte to the file.
	 * @param positionAndLength Information about the position and length 
	 * where the value should be written.
	 * @throws IOException If an error occurs.
	 */
	public void writeByte(PositionAndLength positionAndLength, short value) throws IOException{
		this.seekToPosition(positionAndLength);
		this.writeByte(value);
	}
	
	/**
	 * Writes a single two-byte integer (a word) to the file.
	 * @param positionAndLength Information about the position and length 
	 * where the value should be written.
	 * @throws IOException If an error occurs.
	 */
	public void writeWord(PositionAndLength positionAndLength, int value) throws IOException{
		this.seekToPosition(positionAndLength);
		this.writeWord(value);
	}
	
	/**
	 * Writes a single signed long to the file.
	 * @param positionAndLength Information about the position and length 
	 * where the value should be written.
	 * @throws IOException If an error occurs.
	 */
	public void writeLong(PositionAndLength positionAndLength, long value) throws IOException{
		this.seekToPosition(positionAndLength);
		this.writeLong(value);
	}
	
	
	/**
	 * Reads a single byte from the file.
	 * @param positionAndLength Information about the position and length 
	 * from where the value should be read.
	 * @throws IOException If an error occurs.
	 */
	public short readShort(PositionAndLength positionAndLength) throws IOException{
		seekToPosition(positionAndLength);
		return this.readByte();
	}
	
	/**
	 * Reads a single 2-byte word from the file.
	 * @param positionAndLength Information about the position and length 
	 * from where the value should be read.
	 * @throws IOException If an error occurs.
	 */
	public int readWord(PositionAndLength positionAndLength) throws IOException{
		seekToPosition(positionAndLength);
		return this.readWord();
	}
	
	/**
	 * Reads a single signed long from the file.
	 * @param positionAndLength Information about the position and length 
	 * from where the value should be read.
	 * @throws IOException If an error occurs.
	 */
	public long readLong(PositionAndLength positionAndLength) throws IOException{
		seekToPosition(positionAndLength);
		return this.readLong();
	}
	
	/**
	 * Seeks the file's shared pointer to a particular position/length combination.
	 * @param positionAndLength Information about the position and length 
	 * from where the value should be read.
	 * @throws IOException If an error occurs.
	 */
	public void seekToPosition(PositionAndLength positionAndLength) throws IOException{
		// The seek is skipped when the pointer is already in place.
		if (this.getPointer()!=positionAndLength.getPosition())
			this.seek(positionAndLength.getPosition());
	}
	
	///////////
	//Private Methods
	///////////
	
	private void incrementPointer(long count) throws IOException{
		// A write that starts inside the file and runs past its end grows the file. The part past
		// the old end moves to the start of the buffer, which holds every position past the file.
		if (realPointer < lengthOfInnerFile && realPointer + count > lengthOfInnerFile && binaryFile.length() > lengthOfInnerFile){
			binaryFile.seek(lengthOfInnerFile);
			ramBuffer.seek(0);
			ramBuffer.write(binaryFile.read((int)(binaryFile.length() - lengthOfInnerFile)));
			raf.setLength(lengthOfInnerFile);
		}
		movePointerToPosition(realPointer + count);
	}
	
	/**
	 * Positions below the file length go to the file. Positions beyond it are mapped into the
	 * buffer.
	 */
	private void movePointerToPosition(long position) throws IOException{
		this.realPointer=position;
		if (position < lengthOfInnerFile)
			binaryFile.seek(position);
		else{			
			long bufferPos = position - lengthOfInnerFile;
			// The highest position reached decides both length() and how many bytes a flush
			// writes, so the write that fills the buffer is counted before it is flushed.
			if (bufferPos > this.maxWritePositionInBuffer)
				maxWritePositionInBuffer = bufferPos;
			// Reaching maxBufferSize bytes past the file end appends the buffer and starts an
			// empty one. For example, with a 1000-byte file and a maximum of 4096, moving to 5096
			// flushes.
			if (bufferPos >= this.maxBufferSize){
				flushBufferToFile();
				ramBuffer = new ByteArrayFileWriter(32, maxBufferSize);
				// The new buffer stores values with the file's settings.
				ramBuffer.setEndian((short)binaryFile.getEndian());
				ramBuffer.setSigned(binaryFile.getSigned());
				ramBuffer.setEncoding(binaryFile.getEncoding());
				this.maxWritePositionInBuffer=0;
				// The file length is read again after the flush, so the flushed bytes now count as
				// part of the file.
				lengthOfInnerFile = binaryFile.length();
			}
			else{
				ramBuffer.seek(bufferPos);
			}
		}
	}
	
	private void flushBufferToFile() throws IOException{
		// Buffer bytes 0 up to maxWritePositionInBuffer are appended at the old end of the file.
		binaryFile.seek(lengthOfInnerFile);
		binaryFile.write(this.ramBuffer.getByteBuffer(), 0, (int)maxWritePositionInBuffer);
	}
	
	/**
	 * Decodes values from the current buffer array. It reads the outer field, so it sees a buffer
	 * that has been replaced after a flush.
	 */
	private class InnerMemoryFile extends GenericMemoryFile{

		@Override
		public byte[] createFileReadBuffer(long offset, int length) {
			// Returns a copy of the bytes from offset up to offset plus length.
			return Arrays.copyOfRange(ramBuffer.getByteBuffer(), (int)offset, (int)(offset + length));
		}

		@Override
		public long length() throws IOException {
			return maxWritePositionInBuffer;
		}
	}
}
