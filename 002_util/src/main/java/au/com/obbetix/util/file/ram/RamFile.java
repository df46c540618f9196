package au.com.obbetix.util.file.ram;

import au.com.obbetix.exception.UnexpectedException;
import au.com.obbetix.util.file.MemoryMapped.GenericMemoryFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Holds a file in memory, either as one array in bytes or as pages of PAGE_SIZE bytes in
 * buffers. A File is loaded only on first access.
 */
public class RamFile extends GenericMemoryFile {
	private static Logger log = LogManager.getLogger(RamFile.class);
	/** The largest array the VM gives, a few bytes short of Integer.MAX_VALUE. */
	private static final int PAGE_SIZE = Integer.MAX_VALUE - 8;
	/**
	 * The lock is static, so loads of all RamFile instances run one at a time.
	 */
	private static final Object syncObject = new Object();
	// Volatile, so a thread that sees a loaded page also sees its content.
	volatile List<byte[]> buffers;
	volatile byte[] bytes;
	private long length;
	private File file;
	
	public RamFile(File file) {
		log.debug("Load RAM File: " + file.getAbsolutePath());
		this.file = file;
		// The length is taken here; later changes to the file are not seen.
		length = file.length();
	}

	public RamFile(byte[] bytes) {
		log.debug("Load RAM File from Byte Array of Length: " + bytes.length);
		length = bytes.length;
		this.bytes = bytes;
	}
	
	public void initFile() throws IOException {
		if (buffers == null && bytes == null) {
			synchronized (syncObject) {
				// Checked again inside the lock so only one thread loads.
				if (buffers == null && bytes == null) {
					BufferedInputStream bis = null;
					try {
						FileInputStream fileInputStream = new FileInputStream(
								file);
						bis = new BufferedInputStream(fileInputStream);
						// e.g. 5,000,000,000 bytes gives 3 pages: 2147483639, 2147483639 and
						// 705032722. An empty file gives 0 pages, leaving bytes null and buffers
						// an empty list.
						int numBuffs = (int) Math.ceil(length
								/ (double) PAGE_SIZE);
						List<byte[]> tmpList = new ArrayList<byte[]>(numBuffs);
						for (int i = 0; i < numBuffs; i++) {
							int tmpLength = (int) ((i < (numBuffs - 1)) ? PAGE_SIZE
									: length - ((long) i * PAGE_SIZE));
							log.debug("Loading RAM File Buffer part: "
									+ (i + 1) + " / " + numBuffs
									+ " - Length: " + tmpLength);
							byte[] bytes = new byte[tmpLength];
							bis.read(bytes, 0, tmpLength);
							tmpList.add(bytes);
						}
						// A single page goes in bytes, which makes isSinglePageFile true.
						if (tmpList.size() == 1) {
							this.bytes = tmpList.get(0);
						} else {
							buffers = tmpList;
						}
					} catch (IOException e) {
						log.error(e,e);
						throw e;
					} finally {
						if (bis != null) {
							bis.close();
						}
					}
				}
			}
		}
	}

	public boolean isSinglePageFile() throws IOException {
		initFile();
		return bytes != null;
	}
	
	public int getIndexOfPageContainingOffset(long offset) throws IOException {
		initFile();
		if (bytes == null && buffers == null) {
			return -1;
		}
		
		// e.g. offset 2147483650 is in page 1.
		return (int) (offset / PAGE_SIZE);
	}
	
	public byte[] getPageContainingOffset(long offset) throws IOException {
		initFile();
		if (bytes == null && buffers == null) {
			return null;
		}
		
		return buffers.get((int) (offset / PAGE_SIZE));
	}
	
	public int getIndexOfOffsetWithinItsPage(long offset) throws IOException {
		initFile();
		// e.g. offset 2147483650 is at index 11 of its page.
		return (int) (offset % PAGE_SIZE);
	}
	
	public boolean isBufferSplitOverMultiplePages(long offset, int length)
			throws IOException {
		initFile();

		if (bytes != null) {
			return false;
		}
		
		long index = offset % PAGE_SIZE;
		// e.g. index 2147483637 with length 4 reaches 2147483641, past the page, so it is split.
		return PAGE_SIZE < (index + length);
	}
	
	@Override
	public byte[] createFileReadBuffer(long offset, int length) {
		try {
			initFile();
		} catch (IOException e) {
			throw new UnexpectedException(e);
		}
		
		if (bytes == null && buffers == null) {
			return null;
		}
		
		// Bytes past the end of the array stay zero in the returned array.
		if (bytes != null) {
			byte[] arr = new byte[length];
			int counter = 0;
			int maxOffset = (int) Math.min(bytes.length, offset + length);
			for (int i = (int) offset; i < maxOffset; i++) {
				arr[counter] = bytes[i];
				counter++;
			}
			return arr;
		}

		long page = offset / PAGE_SIZE;
		// Where we start reading from in the page
		long index = offset % PAGE_SIZE;

		if (PAGE_SIZE >= (index + length)) {
			byte[] arr = new byte[length];
			int tmpPointer = 0;
			byte[] buf = buffers.get((int)page);
			int maxOffset = (int) Math.min(buf.length, index + length);
			for (int i = (int) index; i < maxOffset; i++) {
				arr[tmpPointer] = buf[i];
				tmpPointer++;
			}
			return arr;
		} else if (page == buffers.size() - 1) {
			byte[] buf = buffers.get((int)page);
			byte[] arr = new byte[buf.length - (int) index];
			int tmpPointer = 0;
			for (int i = (int) index; i < buf.length; i++) {
				arr[tmpPointer] = buf[i];
				tmpPointer++;
			}
			return arr;
		} else {
			long remainderAfterFirstPage = index + length - PAGE_SIZE;
			int numExtraPages = (int) (remainderAfterFirstPage
					/ PAGE_SIZE + 1);
			// OK page not near end, buffer extends to next page
			byte[] arr = new byte[length];
			byte[] buf = buffers.get((int)page);
			int firstLength = buf.length - (int) index;
			int tmpPointer = 0;
			// The rest of the first page, then the pages after it from their start.
			for (int i = (int) index; i < buf.length; i++) {
				arr[tmpPointer] = buf[i];
				tmpPointer++;
			}
			int tmpOffset = firstLength;
			for (int i = 1; i <= numExtraPages; i++) {
				byte[] buffer = buffers.get((int) page + i);
				int tmpLength = buffer.length;
				for (int p = 0; p < Math.min(tmpLength, arr.length-tmpOffset); p++) {
					arr[tmpPointer] = buffer[p];
					tmpPointer++;
				}
			}
			return arr;
		}
	}

	@Override
	public long length() throws IOException {
		return length;
	}
}
