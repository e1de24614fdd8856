/*
 * Loads a drawable resource with its bounds set to its intrinsic size, which setCompoundDrawables
 * needs before it will show anything.
 */
package com.valrivio.common.sketch;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class Drawables
{
	/** 取资源图片并设好边界（原始大小），可直接用于setCompoundDrawables */
	public static Drawable getDrawable(Context context, int resId)
	{
		Drawable drawable = context.getResources().getDrawable(resId, context.getTheme());
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}
}
