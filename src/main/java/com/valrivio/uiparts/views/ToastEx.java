/*
 * Builds an ordinary Toast and, when the app's Application object is the app's own Application
 * class, moves it to the gravity and vertical offset that object supplies.
 */
package com.valrivio.uiparts.views;

import android.content.Context;
import android.widget.Toast;

import com.valrivio.common.application.Application;

/**
 * 按Application上设置的位置和偏移显示的Toast
 */
public class ToastEx
{
	public static Toast makeText(Context context, String text, int duration)
	{
		Toast toast = Toast.makeText(context, text, duration);
		if (context.getApplicationContext() instanceof Application) {
			Application app = (Application) context.getApplicationContext();
			// The horizontal offset is always 0; only gravity and the vertical offset come from
			// Application.
			toast.setGravity(app.getToastGravity(), 0, app.getToastOffsetY());
		}
		return toast;
	}
}
