/*
 * Date helpers that use the device's default time zone and locale. beginOfDay keeps the date and
 * zeroes the hour, minute, second and millisecond, so 15:42 on a given day becomes 00:00 of that
 * day.
 */
package com.valrivio.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil
{
	/** 当天零点 */
	public static Date beginOfDay(Date date)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public static String formatDate(Date date, String pattern)
	{
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}
}
