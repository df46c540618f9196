/*
 * Reads typed values at absolute offsets from a RamFile that holds the whole file in memory, and
 * hands out RamOffsetFileReader cursors that all share this reader. Each typed read takes one of
 * three routes. A single-page file is read straight from its one array. A value that runs past the
 * end of a page is first copied into a new array by createFileReadBuffer and read from index 0.
 * Any other value is read in place from its page, at its index within that page. Endian, sign and
 * encoding are kept here and passed on to the RamFile, whose read methods turn the bytes into
 * values.
 */
package au.com.obbetix.util.file.ram;

import au.com.obbetix.util.file.FileReader;
import au.com.obbetix.util.file.FromOffsetBinaryFileReader;

import java.io.IOException;

public class RamFileReader extends FileReader {
	private RamFile ramFile;
	private Boolean signed;
	private short endian;
	private String encoding;
	
	public RamFileReader(String filePath) {
		super(filePath);
	}
	
	public RamFileReader(RamFile ramFile) {
		this.ramFile = ramFile;
		if (signed != null) {
			ramFile.setSigned(signed);
		}

		if (endian > 0) {
			ramFile.setEndian(endian);
		}

		if (encoding != null) {
			ramFile.setEncoding(encoding);
		}
	}

	@Override
	protected void initialiseFileReader() {
		// Builds the RamFile from the inherited file; its contents are loaded only when a read
		// first calls initFile.
		ramFile = new RamFile(file);
	}
	
	@Override
	public FromOffsetBinaryFileReader getFromOffsetReader(long offset,
			int bufferSizeHint) throws IOException {
		return new RamOffsetFileReader(offset, this);
	}

	@Override
	public long length() throws IOException {
		return ramFile.length();
	}

	@Override
	public void setEndian(short endianess) throws IllegalArgumentException {
		// Passed on to the RamFile when there is one, since its read methods decode using this
		// setting.
		endian = endianess;
		if (ramFile != null) {
			ramFile.setEndian(endianess);
		}
	}

	@Override
	public void setSigned(boolean signed) {
		this.signed = signed;
		if (ramFile != null) {
			ramFile.setSigned(signed);
		}
	}

	@Override
	public void setEncoding(String encoding) {
		this.encoding = encoding;
		if (ramFile != null) {
			ramFile.setEncoding(encoding);
		}
	}

	@Override
	public void closeReader() throws IOException {}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * In the split case createFileReadBuffer returns exactly length bytes, so the string is read
	 * from index 0 of that copy.
	 */
	public String readFixedString(long pointer,int length) throws IOException {
		if (ramFile.isSinglePageFile()) {
			// A single page holds at most PAGE_SIZE bytes, so a pointer inside the file fits the
			// int cast.
			return ramFile.readFixedString(ramFile.bytes,
					(int) pointer, length);
		} else if (ramFile.isBufferSplitOverMultiplePages(pointer, length)) {
			return ramFile.readFixedString(
					ramFile.createFileReadBuffer(pointer, length), 0, length);
		} else {
			// e.g. pointer 2147483650 with PAGE_SIZE 2147483639 gives page 1 and index 11 within
			// it.
			byte[] buffer = ramFile.getPageContainingOffset(pointer);
			return ramFile.readFixedString(buffer,
					ramFile.getIndexOfOffsetWithinItsPage(pointer), length);
		}
	}

	public int readWord(long pointer) throws IOException {
		// Two bytes, so a word starting on the last byte of a page, index 2147483638, is copied
		// across the page break first.
		if (ramFile.isSinglePageFile()) {
			return ramFile.readWord(ramFile.bytes, (int) pointer);
		} else if (ramFile.isBufferSplitOverMultiplePages(pointer, 2)) {
			return ramFile.readWord(
					ramFile.createFileReadBuffer(pointer, 2), 0);
		} else {
			byte[] buffer = ramFile.getPageContainingOffset(pointer);
			return ramFile.readWord(buffer,
					ramFile.getIndexOfOffsetWithinItsPage(pointer));
		}
	}
	
	public long readDWord(long pointer) throws IOException {
		// e.g. index 2147483635 still fits, ending on the page's last byte, while 2147483636 runs
		// one byte over and is split.
		if (ramFile.isSinglePageFile()) {
			return ramFile.readDWord(ramFile.bytes, (int) pointer);
		} else if (ramFile.isBufferSplitOverMultiplePages(pointer, 4)) {
			return ramFile.readDWord(
					ramFile.createFileReadBuffer(pointer, 4), 0);
		} else {
			byte[] buffer = ramFile.getPageContainingOffset(pointer);
			return ramFile.readDWord(buffer,
					ramFile.getIndexOfOffsetWithinItsPage(pointer));
		}
	}
	
	public double readDouble(long pointer) throws IOException {
		// Eight bytes, so any start within the last seven bytes of a page takes the copy route.
		if (ramFile.isSinglePageFile()) {
			return ramFile.readDouble(ramFile.bytes, (int) pointer);
		} else if (ramFile.isBufferSplitOverMultiplePages(pointer, 8)) {
			return ramFile.readDouble(
					ramFile.createFileReadBuffer(pointer, 8), 0);
		} else {
			byte[] buffer = ramFile.getPageContainingOffset(pointer);
			return ramFile.readDouble(buffer,
					ramFile.getIndexOfOffsetWithinItsPage(pointer));
		}
	}

	public float readFloat(long pointer) throws IOException {
		if (ramFile.isSinglePageFile()) {
			return ramFile.readFloat(ramFile.bytes,
					(int) pointer);
		} else if (ramFile.isBufferSplitOverMultiplePages(pointer, 4)) {
			return ramFile.readFloat(ramFile.
					createFileReadBuffer(pointer, 4), 0);
		} else {
			byte[] buffer = ramFile.getPageContainingOffset(pointer);
			return ramFile.readFloat(buffer,
					ramFile.getIndexOfOffsetWithinItsPage(pointer));
		}
	}
	
	public long readLong(long pointer) throws IOException {
		if (ramFile.isSinglePageFile()) {
			return ramFile.readLong(ramFile.bytes, (int) pointer);
		} else if (ramFile.isBufferSplitOverMultiplePages(pointer, 8)) {
			return ramFile.readLong(
					ramFile.createFileReadBuffer(pointer, 8), 0);
		} else {
			byte[] buffer = ramFile.getPageContainingOffset(pointer);
			return ramFile.readLong(buffer,
					ramFile.getIndexOfOffsetWithinItsPage(pointer));
		}
	}

	public byte[] readBytes(long pointer, int length) throws IOException {
		// Always a new array, whatever the page layout; in a single-page file, bytes asked for
		// past the end stay zero.
		return ramFile.createFileReadBuffer(pointer, length);
	}

	public short readByte(long pointer) throws IOException {
		if (ramFile.isSinglePageFile()) {
			// Signed or unsigned per the signed setting, so 0xFF reads as -1 or 255.
			return ramFile.readByte(ramFile.bytes, (int) pointer);
		} else if (ramFile.isBufferSplitOverMultiplePages(pointer, 1)) {
			byte[] buffer = ramFile.createFileReadBuffer(pointer, 1);
			return ramFile.readByte(buffer, 0);
		} else {
			byte[] bytes = ramFile
					.getPageContainingOffset(pointer);
			return ramFile.readByte(bytes, ramFile
					.getIndexOfOffsetWithinItsPage(pointer));
		}
	}
}
