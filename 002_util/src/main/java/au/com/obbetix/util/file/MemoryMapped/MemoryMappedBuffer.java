/*
 * Reads typed values one after another from a file region, using a byte window fetched from a
 * GenericMemoryFile and passing decoding to that file's buffer-based readers. Two cursors move
 * together: runningPointer is the absolute file position and pointer is the index inside the
 * current window. Endian, sign and encoding settings are forwarded to the shared file object, so
 * they apply to every buffer over the same file.
 */
package au.com.obbetix.util.file.MemoryMapped;

import au.com.obbetix.util.file.FromOffsetBinaryFileReader;

import java.io.IOException;

public class MemoryMappedBuffer implements FromOffsetBinaryFileReader {
	private byte[] buffer;
	/**
	 * Index into buffer; it is reset to 0 whenever a new window is fetched.
	 */
	private int pointer=0;
	private long runningPointer;
	private int bufferSize;
	private GenericMemoryFile file;
	
	public MemoryMappedBuffer(long offset, int bufferSizeHint, GenericMemoryFile file){
		this.file=file;
		this.runningPointer=offset;
		// Kept so that seek and readByte can fetch a window of the originally hinted size.
		this.bufferSize=bufferSizeHint;
		buffer=file.createFileReadBuffer(offset, bufferSizeHint);
	}

	@Override
	public void setEndian(short endian) throws java.lang.IllegalArgumentException{
		file.setEndian(endian);
	}

	@Override
	public void setSigned(boolean signed){
		file.setSigned(signed);
	}

	@Override
	public void setEncoding(String encoding){
		file.setEncoding(encoding);
	}

	@Override
	public long getPointer() throws IOException{
		return runningPointer;
	}

	@Override
	public void seek(long position) throws IOException{
		runningPointer=position;
		pointer=0;
		buffer=file.createFileReadBuffer(runningPointer, bufferSize);
	}

	@Override
	public String readFixedTrimmedString(int length) throws IOException{
		return readFixedString(length).trim();
	}

	@Override
	public String readFixedString(int length) throws IOException{
		checkbuffer(length);
		try{
			return file.readFixedString(buffer, pointer, length);
		}finally{
			incrementRunningPointer(length);
			pointer+=length;
		}

	}

	@Override
	public int readWord() throws IOException{
		checkbuffer(2);
		try{
			return file.readWord(buffer, pointer);
		}finally{
			incrementRunningPointer(2);
			pointer+=2;
		}

	}

	@Override
	public long readDWord() throws IOException{
		checkbuffer(4);
		try{
			return file.readDWord(buffer, pointer);
		}finally{
			incrementRunningPointer(4);
			pointer+=4;
		}

	}

	@Override
	public double readDouble() throws IOException{
		checkbuffer(8);
		try{
			return file.readDouble(buffer, pointer);
		}finally{
			incrementRunningPointer(8);
			pointer+=8;
		}

	}

	@Override
	public float readFloat() throws IOException{
		checkbuffer(4);
		try{
			return file.readFloat(buffer, pointer);
		}finally{
			incrementRunningPointer(4);
			pointer+=4;
		}

	}

	@Override
	public long readLong() throws IOException{
		checkbuffer(8);
		try{
			return file.readLong(buffer, pointer);
		}finally{
			incrementRunningPointer(8);
			pointer+=8;
		}

	}

	@Override
	public void read(byte[] buffer) throws IOException{
		checkbuffer(buffer.length);
		int i=0;
		try{
			for(;i<buffer.length;i++){
				// The parameter shadows the field, so this.buffer is the window being copied from.
				buffer[i]=this.buffer[pointer+i];
			}
		}finally{
			pointer+=buffer.length;
			incrementRunningPointer(buffer.length);
		}
	}


	@Override
	public byte[] read(int length) throws IOException{
		checkbuffer(length);
		try{
			byte[] bytes=new byte[length];
			for(int i=0;i<length;i++){
				bytes[i]=this.buffer[pointer+i];
			}
			return bytes;
		}finally{
			pointer+=length;
			incrementRunningPointer(length);
		}
	}

	@Override
	public short readByte() throws IOException{
		try{
			if(buffer.length>pointer){
				return file.readByte(buffer, pointer);
			}else{
				// When the window is used up, a full hint-sized window is fetched rather than a
				// single byte, so the single-byte reads that follow stay within it.
				checkbuffer(bufferSize);
				return file.readByte(buffer, pointer);
			}
		}finally{
			pointer+=1;
			incrementRunningPointer(1);
		}
	}

	private void incrementRunningPointer(int amount){
		runningPointer+=amount;
	}

	private void checkbuffer(int readLength){
		// Only readLength bytes are fetched: with a 100-byte window and pointer 99, readWord needs
		// 99+2>100, so a 2-byte window at runningPointer is fetched and pointer becomes 0.
		if(pointer+readLength>buffer.length){
			buffer=file.createFileReadBuffer(runningPointer, readLength);
			pointer=0;
		}
	}

	@Override
	public long length() throws IOException {
		return file.length();
	}

}
