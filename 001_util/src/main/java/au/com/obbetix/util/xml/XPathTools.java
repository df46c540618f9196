package au.com.obbetix.util.xml;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.xpath.XPathFactoryImpl;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//A container class for common XPath methods and code
public final class XPathTools {
	private static Logger log = Logger.getLogger(XPathTools.class); //An instance of the logger object to enable class logging
	
	//A singleton to hold the local XPath object
	private static volatile XPath xPath;
	
	//Retrieve the shared XPath instance, creating it on first use.
	public static XPath getXPath() {
	    // The check is not synchronised, so concurrent first calls may each create an instance.
	    if(xPath == null) {
	        xPath = new XPathFactoryImpl().newXPath();
	    }
	    return xPath;
	}	
	
	// BEGIN: Code to query
	public static NodeList executeXpathQuery(String xPathQuery, Element queryTarget) {
		// The cast holds because NODESET yields a NodeList; the result is null on any failure.
		return (NodeList) executeXpathQuery(xPathQuery, queryTarget, XPathConstants.NODESET);		
	}

	public static Object executeXpathQuery(String xPathQuery, Document queryTarget, QName returnType) {
		// Relative paths start at the root element, not the document node, so they must not begin
		// with the root's own name.
		return executeXpathQuery(xPathQuery, queryTarget.getDocumentElement(), returnType);	
	}
	
	public static Object executeXpathQuery(String xPathQuery, Element queryTarget, QName returnType) {
		Object result = null;
		
		// A null target or a null or empty query returns null without compiling anything.
		if(queryTarget != null && xPathQuery != null && xPathQuery.length() > 0) {
			try {
				XPathExpression expr = getXPath().compile(xPathQuery);
				result = expr.evaluate(queryTarget, returnType);
			} catch (XPathExpressionException e) {
				log.error(e,e);
			}
		}
		
		return result;
	}	
	// END: Code to query
}
