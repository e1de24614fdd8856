/*
 * Animates a view's width from the width it has right now to the given width, through
 * SizeAnimation's Width selector.
 */
package com.valrivio.uiparts.views;

import android.view.View;

/**
 * 把视图的宽度从当前宽度变到指定宽度
 */
public class WidthAnimation extends SizeAnimation
{
	public WidthAnimation(View view, int width)
	{
		super(view, Size.Width, view.getWidth(), width, 0);
	}
}
