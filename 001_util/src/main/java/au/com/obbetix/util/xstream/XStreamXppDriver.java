/*
 * XPP driver whose writers are XStreamWriter instances, giving written streams switchable
 * escaping, while reading stays with XppDriver.
 */
package au.com.obbetix.util.xstream;

import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.Writer;

public class XStreamXppDriver extends XppDriver
{
	public XStreamXppDriver()
	{
		super(new XmlFriendlyReplacer());
	}

	public XStreamXppDriver(XmlFriendlyReplacer xmlFriendlyReplacer)
	{
		super(xmlFriendlyReplacer);
	}

	public HierarchicalStreamWriter createWriter(Writer out)
	{
		// Reuses the driver's own replacer, so written names match those read.
		return new XStreamWriter(out, xmlFriendlyReplacer());
	}
}
