/*
 * Static XML helpers that build DOM documents and elements, copy nodes between documents,
 * serialise to strings and files, parse from strings, blobs and URLs, fetch XML over HTTP GET or
 * POST, and dump JDBC result sets as text. The static initialiser and checkSystemProperties keep
 * the JVM-wide TransformerFactory and XPathFactory properties pointed at Saxon, and
 * getDocumentBuilder runs that check on every call; Translator also parses its stylesheets through
 * getDocumentBuilder. Each parser the class builds, DOM or SAX, has external general and parameter
 * entities turned off. Most failures are logged and surface as null, an empty string or no change;
 * setAttributes, the result-set dumps and createSaxParser throw instead.
 */
package au.com.obbetix.util.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.dom.DocumentBuilderFactoryImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A container class for common (re-usable) XML-related methods.
 */
public class XmlTools {
	/**
	 * Used by toString and the deprecated single-argument convertElementToString.
	 */
	private static final String defaultEncoding = "utf-8";
	private static Logger log = Logger.getLogger(XmlTools.class);
	
// BEGIN: Initial setup
	static {
		// Runs once when the class loads, so factory lookups made after loading find Saxon.
		System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");
		System.setProperty("javax.xml.xpath.XPathFactory", "net.sf.saxon.xpath.XPathFactoryImpl");
	}
	
	/**
	 * Re-applies each property only when it differs, since other code, Translator among it, may
	 * set these JVM-wide properties after the static block ran.
	 */
	private static void checkSystemProperties() {
		if(!"net.sf.saxon.TransformerFactoryImpl".equals(System.getProperty("javax.xml.transform.TransformerFactory"))) {
			System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");
		}
		if(!"net.sf.saxon.xpath.XPathFactoryImpl".equals(System.getProperty("javax.xml.xpath.XPathFactory"))) {
			System.setProperty("javax.xml.xpath.XPathFactory", "net.sf.saxon.xpath.XPathFactoryImpl");
		}
	}
// END: Initial setup
	

// BEGIN: Helper methods
	private static DocumentBuilderFactory getDocumentFactory() {
		checkSystemProperties();
		return DocumentBuilderFactoryImpl.newInstance();
	}
	
	public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = getDocumentFactory();
		// These two features stop the parser reading entities declared outside the document being
		// parsed; a factory that does not support a feature throws ParserConfigurationException,
		// which the callers here log.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return dbf.newDocumentBuilder();
	}
	
	/**
	 * Returns null when the builder cannot be configured, and createRootElement then returns null
	 * as well.
	 */
	public static Document createNewDocument() {
		Document doc = null;
		try {
			doc = getDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			log.error(e,e);
		} 
		
		return doc;
	}
	
	//Creates a document and root element in one go
	public static Element createRootElement() {
		// Uses the element name "root".
		return createRootElement("root", createNewDocument());
	}
	
	//Creates a document and root element in one go, using the specified element name
	public static Element createRootElement(String rootName) {
		return createRootElement(rootName, createNewDocument());
	}
	
	//Creates a document and root element in one go, using the specified name and document object
	public static Element createRootElement(String rootName, Document doc) {
		Element root = null;
		
		// A null document gives a null root with nothing appended; a document that already has a
		// root element makes appendChild throw a DOMException.
		if(doc != null) {
			root = doc.createElement(rootName);
			doc.appendChild(root);
		}
		
		return root;
	}
	
	/**
	 * The first argument only supplies the owner document; the new element is created unattached.
	 */
	public static Element createElement(Element root, String name) {
		return root.getOwnerDocument().createElement(name);
	}

	//Utilises the createElement routine - removing duplication 
	public static Element createElement(Element root, String name, Element parent) {
		Element child = createElement(root, name);
		// The parent must belong to the same document as root, otherwise appendChild throws a
		// DOMException for the wrong document.
		parent.appendChild(child);
		return child;
	}
	
	public static void appendNodesToElement(Element element, NodeList nodes) {
		if(element != null && nodes != null && nodes.getLength() > 0) {
			for(int i = 0; i < nodes.getLength(); i++) {
				// importNode makes a deep copy owned by element's document, so nodes from any
				// document can be appended while the originals stay where they were.
				element.appendChild(element.getOwnerDocument().importNode(nodes.item(i), true));
			}
		}
	}
	
	public static void appendElement(Element parent, Element child) {
		if(parent != null && child != null) {
			// Same deep copy as above: the child may come from another document and is itself left
			// untouched.
			parent.appendChild(parent.getOwnerDocument().importNode(child, true));
		}		
	}
	
	public static void appendElement(Element parent, Blob xmlBlob) {
		if(xmlBlob != null) {
			try {
				// A failure to read the blob is caught by the outer SQLException handler; a parse
				// failure leaves parent unchanged.
				InputStream is = xmlBlob.getBinaryStream();
				try {
					Document d = getDocumentBuilder().parse(is);
					appendElement(parent, d.getDocumentElement());
				} catch (SAXException e) {
					log.error(e,e);
				} catch (IOException e) {
					log.error(e,e);
				} catch (ParserConfigurationException e) {
					log.error(e,e);
				}
			} catch (SQLException e) {
				log.error(e,e);
			}
		}
	}
	
	/**
	 * The two arrays are paired by index, so valueIndices holds 1-based JDBC column numbers and
	 * must be at least as long as attributeNames; an SQLException propagates to the caller.
	 */
	public static void setAttributes(Element element, String[] attributeNames, ResultSet rs, int[] valueIndices) throws SQLException {
		for(int j = 0; j < attributeNames.length; j++) {
			element.setAttribute(attributeNames[j], rs.getString(valueIndices[j]));
		}

	}
// END: Helper Methods
	
	
// BEGIN: Methods that shouldn't be messed with!
	@Deprecated
	public static String convertElementToString(Element root) {
		// Ignores which element was passed and serialises its whole document from the root, in
		// utf-8 with the declaration.
		return convertElementToString(root.getOwnerDocument().getDocumentElement(), defaultEncoding);
    }

	//Static replacement for 'Element.toString()', without the XML declaration
	public static String toString(Element element) {
		// Same as convertElementToString with utf-8 and omitXmlDeclaration true.
		return convertElementToString(element, defaultEncoding, true);
	}

	public static String convertElementToString(Element root, String encoding) {
		return convertElementToString(root, encoding, false);
	}
	
	/**
	 * Always returns the writer's contents, so a failure to create the transformer yields an empty
	 * string and a failed transform yields whatever had been written before it failed.
	 */
	public static String convertElementToString(Element root, String encoding, boolean omitXmlDeclaration) {
		StringWriter writer = new StringWriter();

		TransformerFactory f = TransformerFactory.newInstance();
		Transformer t = null;
		try {
			// With no stylesheet this is an identity transform, copying the element's tree as it
			// stands.
			t = f.newTransformer();
		} catch (TransformerConfigurationException e) {
			log.error(e,e);
		} 
		if(t != null) {
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, encoding);
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
			try {
				t.transform(new DOMSource(root), new StreamResult(writer));
			} catch (TransformerException e) {
				log.error(e,e);
			}
		}

		return writer.toString();
    }
	
	public static String getErrorXml(Exception e) {
		// Ampersands are escaped first so the entities added for < and > are not escaped again.
		// For example, "a<b & c" becomes "a&lt;b &amp; c". A null message gives an empty one.
		return "<errorResponse>" + StringUtils.defaultString(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "<faultCode>0</faultCode></errorResponse>";
	}
	
	public static Document getDocumentFromResourceUrl(String urlString) {
		Document doc = null;
		
		try {
			// The string is read as a URI; any parse, read or setup failure is logged and null is
			// returned.
			doc = getDocumentBuilder().parse(urlString);
		} catch (SAXException e) {
			log.error(e,e);
		} catch (IOException e) {
			log.error(e,e);
		} catch (ParserConfigurationException e) {
			log.error(e,e);
		}
		
		return doc;
	}
	
	public static Document getDocumentFromHttpUrl(String urlString) {
		// Defaults to moving long queries into a POST body.
		return getDocumentFromHttpUrl(urlString, true);
	}

	public static Document getDocumentFromHttpUrl(String urlString, int timeout) {
		return getDocumentFromHttpUrl(urlString, true, timeout);
	}

	public static Document getDocumentFromHttpUrl(String urlString, boolean postIfTooLong) {
		// Defaults to a 10000 ms connect timeout.
		return getDocumentFromHttpUrl(urlString, postIfTooLong, 10000);
	}
	
	/**
	 * Retrieves a Document from a given URL and will change a GET to a POST if it is too long
	 * @param urlString String representing the URL to fetch
	 * @param postIfTooLong boolean determining if 'change to POST if too long' logic needs to be bypassed
	 * @return Document
	 */
	public static Document getDocumentFromHttpUrl(String urlString, boolean postIfTooLong, int timeout) {
		try {
			// Builds its own parser from the platform factory instead of getDocumentBuilder, so
			// the Saxon property check does not run here, though the same two entity features are
			// turned off.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			//Check if the URL is too big to send via GET
			boolean isPosting = false;
			String postData = "";
			// Only a URL with a query can move it to a POST body; a '?' inside the query stays in it.
			if(urlString.length() > 1300 && postIfTooLong && urlString.indexOf('?') != -1){
				log.debug("Reverting GET to a POST (it's too long!)");
				String[] urlParts = urlString.split("\\?", 2);
				urlString = urlParts[0];
				postData = urlParts[1];
				log.debug("URL: " + urlString);
				log.debug("Post Data: " + postData);
				isPosting = true;
			}
			
			//Do URL related stuff
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();
			// The timeout, in milliseconds, bounds only connecting; no read timeout is set here.
			connection.setConnectTimeout(timeout);
			//Do POST related stuff
			if(isPosting){
				// Enabling output on an HttpURLConnection makes it send the request as a POST.
				connection.setDoOutput(true);
				// The body is written in the platform's default charset, and the writer is closed
				// before the response is read.
				OutputStreamWriter wr = new OutputStreamWriter(
				connection.getOutputStream());
				try{
					wr.write(postData);
					wr.flush();
				} finally {
					wr.close();
				}
			}
			// The cast holds only for http and https URLs; any other scheme throws a
			// ClassCastException that none of the catch blocks handle.
			HttpURLConnection httpConnection = (HttpURLConnection)connection;
			
			// This call sends the request and reads the status line.
			int responseCode = httpConnection.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK){
				InputStream in = httpConnection.getInputStream();
				// Only a 200 response is parsed; any other status is logged and falls through to
				// return null.
				return db.parse(in);
			}
			else {
				log.error("HTTP Connection Error - URL: " + urlString);
			}
		} catch (SocketTimeoutException e) { 
			log.error(e,e); 
		} catch (IOException e) {
			log.error(e,e);
		} catch (SAXException e) {
			log.error(e,e);
		} catch (ParserConfigurationException e) {
			log.error(e,e);
		}
		
		return null;
	}

	public static Document postDocumentFromHttpUrl(String urlString, String postData) {
		// Defaults to a 10000 ms connect timeout.
		return postDocumentFromHttpUrl(urlString, postData, 10000);
	}

	
	/**
	 * Posts data to specified URL and returns the response as a Document
	 * @param urlString String representing the URL to post to
	 * @param postData String representing data to post
	 * @return Document
	 */
	public static Document postDocumentFromHttpUrl(String urlString, String postData, int timeout) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
    
			
			//Do URL related stuff
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(timeout);
			
			//Do POST related stuff
			connection.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(
				connection.getOutputStream());
			try{
				wr.write(postData);
				wr.flush();
			} finally {
				wr.close();
			}

			HttpURLConnection httpConnection = (HttpURLConnection)connection;
			
			int responseCode = httpConnection.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK){
				InputStream in = httpConnection.getInputStream();
				return db.parse(in);
			}
			else {
				log.error("HTTP Connection Error - URL: " + urlString);
			}
		} catch (SocketTimeoutException e) { 
			log.error(e,e); 
		} catch (IOException e) {
			log.error(e,e);
		} catch (SAXException e) {
			log.error(e,e);
		} catch (ParserConfigurationException e) {
			log.error(e,e);
		}
		
		return null;
	}

	public static Document getDocumentFromString(String xmlString) {
		Document doc = null;
		try {
			// A null or empty string yields a new empty document instead of null; only a failed
			// parse or parser setup gives null.
			if(xmlString != null && xmlString.length() > 0) {
				doc = getDocumentBuilder().parse(new InputSource(new StringReader(xmlString)));
			}
			else {
				doc = getDocumentBuilder().newDocument();
			}
		} catch (IOException e) {
			log.error(e,e);
		} catch (SAXException e) {
			log.error(e,e);
		} catch (ParserConfigurationException e) {
			log.error(e,e);
		}
		
		return doc;
	}
	
	public static Element getElementFromString(String xmlString) {
		Element result = null;
		try {
			// Unlike getDocumentFromString, a null or empty string yields null here, and on
			// failure the input string itself becomes the log message.
			if(xmlString != null && xmlString.length() > 0) {
				StringReader s = new StringReader(xmlString);
				InputSource input = new InputSource(s);
				if(input != null) {
					Document doc = getDocumentBuilder().parse(input);
					if(doc != null){
						result = doc.getDocumentElement();
					}
				}
			}
		} catch (IOException e) {
			log.error(xmlString,e);
		} catch (SAXException e) {
			log.error(xmlString,e);
		} catch (ParserConfigurationException e) {
			log.error(xmlString,e);
		}
		
		return result;
	}
	
	//Describes the columns of the result set as "name: type" pairs, preceded by the column count
	public static String extractMetaData(ResultSet rs) throws SQLException {
		// JDBC column numbers start at 1, hence k+1 below; for columns ID INTEGER and NAME VARCHAR
		// the result is "2: ID: INTEGER, NAME: VARCHAR, " plus a newline.
		ResultSetMetaData md = rs.getMetaData();
		StringBuilder sb = new StringBuilder();
		int n = md.getColumnCount();
		sb.append(n); sb.append(": ");
		for(int k = 0; k < n; k++) {
			sb.append(md.getColumnName(k+1));
			sb.append(": ");
			sb.append(md.getColumnTypeName(k+1));
			sb.append(", ");
		}
		sb.append('\n');
		
		return sb.toString();
	}

	//Dumps every remaining row of the result set, one numbered line per row
	public static String extractData(ResultSet rs) throws SQLException {
		// Reads from the cursor's current position to the end, so rows already passed are skipped
		// and the result set is left exhausted; rows are numbered from 0, and SQL NULLs print as
		// "null".
		StringBuilder sb = new StringBuilder();
		int n = rs.getMetaData().getColumnCount();
		int j = 0;
		while(rs.next()) {
			sb.append(j);
			sb.append(": ");
			for(int k = 0; k < n; k++) {
				sb.append(rs.getObject(k+1));
				sb.append(", ");
			}
			sb.append('\n');
			j++;
		}
		
		return sb.toString();
	}
	
	public static void writeToFile(String fileName, Element src) {
		try {
			// Writes only when the parent directory exists and is writable; otherwise it returns
			// without writing or logging.
			if(fileName != null && fileName.length() > 0) {
				// A plain name is taken from the working directory, which is then its parent.
				File f = new File(fileName).getAbsoluteFile();
				if(f.getParentFile().exists() && f.getParentFile().canWrite()) {
					// try-with-resources closes the stream even when serialisation fails, and any
					// exception is logged rather than thrown.
					try (FileOutputStream fo = new FileOutputStream(f)) {
						XMLSerializer s = new XMLSerializer(fo, null);
						s.serialize(src);
					}
				}
			}
		} catch (Exception e) {
			log.error(e,e);
		}
	}
	
	public static void writeToFile(String fileName, String src) {
		if(fileName != null && fileName.length() > 0) {
			File f = new File(fileName).getAbsoluteFile();
			if(f.getParentFile().exists() && f.getParentFile().canWrite()) {
				FileWriter fw = null;
				try {
					// FileWriter replaces any existing file and encodes with the platform default
					// charset.
					fw = new FileWriter(f);
					fw.write(src);
					fw.flush();
				} catch (IOException e) {
					log.error(e,e);
				} finally {
					if(fw != null) {
						try {
							fw.close();
						} catch (IOException e) {
							log.error(e,e);
						}
					}
				}
			}
		}
	}

	public static void appendElement(Element parent, String child) {
		// The string is parsed as a document of its own and its root deep-copied under parent; a
		// null or empty string, or a parse failure, leaves parent unchanged.
		if(parent != null && child != null && child.length() > 0) {
			try {
				StringReader sr = new StringReader(child);
				InputSource is = new InputSource();
				is.setCharacterStream(sr);
				Document d = getDocumentBuilder().parse(is);
				appendElement(parent, d.getDocumentElement());
			} catch (SAXException e) {
				log.error(e,e);
			} catch (IOException e) {
				log.error(e,e);
			} catch (ParserConfigurationException e) {
				log.error(e,e);
			}
		}
	}

    /**
     * getOnlyElements
     *
     * queries the element for the specified tag name, then iterates the responding results
     * and returns only those which are Element nodes.
     */
    public static List<Element> getOnlyElements(Element element, String tagNameToSearchFor) {
        List<Element> result = new ArrayList<Element>();
        // getElementsByTagName matches descendants only, not element itself, in document order,
        // and "*" matches every descendant.
        NodeList nodeList = element.getElementsByTagName(tagNameToSearchFor);
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node current = nodeList.item(i);
            if (current.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) current);
            }
        }
        return result;
    }

    public static List<Element> getOnlyElements(Element element,
                                                String tagNameToSearchFor,
                                                String attributeName,
                                                String attributeValue) {
        List<Element> result = new ArrayList<Element>();
        List<Element> elements = getOnlyElements(element, tagNameToSearchFor);
        for (Element elementInList : elements) {
            // A missing attribute reads as an empty string, so it matches only an empty
            // attributeValue; the comparison ignores case and a null attributeValue never matches.
            String elementAttributeValue = elementInList.getAttribute(attributeName);
            if (elementAttributeValue != null &&
                    elementAttributeValue.equalsIgnoreCase(attributeValue)) {
                result.add(elementInList);
            }
        }

        return result;
    }

    /**
     * Returns null when the element is null or has no such attribute.
     */
    public String nullProofGetAttribute(Element element, String attributeName) {
        // Instance method, unlike the rest; hasAttribute is checked first so a missing attribute
        // gives null rather than the empty string getAttribute would return.
        if (element == null || !element.hasAttribute(attributeName)) {
            return null;
        }
        return element.getAttribute(attributeName);
    }
    //----------------- SAX API -------------------

    private static SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

    public static SAXParser createSaxParser() {
        try {
            // The factory is shared across calls, but each call gets a new parser; checked setup
            // exceptions are rethrown wrapped in RuntimeException.
            SAXParser parser = saxParserFactory.newSAXParser();
            // The same two entity features as the DOM builders, set on the parser's XMLReader.
            parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return parser;
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }
	
}
