/*
 * Animates one vertical margin, top or bottom, by rewriting the view's MarginLayoutParams on every
 * frame and requesting layout, over a set number of milliseconds. The start value is captured when
 * the animation is built, not when it starts. setFillAfter keeps the end state once the animation
 * stops.
 */
package com.valrivio.uiparts.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 把视图的上或下外边距从当前值变到to，用时duration毫秒
 */
public class MarginAnimation extends Animation
{
	public enum Margin
	{
		Top, Bottom
	}

	private final View mView;
	private final Margin mMargin;
	private final int mFrom;
	private final int mTo;

	public MarginAnimation(View view, Margin margin, int to, int duration)
	{
		mView = view;
		mMargin = margin;
		// The layout params must already be MarginLayoutParams here, or the cast throws; building
		// the animation before the view is attached to such a parent fails.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		mFrom = margin == Margin.Top ? lp.topMargin : lp.bottomMargin;
		mTo = to;
		setDuration(duration);
		setFillAfter(true);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
		// Linear in the interpolated time, truncated toward zero: from 10 to 40 at 0.5 gives 10 +
		// (int) 15.0 = 25.
		int value = mFrom + (int) ((mTo - mFrom) * interpolatedTime);
		if (mMargin == Margin.Top)
			lp.topMargin = value;
		else
			lp.bottomMargin = value;
		// Changing the params object alone doesn't move the view; the new margin only takes effect
		// at the next layout pass.
		mView.requestLayout();
	}
}
