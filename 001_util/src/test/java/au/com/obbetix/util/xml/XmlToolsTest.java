/*
 * Covers the XML helper across parsing strings, building and appending elements, rendering to
 * text, searching by name and attribute, building error XML, fetching documents from files and a
 * local HTTP server, dumping JDBC result sets, and writing files. Most checks pin the null or
 * empty result that each helper returns on bad input, such as an empty string, malformed markup, a
 * 404, or a missing folder. The file tests also make sure the written file is closed afterwards
 * and that no missing folder gets created.
 */
package au.com.obbetix.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XmlToolsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void parsesStringsAndEmptyInput() {
		Document doc = XmlTools.getDocumentFromString("<parts><part id=\"1\"/></parts>");
		assertEquals("parts", doc.getDocumentElement().getNodeName());
		// For an empty string the document form still returns a Document with no root element,
		// whereas the element form gives null for empty and malformed input.
		assertNull(XmlTools.getDocumentFromString("").getDocumentElement());
		assertEquals("part", XmlTools.getElementFromString("<part id=\"2\"/>").getNodeName());
		assertNull(XmlTools.getElementFromString(""));
		assertNull(XmlTools.getElementFromString("<broken>"));
	}

	@Test
	public void buildsElementsAndWritesThemAsText() throws Exception {
		Element root = XmlTools.createRootElement("order");
		// The three-argument form appends the new element to the given parent; the two-argument
		// form on the next lines leaves it detached.
		Element line = XmlTools.createElement(root, "line", root);
		line.setAttribute("qty", "3");
		Element loose = XmlTools.createElement(root, "loose");
		assertNull(loose.getParentNode());
		// appendElement accepts an Element, a string of markup and a Blob of markup bytes, and
		// appendNodesToElement adds a and b from another document.
		XmlTools.appendElement(root, XmlTools.getElementFromString("<note>fast</note>"));
		XmlTools.appendElement(root, "<ship to=\"home\"/>");
		XmlTools.appendElement(root, new SerialBlob("<paid/>".getBytes(StandardCharsets.UTF_8)));
		XmlTools.appendNodesToElement(root, XmlTools.getElementFromString("<x><a/><b/></x>").getChildNodes());

		// Whitespace is stripped so that indentation in the output does not affect the comparison.
		String text = XmlTools.toString(root).replaceAll("\\s", "");
		assertEquals("<order><lineqty=\"3\"/><note>fast</note><shipto=\"home\"/><paid/><a/><b/></order>", text);
		assertTrue(XmlTools.convertElementToString(root, "utf-8").startsWith("<?xml"));
		// The true flag leaves out the XML declaration.
		assertFalse(XmlTools.convertElementToString(root, "utf-8", true).startsWith("<?xml"));
		// Converting a child element still yields the text of its whole document, so the output
		// contains the order root.
		assertTrue(XmlTools.convertElementToString(line).contains("<order>"));
		assertEquals("root", XmlTools.createRootElement().getNodeName());
	}

	@Test
	public void findsElementsAndAttributes() {
		Element root = XmlTools.getElementFromString(
				"<r><item kind=\"A\"/><group><item kind=\"b\"/><item/></group><other kind=\"a\"/></r>");
		// The search goes to any depth: one item at the top and two inside group make 3, and other
		// is excluded by its name.
		assertEquals(3, XmlTools.getOnlyElements(root, "item").size());
		// The attribute value matches without regard to case, so "a" finds kind="A", but not
		// kind="b" and not other.
		List<Element> kindA = XmlTools.getOnlyElements(root, "item", "kind", "a");
		assertEquals(1, kindA.size());
		assertEquals("A", kindA.get(0).getAttribute("kind"));
		// An empty value matches only the item that has no kind attribute.
		assertEquals(1, XmlTools.getOnlyElements(root, "item", "kind", "").size());

		XmlTools tools = new XmlTools();
		// Both a missing attribute and a null element give null rather than an empty string.
		assertEquals("A", tools.nullProofGetAttribute(kindA.get(0), "kind"));
		assertNull(tools.nullProofGetAttribute(kindA.get(0), "size"));
		assertNull(tools.nullProofGetAttribute(null, "kind"));

		// The message is escaped and followed by faultCode 0; an exception with no message
		// produces no text before the fault code.
		assertEquals("<errorResponse>a&lt;b &amp; c&gt;<faultCode>0</faultCode></errorResponse>",
				XmlTools.getErrorXml(new Exception("a<b & c>")));
		assertEquals("<errorResponse><faultCode>0</faultCode></errorResponse>",
				XmlTools.getErrorXml(new NullPointerException()));
	}

	@Test
	public void readsDocumentsFromFilesAndHttp() throws Exception {
		File file = temp.newFile("doc.xml");
		Files.write(file.toPath(), "<fromFile/>".getBytes(StandardCharsets.UTF_8));
		assertEquals("fromFile", XmlTools.getDocumentFromResourceUrl(file.toURI().toString()).getDocumentElement().getNodeName());

		// The server binds port 0 to get a free port, echoes the method, the raw query and the
		// body into attributes, and answers /missing with 404.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			String query = exchange.getRequestURI().getRawQuery();
			byte[] reply = ("<reply method=\"" + exchange.getRequestMethod() + "\" query=\"" + (query == null ? "" : query)
					+ "\" body=\"" + body + "\"/>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// A short URL is fetched with GET and keeps its query string.
			Element get = XmlTools.getDocumentFromHttpUrl(base + "/parts?id=7").getDocumentElement();
			assertEquals("GET", get.getAttribute("method"));
			assertEquals("id=7", get.getAttribute("query"));

			// The loop builds a query value of 1400 characters.
			StringBuilder longValue = new StringBuilder();
			while (longValue.length() < 1400) {
				longValue.append("abcdefghij");
			}
			// With this long query the request is sent as a POST that carries the query as its
			// body.
			Element post = XmlTools.getDocumentFromHttpUrl(base + "/parts?q=" + longValue, 5000).getDocumentElement();
			assertEquals("POST", post.getAttribute("method"));
			assertEquals("q=" + longValue, post.getAttribute("body"));

			// The given string is sent as the POST body.
			Element posted = XmlTools.postDocumentFromHttpUrl(base + "/post", "a=1").getDocumentElement();
			assertEquals("POST", posted.getAttribute("method"));
			assertEquals("a=1", posted.getAttribute("body"));

			// A 404 response gives null from both the get form and the post form.
			assertNull(XmlTools.getDocumentFromHttpUrl(base + "/missing"));
			assertNull(XmlTools.postDocumentFromHttpUrl(base + "/missing", "a=1"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void dumpsResultSets() throws Exception {
		// An in-memory H2 database supplies a real ResultSet.
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:xmltools")) {
			connection.createStatement().execute("create table part (id int, name varchar(10))");
			connection.createStatement().execute("insert into part values (5, 'abc'), (6, 'def')");
			ResultSet rs = connection.createStatement().executeQuery("select id, name from part order by id");
			// The metadata text is the column count followed by NAME: TYPE pairs.
			assertEquals("2: ID: INTEGER, NAME: CHARACTER VARYING, \n", XmlTools.extractMetaData(rs));
			rs.next();
			Element element = XmlTools.createRootElement("part");
			// Names and column indexes pair up by position: name takes column 2 (abc) and id takes
			// column 1 (5).
			XmlTools.setAttributes(element, new String[] { "name", "id" }, rs, new int[] { 2, 1 });
			assertEquals("abc", element.getAttribute("name"));
			assertEquals("5", element.getAttribute("id"));
			// Only the row for 6 is listed, because rs.next() has already consumed the first row.
			assertEquals("0: 6, def, \n", XmlTools.extractData(rs));
		}
	}

	@Test
	public void writesFilesOnlyIntoExistingFolders() throws Exception {
		File elementFile = new File(temp.getRoot(), "element.xml");
		XmlTools.writeToFile(elementFile.getPath(), XmlTools.getElementFromString("<saved a=\"1\"/>"));
		assertEquals("saved", XmlTools.getDocumentFromResourceUrl(elementFile.toURI().toString()).getDocumentElement().getNodeName());
		// Once writing is done, the process must no longer hold the file open.
		assertFalse(heldOpen(elementFile));

		File textFile = new File(temp.getRoot(), "text.xml");
		XmlTools.writeToFile(textFile.getPath(), "<text/>");
		assertEquals("<text/>", new String(Files.readAllBytes(textFile.toPath()), StandardCharsets.UTF_8));

		File missing = new File(temp.getRoot(), "missing/text.xml");
		// When the parent folder is missing, neither overload creates it and neither throws.
		XmlTools.writeToFile(missing.getPath(), "<text/>");
		XmlTools.writeToFile(missing.getPath(), XmlTools.createRootElement());
		assertFalse(missing.exists());

		// a plain name is a file in the working folder
		File plain = new File("xml-tools-plain.xml");
		try {
			XmlTools.writeToFile(plain.getName(), "<plain/>");
			assertEquals("<plain/>", new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));
			XmlTools.writeToFile(plain.getName(), XmlTools.getElementFromString("<element/>"));
			assertEquals("element", XmlTools.getDocumentFromResourceUrl(plain.toURI().toString()).getDocumentElement().getNodeName());
		} finally {
			// The file sits in the working folder rather than the temporary folder, so it is
			// removed here.
			plain.delete();
		}
	}

	/** Whether this process still has a descriptor open on the file. */
	static boolean heldOpen(File file) throws Exception {
		// Each entry under /proc/self/fd is a symbolic link to a file this process has open, so
		// this check works only on Linux.
		try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path descriptor : descriptors) {
				// A descriptor can close between the listing and the link read, and that exception
				// is ignored.
				try {
					if (Files.readSymbolicLink(descriptor).equals(file.toPath())) {
						return true;
					}
				} catch (java.io.IOException closedSinceListed) {
				}
			}
		}
		return false;
	}

	@Test
	public void saxParserParsesADocument() throws Exception {
		final List<String> names = new ArrayList<String>();
		// The handler receives the start elements in document order.
		XmlTools.createSaxParser().parse(new ByteArrayInputStream("<a><b/><c/></a>".getBytes(StandardCharsets.UTF_8)),
				new DefaultHandler() {
					@Override
					public void startElement(String uri, String localName, String qName, Attributes attributes) {
						names.add(qName);
					}
				});
		assertEquals(java.util.Arrays.asList("a", "b", "c"), names);
	}
}
