package com.valrivio.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrivio.common.application.Application;

/**
 * 用应用实例的SharedPreferences保存简单值
 */
public class SPHelper
{
	private static final String FILE = "sp_helper";

	/**
	 * Uses the application context, so no Activity is needed. The file is separate from the one
	 * used by Utility.
	 */
	private static SharedPreferences prefs()
	{
		return Application.context().getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public static long getLongValue(String key)
	{
		// A missing key reads as 0. Writes use apply, so they are saved asynchronously.
		return prefs().getLong(key, 0);
	}

	public static void putLongValue(String key, long value)
	{
		prefs().edit().putLong(key, value).apply();
	}
}
