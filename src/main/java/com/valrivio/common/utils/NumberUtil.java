/*
 * Static helpers that parse a string into an int, float, double or long. Any exception, including
 * one caused by null input, is caught, its stack trace is printed and 0 is returned.
 */
package com.valrivio.common.utils;

public class NumberUtil
{
	/** 字符串转换到整型 */
	public static int intValue(String value)
	{
		int retValue = 0;
		try
		{
			// Out-of-range text such as "2147483648" also throws here and yields 0, so a result of
			// 0 does not tell a real zero apart from a failure.
			retValue = Integer.parseInt(value);
		}
		catch (Exception e)
		{
			retValue = 0;
			e.printStackTrace();
		}
		return retValue;
	}

	public static float floatValue(String value)
	{
		float retValue = 0.0f;
		try
		{
			// Float.parseFloat trims surrounding whitespace and accepts forms like "1e3" or "NaN",
			// while the integer parsers reject " 12".
			retValue = Float.parseFloat(value);
		}
		catch (Exception e)
		{
			retValue = 0.0f;
			e.printStackTrace();
		}
		return retValue;
	}

	public static double toDouble(String value)
	{
		double dReturnValue = 0;
		try
		{
			dReturnValue = Double.parseDouble(value);
		}
		catch (Exception e)
		{
			dReturnValue = 0;
			e.printStackTrace();
		}
		return dReturnValue;
	}
	
	public static long toLong(String value)
	{
		long lReturnValue = 0;
		try
		{
			lReturnValue = Long.parseLong(value);
		}
		catch (Exception e)
		{
			lReturnValue = 0;
			e.printStackTrace();
		}
		return lReturnValue;
	}
}
