package com.valrivio.uiparts.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 把视图的高度从from变到to
 */
public class HeightAnimation extends Animation
{
	private final View mView;
	private final int mFrom;
	private final int mTo;

	public HeightAnimation(View view, int from, int to)
	{
		mView = view;
		mFrom = from;
		mTo = to;
		setFillAfter(true);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		mView.getLayoutParams().height = mFrom + (int) ((mTo - mFrom) * interpolatedTime);
		mView.requestLayout();
	}
}
