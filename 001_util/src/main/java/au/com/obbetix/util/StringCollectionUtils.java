package au.com.obbetix.util;

import org.apache.commons.lang.StringUtils;

/**
 * This class is for performing String Collection utility tasks.
 *
 */
public final class StringCollectionUtils extends au.com.obbetix.util.CollectionUtils {

	/**
	 * Performs a case insensitive comparison of the given string with elements within the given collection.
	 *
	 * @param e The string to find in the given collection.
	 * @param collection The collection to search for the given string.
	 * @return True if the given string was found in the collection.
	 */
	public static boolean exists(String e, Iterable<String> collection) {
		for (String item : collection) {
			if (StringUtils.equalsIgnoreCase(e, item))
				return true;
		}
		return false;
	}

}
