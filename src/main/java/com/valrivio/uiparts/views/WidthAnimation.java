package com.valrivio.uiparts.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 把视图的宽度从当前宽度变到指定宽度
 */
public class WidthAnimation extends Animation
{
	private final View mView;
	private final int mFrom;
	private final int mTo;

	public WidthAnimation(View view, int width)
	{
		mView = view;
		mFrom = view.getWidth();
		mTo = width;
		setFillAfter(true);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		mView.getLayoutParams().width = mFrom + (int) ((mTo - mFrom) * interpolatedTime);
		mView.requestLayout();
	}
}
