/*
 * Runs an XSLT stylesheet, named by a path or URI, over a DOM element and returns the output
 * either as the root element of a new document or as serialised text. Before each run it sets the
 * JVM-wide javax.xml.transform.TransformerFactory property to Saxon's implementation, so the
 * choice also affects any later factory lookup in the same process. The element path parses the
 * stylesheet through XmlTools' document builder and compiles it to Templates, while the string
 * path hands the path straight to the factory. Shorter overloads fill in an empty parameter map,
 * iso-8859-1 and a kept XML declaration, and failures are logged and returned as null.
 */
package au.com.obbetix.util.xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@Deprecated
public class Translator {
	private static Logger log = Logger.getLogger(Translator.class);

	/**
	 * Passes a new empty map, so no stylesheet parameters are set.
	 */
	public Element translate(Element original, String xsltPath) {
		return translate(original, xsltPath, new HashMap<String, Object>());
	}

	/**
	 * This method uses the saxon library to perform XSLT transformations.
	 * 
	 * @param original
	 *            The Element to translate
	 * @param xsltPath
	 *            The path of the XSLT translation
	 * @return Element of the translated document
	 */
	public Element translate(Element original, String xsltPath, Map<String, Object> parameterList) {
		try {
			// Set before newInstance so that the factory lookup picks Saxon; the property stays
			// set for the whole JVM after this call.
			System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");
			TransformerFactory transFactory = TransformerFactory.newInstance();
			Document stylesheet = null;
			try {
				// The path is read as a URI; a parse or parser setup failure returns null before
				// any transformation runs.
				stylesheet = XmlTools.getDocumentBuilder().parse(xsltPath);
			} catch (SAXException e) {
				log.error(e, e);
				return null;
			} catch (IOException e) {
				log.error(e, e);
				return null;
			} catch (ParserConfigurationException e) {
				log.error(e, e);
				return null;
			}
			DOMSource stylesheetSource = new DOMSource(stylesheet.getDocumentElement());
			Templates template = transFactory.newTemplates(stylesheetSource);

			Transformer transformer = template.newTransformer();
			// Each map entry becomes a stylesheet parameter of the same name, with its value
			// passed on as an Object unchanged.
			if (parameterList.size() > 0) {
				for (Entry<String, Object> entry : parameterList.entrySet()) {
					transformer.setParameter(entry.getKey(), entry.getValue());
				}
			}

			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "iso-8859-1");

			Source originalSource = new DOMSource(original);
			Document doc = null;
			try {
				doc = XmlTools.getDocumentBuilder().newDocument();
			} catch (ParserConfigurationException e) {
				log.error(e, e);
				return null;
			}
			// Output is written into a fresh empty document, so the returned root is whatever top
			// element the stylesheet produced, or null if it produced none.
			DOMResult result = new DOMResult(doc);
			transformer.transform(originalSource, result);

			return doc.getDocumentElement();
		} catch (TransformerException e) {
			log.error(e, e);
			return null;
		}
	}

	public String translateToString(Element original, String xsltPath) {
		// Defaults to no parameters and iso-8859-1 encoding.
		return translateToString(original, xsltPath, new HashMap<String, Object>(), "iso-8859-1");
	}

	public String translateToString(Element original, String xsltPath, Map<String, Object> parameterList) {
		return translateToString(original, xsltPath, parameterList, "iso-8859-1");
	}
	public String translateToString(Element original, String xsltPath, Map<String, Object> parameterList, String encoding) {
		// Passes false for omitXmlDeclaration, so the XML declaration is kept.
		return translateToString(original, xsltPath, parameterList, encoding, true, false);
	}
	public String translateToString(Element original, String xsltPath, Map<String, Object> parameterList, String encoding, boolean wrapParameters) {
		// Forwards true and false whatever wrapParameters holds, so this overload always keeps the
		// XML declaration.
		return translateToString(original, xsltPath, parameterList, encoding, true, false);
	}

	//The wrapParameters flag has no functionality.
	public String translateToString(Element original, String xsltPath, Map<String, Object> parameterList, String encoding, boolean wrapParameters, boolean omitXmlDeclaration) {
		try {
			System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");
			TransformerFactory transFactory = TransformerFactory.newInstance();

			// The stylesheet is read from the path as a system ID and compiled anew on every call;
			// nothing is cached between calls.
			StreamSource source = new StreamSource(xsltPath);

			Transformer transformer = transFactory.newTransformer(source);

			if (parameterList.size() > 0) {
				for (Entry<String, Object> entry : parameterList.entrySet()) {
					transformer.setParameter(entry.getKey(), entry.getValue());
				}
			}

			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			// For example, omitXmlDeclaration true drops the leading <?xml ... ?> line from the
			// returned string.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");

			Source originalSource = new DOMSource(original);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			transformer.transform(originalSource, result);

			// Only reached after a successful transform; a TransformerException returns null
			// rather than any text written so far.
			return writer.toString();
		} catch (TransformerException e) {
			log.error(e, e);
			return null;
		}
	}
}
