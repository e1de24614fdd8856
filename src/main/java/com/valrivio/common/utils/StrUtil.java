package com.valrivio.common.utils;

public class StrUtil
{
	/** null或只含空白字符时为true */
	public static boolean isBlank(String str)
	{
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str)
	{
		return !isBlank(str);
	}

	/** 任一字符串为空白时为true */
	public static boolean hasBlank(String... strs)
	{
		// An empty argument list returns false.
		for (String str : strs) {
			if (isBlank(str))
				return true;
		}
		return false;
	}

	/** 字符串转换为整数，不能转换时为0 */
	public static int toInt(String str)
	{
		try {
			// Null, decimal text and values outside the int range all return 0, because every
			// exception is caught.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
