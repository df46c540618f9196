package au.com.obbetix.util;

import java.io.Closeable;

import org.apache.commons.io.IOUtils;

public class Common {

	/**
	 * Closes quietly; null is ignored.
	 */
	public static void close(Closeable closeable) {
		IOUtils.closeQuietly(closeable);
	}
}
