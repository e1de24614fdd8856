/*
 * Holds the Context it was built with and hands it back through getContext.
 */
package com.valrivio.uiparts.swipelistview;

import android.content.Context;

/**
 * 列表项的侧滑菜单，由SwipeMenuCreator填充
 */
public class SwipeMenu
{
	private final Context mContext;

	public SwipeMenu(Context context)
	{
		mContext = context;
	}

	public Context getContext()
	{
		return mContext;
	}
}
