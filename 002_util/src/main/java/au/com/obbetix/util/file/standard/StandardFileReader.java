/*
 * Reads a file at absolute offsets through a pool of read-only StandardBinaryFile handles kept in
 * a blocking queue. Each read method borrows a handle with getBinaryFile, seeks it to the offset,
 * reads, and hands it back with returnBinaryFile in a finally block, so when every handle is on
 * loan a caller waits in take until one comes back. The endian, signed and encoding settings are
 * stored here, pushed to the handles waiting in the queue, and applied by openBinaryFile to any
 * handle opened later. Offset readers from getFromOffsetReader keep their own pointer and call
 * these pointer-based reads. After closeReader, each read opens and closes a handle of its own.
 */
package au.com.obbetix.util.file.standard;

import au.com.obbetix.exception.UnexpectedException;
import au.com.obbetix.util.file.FileReader;
import au.com.obbetix.util.file.FromOffsetBinaryFileReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class StandardFileReader extends FileReader {

	/**
	 * Holds up to numFiles idle handles; set to null by closeReader, which switches reads to
	 * unpooled handles.
	 */
	LinkedBlockingQueue<StandardBinaryFile> fileQueue;
	int numFiles = 3;
	
	/**
	 * Taken from the first handle opened and not read again, so length() reports the size at
	 * construction.
	 */
	long length;
	/**
	 * Zero means no endian was set; a null signed or encoding likewise leaves the handle's
	 * default.
	 */
	short endianess;
	Boolean signed;
	private String encoding;
	
	public StandardFileReader(final String filePath) {
		this(filePath, 3);
	}
	
	public StandardFileReader(final String filePath, int numFiles) {
		try {
			this.numFiles = numFiles;
			this.file = new File(filePath);
			// Needs file and numFiles assigned first; a numFiles of zero or less makes the queue
			// constructor throw, which ends up wrapped in UnexpectedException.
			initialiseFileReader();
		} catch (Exception ex) {
			throw new UnexpectedException(ex);
		}	
	}	 
	
	@Override
	protected void initialiseFileReader() {
		try {
			fileQueue = new LinkedBlockingQueue<StandardBinaryFile>(numFiles);
			for (int i=0; i < numFiles; i++) {
				StandardBinaryFile stdFile = openBinaryFile();
				// Only the first handle supplies the length, unless the file is empty, when each
				// handle asks again and still gets 0.
				if (length == 0) {
					length = stdFile.length();
				}
				fileQueue.put(stdFile);
			}
		} catch (Exception ex) {
			throw new UnexpectedException(ex);
		}	
	}

	/**
	 * Opens a handle on the file with the settings given so far, for the pool or, once it is
	 * closed, for a single read.
	 */
	private StandardBinaryFile openBinaryFile() throws IOException {
		StandardBinaryFile stdFile = new StandardBinaryFile(new RandomAccessFile(this.file, "r"));
		// Only a positive value is passed on; otherwise the handle keeps its little-endian
		// default.
		if (endianess > 0) {
			stdFile.setEndian(this.endianess);
		}
		if (signed != null) {
			stdFile.setSigned(this.signed);
		}
		if (encoding != null) {
			stdFile.setEncoding(this.encoding);
		}
		return stdFile;
	}
	
	@Override
	public FromOffsetBinaryFileReader getFromOffsetReader(final long pointer, int nextLengthHint) throws IOException {
		// Each offset reader starts at pointer and shares this reader's pool and settings, so
		// changing endian through one affects all.
		return new StandardFileOffsetReader(pointer, this);
	}	
	
	@Override
	public long length() throws IOException {
		return length;
	}
	
	/**
	 *	This method sets the endian.
	 *	@param endian FromOffsetBinaryFileReader.LITTLE_ENDIAN or FromOffsetBinaryFileReader.BIG_ENDIAN.
	 */
	public void setEndian(final short endian) throws IllegalArgumentException {
		this.endianess = endian;
		if (fileQueue != null) {
			// Draining removes the idle handles from the queue so no reader borrows one
			// mid-update; the finally puts each back even if StandardBinaryFile.setEndian rejects
			// the value.
			List<StandardBinaryFile> idleFiles = new ArrayList<StandardBinaryFile>();
			fileQueue.drainTo(idleFiles);
			for (StandardBinaryFile bf: idleFiles) {
				try {
					if (bf != null) bf.setEndian(endian);
				} finally {
					returnBinaryFile(bf);
				}
			}
		}
	}	
	
	/**
	 *	Sets signed state.
	 *	@param value True for signed, false for unsigned.
	 */
	public void setSigned(boolean value) {
		this.signed = value;
		if (fileQueue != null) {
			List<StandardBinaryFile> idleFiles = new ArrayList<StandardBinaryFile>();
			fileQueue.drainTo(idleFiles);
			for (StandardBinaryFile bf: idleFiles) {
				try {
					if (bf != null) bf.setSigned(value);
				} finally {
					returnBinaryFile(bf);
				}
			}
		}
	}

	@Override
	public void setEncoding(String encoding) {
		this.encoding = encoding;
		if (fileQueue != null) {
			List<StandardBinaryFile> idleFiles = new ArrayList<StandardBinaryFile>();
			fileQueue.drainTo(idleFiles);
			for (StandardBinaryFile bf: idleFiles) {
				try {
					if (bf != null) bf.setEncoding(encoding);
				} finally {
					returnBinaryFile(bf);
				}
			}
		}
	}		
	
	
	private StandardBinaryFile getBinaryFile(final long pointer) {
		StandardBinaryFile bf = null;
		try {
			// After closeReader the queue is null, so every call opens a new unpooled file, set up
			// as the pooled ones are, and returnBinaryFile closes it.
			bf = fileQueue == null ? openBinaryFile() : fileQueue.take();
			// Every borrow seeks, since a pooled handle's pointer is wherever its last reader left
			// it.
			bf.seek(pointer);
			return bf;
		} catch (Exception ex) {
			// Returning null rather than throwing leaves the caller to raise its own IOException.
			if (bf != null) returnBinaryFile(bf);
			ex.printStackTrace();
			return null;
		}
	}
	
	private void returnBinaryFile(StandardBinaryFile bf) {
		try {
			// put(null) throws NullPointerException, which is caught here. A failed borrow
			// therefore prints a trace and the caller's IOException still propagates. With the
			// pool closed, the handle is closed instead.
			if (this.fileQueue != null) this.fileQueue.put(bf);
			else if (bf != null) bf._file.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void closeReader() throws IOException {
		if (fileQueue != null) {
			// Handles on loan at this point are not closed here; returnBinaryFile closes them once
			// it finds the queue null.
			while (fileQueue.size() > 0) {
				try {
					fileQueue.take()._file.close();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			fileQueue = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}
	
	/**
	 * For example readFixedString(100, 8) seeks a handle to 100, reads 8 bytes, decodes them with
	 * the encoding (UTF-8 when none is set) and returns the handle.
	 */
	public String readFixedString(final long pointer, final int length) throws IOException {
		StandardBinaryFile bf = null;
		try {
			bf = getBinaryFile(pointer);
			if (bf == null) throw new IOException("Failed to retrieve a pointer to this file!!");
			return bf.readFixedString(length);
		} finally {
			returnBinaryFile(bf);
		}
	}
	
	public int readWord(final long pointer) throws IOException {
		StandardBinaryFile bf = null;
		try {
			bf = getBinaryFile(pointer);
			if (bf == null) throw new IOException("Failed to retrieve a pointer to this file!!");
			return bf.readWord();
		} finally {
			returnBinaryFile(bf);
		}		
	}
	
	public long readDWord(final long pointer) throws IOException {
		StandardBinaryFile bf = null;
		try {
			bf = getBinaryFile(pointer);
			if (bf == null) throw new IOException("Failed to retrieve a pointer to this file!!");
			return bf.readDWord();
		} finally {
			returnBinaryFile(bf);
		}		
	}
	
	public double readDouble(final long pointer) throws IOException {
		StandardBinaryFile bf = null;
		try {
			bf = getBinaryFile(pointer);
			if (bf == null) throw new IOException("Failed to retrieve a pointer to this file!!");
			return bf.readDouble();
		} finally {
			returnBinaryFile(bf);
		}		
	}
	
	public float readFloat(final long pointer) throws IOException {
		StandardBinaryFile bf = null;
		try {
			bf = getBinaryFile(pointer);
			if (bf == null) throw new IOException("Failed to retrieve a pointer to this file!!");
			return bf.readFloat();
		} finally {
			returnBinaryFile(bf);
		}		
	}
	
	public long readLong(final long pointer) throws IOException {
		StandardBinaryFile bf = null;
		try {
			bf = getBinaryFile(pointer);
			if (bf == null) throw new IOException("Failed to retrieve a pointer to this file!!");
			return bf.readLong();
		} finally {
			returnBinaryFile(bf);
		}		
	}
	
	/**
	 * Gives one byte per the signed state: 0xFF comes back as 255 unsigned or -1 signed.
	 */
	public short read(final long pointer) throws IOException {
		StandardBinaryFile bf = null;
		try {
			bf = getBinaryFile(pointer);
			if (bf == null) throw new IOException("Failed to retrieve a pointer to this file!!");
			return bf.readByte();
		} finally {
			returnBinaryFile(bf);
		}
	}

	public byte[] readBytes(final long pointer, int length) throws IOException {
		StandardBinaryFile bf = null;
		try {
			bf = getBinaryFile(pointer);
			if (bf == null) throw new IOException("Failed to retrieve a pointer to this file!!");
			return bf.read(length);
		} finally {
			returnBinaryFile(bf);
		}
	}
}
