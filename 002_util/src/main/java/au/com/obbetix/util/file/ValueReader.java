/*
 * Reads one comparable key from an offset reader for index searches.
 */
package au.com.obbetix.util.file;

import java.io.IOException;

public interface ValueReader<T extends Comparable<T>> {
	T readValue(FromOffsetBinaryFileReader fromOffsetReader) throws IOException;
}
