package au.com.obbetix.util;

import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Formats various objects&#046; To be used instead of static methods within the NumberFormat class&#046;
 * 
 *
 * formatQuantity &#045;&#062; 5&#044;578 &#040;au&#095;EN&#041;
 */

public final class IfmFormatter
{
	private static final Logger	log	= Logger.getLogger(IfmFormatter.class);

	/**
	 * Formats a quantity based on the Default Locale&#046;
	 *
	 * @param s the quantity as a String&#046;
	 * 
	 * @return a formatted quantity using the Format associated with the default Locale&#046;
	 * 
	 */
	public static final String formatQuantity(String s)
	{
		return formatQuantity(Locale.getDefault(), s);
	}

	/**
	 * Formats a quantity based on the given Locale&#046;
	 *
	 * @param locale the given Locale&#046;
	 * @param s the quantity as a String&#046;
	 * 
	 * @return a formatted quantity using the Format associated with the given Locale&#046;
	 * 
	 */
	public static final String formatQuantity(Locale locale, String s)
	{
		// Null or empty input gives "".
		String result = "";

		if (s != null && !s.isEmpty())
		{
			// Digits only, so "-5" or "1.5" are returned unchanged rather than formatted.
			if (StringUtils.isNumeric(s))
			{
				Long quantity = null;

				try
				{
					quantity = Long.parseLong(s);
				}
				catch (NumberFormatException e)
				{
					log.error(e, e);

					// Digit strings beyond long range are logged and rethrown as
					// NumberFormatException.
					throw new NumberFormatException(e.toString());
				}

				// Adds locale grouping, e.g. "5578" becomes "5,578" for en_AU.
				result = NumberFormat.getInstance(locale).format(quantity.longValue());
			}
			else
			{
				result = s;
			}
		}

		return result;
	}
}
