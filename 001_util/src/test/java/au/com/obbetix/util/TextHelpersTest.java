/*
 * Exercises the text helpers by example: Convert's parsing with fallback defaults and its proper
 * casing, IfmFormatter's digit grouping for a locale, RegexUtils' named-group extraction, and
 * StringParser's key lookup, character stripping and search tokenising. Each assertion pins one
 * input to its expected output.
 */
package au.com.obbetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class TextHelpersTest {

	@Test
	public void convertWithDefaults() {
		assertEquals(42, Convert.toInt("42", 7));
		// A value that fails to parse returns the supplied default instead of throwing; this
		// covers null, an empty string, and a decimal given to toLong.
		assertEquals(7, Convert.toInt("4x", 7));
		assertEquals(7, Convert.toInt(null, 7));
		assertEquals(9000000000L, Convert.toLong("9000000000", 1));
		assertEquals(1, Convert.toLong("", 1));
		assertEquals(1, Convert.toLong("1.5", 1));
		// Judging by these cases, a nonzero number or the word true in any case gives true,
		// another word gives false, and an empty string keeps the default.
		assertTrue(Convert.toBoolean("2", false));
		assertFalse(Convert.toBoolean("0", true));
		assertTrue(Convert.toBoolean("TRUE", false));
		assertFalse(Convert.toBoolean("yes", true));
		assertTrue(Convert.toBoolean("", true));
		// Only the first letter is raised and every other letter lowered; blank or null input
		// gives an empty string.
		assertEquals("Hello world", Convert.toProperCase("hELLO wORLD"));
		assertEquals("A", Convert.toProperCase("a"));
		assertEquals("", Convert.toProperCase("   "));
		assertEquals("", Convert.toProperCase(null));
	}

	@Test
	public void formatQuantityGroupsDigitsOnly() {
		Locale australia = new Locale("en", "AU");
		assertEquals("5,578", IfmFormatter.formatQuantity(australia, "5578"));
		assertEquals("1,234,567", IfmFormatter.formatQuantity(australia, "1234567"));
		// Only a run of plain digits gets grouping separators; a sign or a decimal point leaves
		// the text as given.
		assertEquals("-5", IfmFormatter.formatQuantity(australia, "-5"));
		assertEquals("1.5", IfmFormatter.formatQuantity(australia, "1.5"));
		assertEquals("", IfmFormatter.formatQuantity(australia, ""));
		assertEquals("", IfmFormatter.formatQuantity(null));
	}

	@Test
	public void namedGroups() {
		Map<String, String> groups = RegexUtils.getMatchedGroups("(?<part>[A-Z]+)-(?<qty>\\d+)", "BOLT-12");
		assertEquals("BOLT", groups.get("part"));
		assertEquals("12", groups.get("qty"));
		// A subject the pattern does not match yields an empty map, not null.
		assertTrue(RegexUtils.getMatchedGroups("(?<part>[A-Z]+)", "bolt").isEmpty());
	}

	@Test
	public void stringParser() {
		// The accented letter is removed too, so only ASCII letters and digits survive.
		assertEquals("Ab12Z", StringParser.stripNonAlphanumericChars("A-b 1_2!Z\u00e9"));
		StringParser parser = new StringParser();
		String text = "name=\"bolt\"; size=12; note=last";
		// The value runs from just after the separator up to the terminator and keeps any quotes;
		// the last pair has no terminator, so its value runs to the end of the text.
		assertEquals("\"bolt\"", parser.getValue(text, "name", '=', ';'));
		assertEquals("bolt", parser.getValueWithoutQuotes(text, "name", '=', ';'));
		assertEquals("12", parser.getValue(text, "size", '=', ';'));
		assertEquals("last", parser.getValue(text, "note", '=', ';'));
		assertNull(parser.getValue(text, "colour", '=', ';'));

		assertEquals(Arrays.asList("Red", "BOLT"), StringParser.tokenizeSearchText(" Red  BOLT "));
		// With both flags true each token is uppercased and gets a trailing asterisk; with both
		// false it is lowercased without one.
		assertEquals(Arrays.asList("RED*", "BOLT*"), StringParser.tokenizeSearchText("Red bolt", true, true));
		assertEquals(Arrays.asList("red"), StringParser.tokenizeSearchText("Red", false, false));
	}
}
