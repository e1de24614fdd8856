package com.valrivio.common.utils;

import org.json.JSONObject;

public class JsonUtil
{
	/** 字段的文本，缺少或为null时为"" */
	public static String textValue(JSONObject json, String key)
	{
		return textValue(json, key, "");
	}

	public static String textValue(JSONObject json, String key, String def)
	{
		// The explicit isNull check is needed because optString returns the text "null" for a JSON
		// null.
		if (json == null || !json.has(key) || json.isNull(key))
			return def;
		return json.optString(key, def);
	}

	/** 字段的整数值（数字或数字文本），缺少或不能转换时为0 */
	public static int intValue(JSONObject json, String key)
	{
		return intValue(json, key, 0);
	}

	public static int intValue(JSONObject json, String key, int def)
	{
		if (json == null || !json.has(key) || json.isNull(key))
			return def;
		// Numeric text such as "12" also converts; anything else gives def.
		return json.optInt(key, def);
	}
}
