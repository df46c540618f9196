package au.com.obbetix.util;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;

public class Convert
{
	/*
	 * Converts a String to an int primitive
	 * 
	 * @params String to convert, The value to return if convertion fails
	 * 
	 * @return Converted value (int)
	 * 
	 */
	public static int toInt(String s, int defaultValue) throws NumberFormatException
	{
		int result;

		// Null and "" give defaultValue.
		if (StringUtils.isEmpty(s))
		{
			// Nothing here, return the default value
			result = defaultValue;
		}
		else
		{
			try
			{
				// So, I guess this is legimate, I can convert this
				result = Integer.parseInt(s);
			}
			catch (NumberFormatException e)
			{
				// Oopsie
				result = defaultValue;
			}
		}

		return result;
	}
	
	/*
	 * Converts a String to an long primitive
	 * 
	 * @params String to convert, The value to return if convertion fails
	 * 
	 * @return Converted value (long)
	 * 
	 */
	public static long toLong(String s, long defaultValue) throws NumberFormatException
	{
		long result;

		if (StringUtils.isEmpty(s))
		{
			// Nothing here, return the default value
			result = defaultValue;
		}
		else
		{
			try
			{
				// So, I guess this is legimate, I can convert this
				result = Long.parseLong(s);
			}
			catch (NumberFormatException e)
			{
				// Oopsie
				result = defaultValue;
			}
		}

		return result;
	}

	/*
	 * Converts a string to a boolean primitive The string can be a "true", "false" string or a numeric string 0 (false) or 1+ (true)
	 * 
	 * @params String to convert, The default value in the case conversion fails
	 * 
	 * @return A boolean
	 * 
	 */
	public static boolean toBoolean(String s, boolean defaultValue)
	{
		boolean result;
		
		if (StringUtils.isEmpty(s))
		{
			// Nothing here, return the default value
			result = defaultValue;
		}
		else if (StringUtils.isNumeric(s))
		{
			// Numeric means 0, 1 or bigger, of any length!
			result = new BigInteger(s).signum() > 0;
		}
		else
		{
			// So, must be a boolean 'true' or 'false' string
			result = Boolean.parseBoolean(s);
		}

		return result;
	}

	/*
	 * Convers a string to a proper case.
	 * 
	 * @params String to convert
	 * 
	 * @return A string in proper case.
	 * 
	 */
	public static String toProperCase(String s)
	{
		// Whitespace-only input gives "". Otherwise whitespace is kept.
		if (s == null || s.trim().length() < 1)
		{
			return "";
		}
		else if (s.length() == 1)
		{
			return s.toUpperCase();
		}
		else
		{
			// Only the first character is raised: "hELLO wORLD" becomes "Hello world".
			return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
		}
	}

}
