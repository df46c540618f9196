/*
 * Checks that both XStream factories round-trip a nested class whose class and field names contain
 * '_' and '$', and that the custom writer escapes text until escaping is turned off.
 */
package au.com.obbetix.util.xstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.thoughtworks.xstream.XStream;

import java.io.StringWriter;

import org.junit.Test;

public class XStreamHelperTest {

	static class Price_Row {
		String part_no;
		long $cents;
	}

	@Test
	public void namesWithDollarAndUnderscoreRoundTrip() {
		Price_Row row = new Price_Row();
		row.part_no = "AB_1";
		row.$cents = 250;

		// Both the fresh instance and the shared static instance must behave the same way.
		for (XStream xstream : new XStream[] { XStreamHelper.getNewXStream(), XStreamHelper.getStaticXStream() }) {
			// The type is allowed explicitly, because XStream's security framework rejects types
			// that are not listed when it reads.
			xstream.allowTypes(new Class[] { Price_Row.class });
			String xml = xstream.toXML(row);
			assertTrue(xml, xml.contains("<part_no>AB_1</part_no>"));
			// A '$' is written as "_-" while an underscore stays single; the '$' that separates a
			// nested class name from its outer class also becomes "_-".
			assertTrue(xml, xml.contains("<_-cents>250</_-cents>"));
			assertTrue(xml, xml.contains("XStreamHelperTest_-Price_Row"));
			Price_Row read = (Price_Row) xstream.fromXML(xml);
			assertEquals("AB_1", read.part_no);
			assertEquals(250, read.$cents);
		}
	}

	@Test
	public void writerEscapesUntilTurnedOff() {
		StringWriter out = new StringWriter();
		XStreamWriter writer = (XStreamWriter) new XStreamXppDriver().createWriter(out);
		writer.startNode("a");
		writer.setValue("x < y");
		writer.endNode();
		// From here on, markup in values is written out without escaping.
		writer.setIsEscaping(false);
		writer.startNode("b");
		writer.setValue("<i>raw</i>");
		writer.endNode();
		writer.flush();
		assertTrue(out.toString(), out.toString().contains("<a>x &lt; y</a>"));
		assertTrue(out.toString(), out.toString().contains("<b><i>raw</i></b>"));
	}
}
