package au.com.obbetix.util.file;

/**
 * Listens for when a file reader is closed. The thread that closes the reader is the one that is notified.
 */
public interface OnFileReaderCloseListener {
	/**
	 * FileReaderFactory evicts the reader whether or not closeError is set.
	 */
	public void readerClosed(FileReader reader,Exception closeError);
}
