/*
 * Matches a whole string against a named-group pattern and returns each group name mapped to its
 * captured text.
 */
package au.com.obbetix.util;

import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;

import java.util.HashMap;
import java.util.Map;

public class RegexUtils {

	public static Map<String,String> getMatchedGroups(String pattern, String searchString) {
		return getMatchedGroups(NamedPattern.compile(pattern), searchString);
	}

	public static Map<String,String> getMatchedGroups(NamedPattern pattern, String searchString) {
	    Map<String,String> result = new HashMap<String,String>();
		NamedMatcher matcher = pattern.matcher(searchString);
	    // matches() needs the entire string to match, so a partial match such as "\d" against
	    // "ab1" returns an empty map.
	    if (matcher.matches()) {
			for(Map.Entry<String,String> groupEntry : matcher.namedGroups().entrySet()) {
				result.put(groupEntry.getKey(), groupEntry.getValue());
			}
		}
		return result;
	}

}
