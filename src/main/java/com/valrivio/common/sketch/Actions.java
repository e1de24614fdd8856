/*
 * Starts other screens through intents: an activity of this app, the dialer or a map app. Each
 * helper adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, since starting an
 * activity from any other context requires that flag.
 */
package com.valrivio.common.sketch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Actions
{
	public static void startActivity(Context context, Class<?> cls)
	{
		Intent intent = new Intent(context, cls);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** 打开拨号界面 */
	public static void call(Context context, String phone)
	{
		// ACTION_DIAL only opens the dialer with the number filled in; phone must not be null.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim()));
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** 用地图软件显示该点（WGS-84坐标），没有能显示的软件时抛出ActivityNotFoundException */
	public static void map(Context context, double longitude, double latitude)
	{
		// The geo URI puts latitude first, the reverse of this method's parameter order.
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude));
		// Checked up front so that a missing map app surfaces as an exception the caller can
		// catch.
		if (intent.resolveActivity(context.getPackageManager()) == null)
			throw new ActivityNotFoundException("No map application");
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
