/*
 * Pretty-printing XML writer whose escaping of element text can be switched off, so text that
 * already holds markup passes through as written. XStreamXppDriver creates one for each output
 * stream, and a caller holding the writer can flip setIsEscaping between writes; each change
 * applies only to text written after it.
 */
package au.com.obbetix.util.xstream;

import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;

import java.io.Writer;

public class XStreamWriter extends PrettyPrintWriter
{
	//--------------------------------------------------------------
	// Instance Variables
	//--------------------------------------------------------------

	boolean isEscaping = true;

	//--------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------

	public XStreamWriter(Writer writer, char[] lineIndenter, String newLine,
			XmlFriendlyReplacer replacer)
	{
		// Each constructor only forwards to PrettyPrintWriter, so escaping starts on whichever one
		// is used.
		super(writer, lineIndenter, newLine, replacer);
	}

	public XStreamWriter(Writer writer, int mode, char[] lineIndenter, XmlFriendlyReplacer replacer)
	{
		super(writer, mode, lineIndenter, replacer);
	}

	public XStreamWriter(Writer writer, char[] lineIndenter, String newLine)
	{
		super(writer, lineIndenter, newLine);
	}

	public XStreamWriter(Writer writer, int mode, char[] lineIndenter)
	{
		super(writer, mode, lineIndenter);
	}

	public XStreamWriter(Writer writer, char[] lineIndenter)
	{
		super(writer, lineIndenter);
	}

	public XStreamWriter(Writer writer, String lineIndenter, String newLine)
	{
		super(writer, lineIndenter, newLine);
	}

	public XStreamWriter(Writer writer, int mode, String lineIndenter)
	{
		super(writer, mode, lineIndenter);
	}

	public XStreamWriter(Writer writer, String lineIndenter)
	{
		super(writer, lineIndenter);
	}

	public XStreamWriter(Writer writer, int mode, XmlFriendlyReplacer replacer)
	{
		super(writer, mode, replacer);
	}

	public XStreamWriter(Writer writer, XmlFriendlyReplacer replacer)
	{
		super(writer, replacer);
	}

	public XStreamWriter(Writer writer, int mode)
	{
		super(writer, mode);
	}

	public XStreamWriter(Writer writer)
	{
		super(writer);
	}

	//--------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------

	public void setIsEscaping(boolean isEscaping)
	{
		this.isEscaping = isEscaping;
	}

	public boolean getIsEscaping()
	{
		return (isEscaping);
	}

	// When escaping is turned off, text is written out unchanged.
	@Override
	protected void writeText(QuickWriter writer, String text)
	{
		// With escaping on, the parent turns a < b into a &lt; b; with it off, a < b is written as
		// it stands. Only writeText is overridden, so element names are unaffected by this flag.
		if (isEscaping) super.writeText(writer, text);
		else writer.write(text);
	}
}
