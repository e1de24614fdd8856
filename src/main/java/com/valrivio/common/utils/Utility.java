package com.valrivio.common.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.regex.Pattern;

public class Utility
{
	private static final String PREFERENCE_FILE = "preference";
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static int dip2px(Context context, float dp)
	{
		// Adding 0.5 rounds to the nearest pixel. For example, 3dp at density 1.5 gives 4.5 + 0.5
		// = 5.0, which is 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 按keys和values逐个保存 */
	public static void savePreference(Context context, String[] keys, String[] values)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).edit();
		for (int i = 0; i < keys.length; i++)
			editor.putString(keys[i], values[i]);
		editor.apply();
	}

	/** 按keys读出，没有保存的为"" */
	public static String[] readPreference(Context context, String[] keys)
	{
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		String[] values = new String[keys.length];
		for (int i = 0; i < keys.length; i++)
			values[i] = sp.getString(keys[i], "");
		return values;
	}

	/** 显示等待框，调用者关闭它 */
	public static Dialog showWait(Context context)
	{
		return showWait(context, "请稍候...");
	}

	public static Dialog showWait(Context context, String text)
	{
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(text);
		// The user cannot dismiss the dialog with Back; only the returned Dialog can close it.
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	public static void hideSoftKeyboard(Activity activity)
	{
		// With no focused view, the decor view's token is used so the call still names a window.
		View focus = activity.getCurrentFocus();
		if (focus == null)
			focus = activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	public static void toggleSoftKeyboard(Activity activity)
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, 0);
	}

	public static int getScreenHeight(Context context)
	{
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int screenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** 视图在屏幕宽度内按内容测量出的高度 */
	public static int getHeight(Context context, View view)
	{
		// AT_MOST lets the view be narrower than the screen. UNSPECIFIED height yields the full
		// content height. This call replaces the view's current measured size.
		int width = View.MeasureSpec.makeMeasureSpec(screenWidth(context), View.MeasureSpec.AT_MOST);
		int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(width, height);
		return view.getMeasuredHeight();
	}

	public static boolean isEmail(String text)
	{
		// The text is trimmed before matching. The domain needs at least one dot, so "a@b" fails.
		return text != null && EMAIL.matcher(text.trim()).matches();
	}
}
