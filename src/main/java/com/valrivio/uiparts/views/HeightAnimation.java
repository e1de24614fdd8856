/*
 * Animates a view's height from a given start value to an end value by passing both, with the
 * Height selector, to SizeAnimation.
 */
package com.valrivio.uiparts.views;

import android.view.View;

/**
 * 把视图的高度从from变到to
 */
public class HeightAnimation extends SizeAnimation
{
	public HeightAnimation(View view, int from, int to)
	{
		super(view, Size.Height, from, to, 0);
	}
}
