/*
 * Animates a view's width or height from a start value to an end value by rewriting its layout
 * params on each animation frame and requesting a new layout. Both constructors apply the start
 * size at once, attach the animation to the view with setAnimation and keep the final state with
 * setFillAfter. applyTransformation interpolates linearly while the animation runs, then writes
 * the exact end size once.
 */
package com.valrivio.uiparts.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 视图展开和收缩动画
 */
public class SizeAnimation extends Animation
{
	public enum Size
	{
		Width, Height
	}

	// 动画View
	private View mAnimatedView;

	// 	View的布局
	private ViewGroup.LayoutParams mViewLayoutParams;

	// 动画是否执行完，赋初值
	private boolean mWasEndedAlready = false;

	/**
	 * Defaults to Height, so the four-argument constructor animates height.
	 */
	private Size mSizeMode = Size.Height;

	// 尺寸：初始值
	private   int mSizeStart;

	// 尺寸：结束值
	private   int mSizeEnd;
		
	/**
	 * Height-only form that behaves like the five-argument constructor with Size.Height, because
	 * it writes only the height.
	 */
	public SizeAnimation(View view, int beginSize, int endSize, int time) 
	{
		// time is the animation duration in milliseconds.
		setDuration(time);
		// 赋值
		mAnimatedView = view;
		mViewLayoutParams = view.getLayoutParams();
		// 开始高度设置
		mSizeStart = beginSize;					
		mSizeEnd = endSize;	

		// 设置开始的高度
		mViewLayoutParams.height = beginSize;
		//更新
		mAnimatedView.requestLayout();
		// 赋动画
		view.setAnimation(this);

		setFillAfter(true);
	}
	
	public SizeAnimation(View view, Size mode, int start, int end, int time) 
	{
		setDuration(time);
		// 赋值
		mAnimatedView = view;
		mViewLayoutParams = view.getLayoutParams();
		// 开始尺寸设置
		mSizeStart = start;					
		mSizeEnd = end;
		mSizeMode = mode;

		// 设置开始的尺寸
		switch(mSizeMode)
		{
		case Width:
			mViewLayoutParams.width = mSizeStart;
			break;
		case Height:
			mViewLayoutParams.height = mSizeStart;
			break;
		}
		
		//更新
		mAnimatedView.requestLayout();
		// 赋动画
		view.setAnimation(this);

		setFillAfter(true);
	}

	/**
	 * 按动画进度更新View的尺寸
	 */
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation)
	{
		super.applyTransformation(interpolatedTime, transformation);
		// Example: start 0, end 200 and interpolatedTime 0.25 give 0 + (int)(200 * 0.25) = 50. The
		// int cast truncates, so the end value is set exactly in the branch below.
		if (interpolatedTime < 1.0f)
		{
			switch(mSizeMode)
			{
			case Width:
				mViewLayoutParams.width = mSizeStart + (int) ((mSizeEnd - mSizeStart) * interpolatedTime);
				break;
			case Height:
				mViewLayoutParams.height = mSizeStart + (int) ((mSizeEnd - mSizeStart) * interpolatedTime);
				break;
			}
			// 尺寸变了，重新布局
			mAnimatedView.requestLayout();
		} 
		else if (!mWasEndedAlready)
		{
			// The exact end size is written only once, and mWasEndedAlready makes later calls with
			// interpolatedTime at or above 1 skip the layout request.
			switch(mSizeMode)
			{
			case Width:
				mViewLayoutParams.width = mSizeEnd;
				break;
			case Height:
				mViewLayoutParams.height = mSizeEnd;
				break;
			}
			mAnimatedView.requestLayout();
			mWasEndedAlready = true;
		}
	}
}
