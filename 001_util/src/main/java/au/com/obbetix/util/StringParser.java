package au.com.obbetix.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This class exposes parsing utilities.
 */
public class StringParser {

	public static final String SEARCH_TEXT_DELIMITER = " ";
	public static final String SEARCH_TEXT_WILDCARD = "*";

	private final static String asciiCharString = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static Set<Character> asciiChars = new HashSet<Character>();

	private static final int toUpperCase = 1;
	private static final int toLowerCase = -1;

	static {
		for (char c: asciiCharString.toCharArray()) {
			asciiChars.add(c);
		}
	}

	/**
	 * Strips out all non alphanumeric characters ('0'-'9' 'A'-'Z' 'a'-'z')
	 * @param value string to be stripped of non-alphanumeric characters
	 * @return String without non-alphanumeric characters
	 */
	public static String stripNonAlphanumericChars(String value){
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0 ; i < value.length() ; i++){
			char c = value.charAt(i);
			if (asciiChars.contains(c)) {
				result.append(c);
			}
		}
		return result.toString();
	}


	/**
	 * Gets the value after startChar and before stopChar for a given match parameter,
	 * with a trailing startChar and surrounding double quotes removed.
	 * If no stopChar, can go to the end of the string
	 *
	 * @param string the string to search
	 * @param match the parameter name to look for
	 * @param startChar the character preceding the value
	 * @param stopChar the character terminating the value
	 * @return the value, or null if not found
	 */
	public String getValueWithoutQuotes(String string, String match, char startChar, char stopChar) {
		String result = getValue(string, match, startChar, stopChar);
		if (result!=null) {
			if (result.length() > 0 && result.charAt(result.length() - 1) == startChar) {
				result = result.substring(0, result.length() - 1);
			}
			if (result.length() >= 2 && result.charAt(0) =='"' && result.charAt(result.length() - 1) == '"') {
				result = result.substring(1,result.length() - 1);
			}
		}
		return result;
	}

	/**
	 * Gets the value after startChar and before stopChar for a given match parameter.
	 * If no stopChar, can go to the end of the string
	 * @param string the string to search
	 * @param match the parameter name to look for
	 * @param startChar the character preceding the value
	 * @param stopChar the character terminating the value
	 * @return the value, or null if not found
	 */
	public String getValue(String string, String match, char startChar, char stopChar) {
		int matchPos = 0;
		int startPos = -1;
		int strLength = string.length();
		for (int i = 0; i < strLength; i++) {
			if (startPos>=0){
				if (string.charAt(i)==stopChar) {
					return string.substring(startPos,i);
				}
			} else
			if (matchPos < match.length()) {
				if (string.charAt(i)==match.charAt(matchPos))
					matchPos++;
				else {
					// Matching starts again one character after where this attempt began.
					i-=matchPos;
					matchPos=0;
				}
			} else
			if (string.charAt(i)==startChar) {
				startPos=i+1;
			} else
			{
				i-=matchPos;
				matchPos=0;
			}
		}
		if (startPos>0) {
			return string.substring(startPos);
		}
		return null;
	}

	/**
	 * This method tokenizes a search text string into a list of find elements.
	 *
	 * @param searchText The search string to tokenize.
	 * @return A list of tokenized elements in the given search string.
	 */
	public static List<String> tokenizeSearchText(String searchText) {
		return tokenizeSearchText(searchText, false, 0);
	}

	/**
	 * This method tokenizes a search text string into a list of find elements.
	 *
	 * @param searchText The search string to tokenize.
	 * @param partialSearch Indicates if the resolved tokens should perform a partial search.
	 * @param upperCase Indicates if the resolved tokens should be in upper case, otherwise lower case.
	 * @return A list of resolved tokens in the given search string.
	 */
	public static List<String> tokenizeSearchText(String searchText, boolean partialSearch, boolean upperCase) {
		return tokenizeSearchText(searchText, partialSearch, (upperCase) ? toUpperCase : toLowerCase);
	}

	/**
	 * This method tokenizes a search text string into a list of find elements.
	 *
	 * @param searchText The search string to tokenize.
	 * @param partialSearch Indicates if the resolved tokens should perform a partial search.
	 * @param changeCase 1 for upper case, -1 for lower case, anything else keeps the case.
	 * @return A list of resolved tokens in the given search string.
	 */
	private static List<String> tokenizeSearchText(String searchText, boolean partialSearch, int changeCase) {

		List<String> resolvedTokens = new ArrayList<String>();
		String[] tokens = searchText.split(SEARCH_TEXT_DELIMITER);

		for (int i = 0; i < tokens.length; i++) {

			String resolvedToken = tokens[i];

			if (StringUtils.isNotBlank(resolvedToken)) {

				if (changeCase == toUpperCase) {
					resolvedToken = resolvedToken.toUpperCase().trim();
				} else if (changeCase == toLowerCase) {
					resolvedToken = resolvedToken.toLowerCase().trim();
				} else {
					resolvedToken = resolvedToken.trim();
				}

				if (resolvedToken.length() > 0) {
					if (partialSearch) {
						resolvedToken = resolvedToken + SEARCH_TEXT_WILDCARD;
					}
					resolvedTokens.add(resolvedToken);
				}
			}
		}

		return resolvedTokens;
	}

}
