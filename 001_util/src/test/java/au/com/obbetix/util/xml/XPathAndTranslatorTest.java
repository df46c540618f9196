/*
 * Exercises XPath queries against elements and documents, and an XSLT translator driven by a
 * stylesheet written into a temporary folder. The stylesheet's customer parameter defaults to
 * 'nobody', and the line count comes from count(//line). The checks cover the result element,
 * parameter overrides, string output with and without the XML declaration, the default encoding,
 * and a null result for a missing stylesheet.
 */
package au.com.obbetix.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XPathAndTranslatorTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void queriesElementsAndDocuments() {
		Element root = XmlTools.getElementFromString("<parts><part id=\"1\"/><part id=\"2\"/><box/></parts>");
		// The relative path "part" evaluated from the root matches the two part children and not
		// box.
		NodeList parts = XPathTools.executeXpathQuery("part", root);
		assertEquals(2, parts.getLength());
		assertEquals("2", XPathTools.executeXpathQuery("part[2]/@id",
				XmlTools.getDocumentFromString("<parts><part id=\"1\"/><part id=\"2\"/></parts>"), XPathConstants.STRING));
		// An empty expression and a null context both give null instead of throwing.
		assertNull(XPathTools.executeXpathQuery("", root));
		assertNull(XPathTools.executeXpathQuery("part", (Element) null));
	}

	@Test
	public void translatesWithAStylesheet() throws Exception {
		File xslt = temp.newFile("order.xsl");
		Files.write(xslt.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:param name=\"customer\" select=\"'nobody'\"/>"
				+ "<xsl:template match=\"cart\"><order for=\"{$customer}\" lines=\"{count(//line)}\"/></xsl:template>"
				+ "</xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
		Element original = XmlTools.getElementFromString("<cart><line/><line/></cart>");
		Translator translator = new Translator();

		// Without parameters the default 'nobody' applies, and the cart's two line elements give
		// lines="2".
		Element order = translator.translate(original, xslt.getPath());
		assertEquals("order", order.getNodeName());
		assertEquals("2", order.getAttribute("lines"));
		assertEquals("nobody", order.getAttribute("for"));

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("customer", "ann");
		assertEquals("ann", translator.translate(original, xslt.getPath(), parameters).getAttribute("for"));

		String text = translator.translateToString(original, xslt.getPath(), parameters, "utf-8");
		assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?>"));
		assertTrue(text.contains("for=\"ann\""));
		// The extra flags in this overload produce text with no leading XML declaration.
		String bare = translator.translateToString(original, xslt.getPath(), parameters, "utf-8", false, true);
		assertFalse(bare.startsWith("<?xml"));
		assertTrue(bare.contains("lines=\"2\""));
		// The overload without an encoding names iso-8859-1 in its output.
		assertTrue(translator.translateToString(original, xslt.getPath()).contains("iso-8859-1"));
		// A stylesheet path that does not exist yields null.
		assertNull(translator.translate(original, new File(temp.getRoot(), "none.xsl").getPath()));
	}
}
