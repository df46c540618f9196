/*
 * Builds XStream instances that parse with XPP and write through XStreamWriter, either fresh per
 * call or as one shared instance made once when the class loads.
 */
package au.com.obbetix.util.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;

public class XStreamHelper
{
	//--------------------------------------------------------------
	// Class Constants
	//--------------------------------------------------------------

	private static final XStream xstream;
	static
	{
		xstream = getNewXStream();
	}

	//--------------------------------------------------------------
	// Static Methods
	//--------------------------------------------------------------

	public static XStream getNewXStream()
	{
		XStream xstream;

		// Dollar signs in names are written as _- and underscores stay single rather than doubled;
		// annotations are then picked up on each type as it is first met.
		xstream = new XStream(new XStreamXppDriver(new XmlFriendlyReplacer("_-", "_")));
		xstream.autodetectAnnotations(true);
		return xstream;
	}

	public static XStream getStaticXStream() { return xstream; }
}
