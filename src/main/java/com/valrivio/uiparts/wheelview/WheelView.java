/*
 * A vertical picker drawn by hand from a WheelAdapter's strings, with the chosen item centred
 * between two lines. Touch moves build up a pixel offset in mOffset. Whenever the offset passes
 * half an item height, onTouchEvent steps mCurrentItem by one through setCurrentItem, and that
 * call notifies the changing listeners. onDraw paints rows at the item height plus the current
 * offset. Lifting the finger snaps the offset back to 0, and scrolling listeners hear of each
 * drag's start and finish. The adapter may be null; drawing then shows only the lines, and touches
 * and setCurrentItem are ignored.
 */
package com.valrivio.uiparts.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮：上下拖动选择WheelAdapter中的一项，选中项显示在中间
 */
public class WheelView extends View
{
	/**
	 * Rows shown at rest; onMeasure asks for this many item heights, and onDraw paints one extra
	 * row on each side so rows can slide in during a drag.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter mAdapter = null;
	private int mCurrentItem = 0;
	// 拖动中相对选中项的像素偏移
	private float mOffset = 0;
	private float mLastY = 0;
	private final int mItemHeight;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinePaint = new Paint();
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context)
	{
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// 36 dp per row, converted to pixels once; at density 2.0 a row is 72 px and the preferred
		// height is 360 px.
		mItemHeight = (int) (36 * density);
		mTextPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mLinePaint.setColor(0xFFCCCCCC);
		mLinePaint.setStrokeWidth(density);
	}

	public void setAdapter(WheelAdapter adapter)
	{
		mAdapter = adapter;
		// Resetting to the first item happens silently: no changing listener is told about this
		// jump.
		mCurrentItem = 0;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem()
	{
		return mCurrentItem;
	}

	public void setCurrentItem(int index)
	{
		if (mAdapter == null || mAdapter.getItemsCount() == 0)
			return;
		// Out-of-range indexes are clamped, not rejected: with 10 items, 15 selects 9 and -3
		// selects 0.
		index = Math.max(0, Math.min(index, mAdapter.getItemsCount() - 1));
		if (index != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = index;
			for (OnWheelChangedListener listener : mChangingListeners)
				listener.onChanged(this, old, index);
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener)
	{
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener)
	{
		mScrollingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int length = mAdapter != null ? mAdapter.getMaximumLength() : 4;
		// Room for the longest item in digit widths plus two; with length 4 and a digit 9 px wide
		// the preferred width is 9 * 6 = 54 px. Lengths below 2 are raised to 2.
		int width = (int) (mTextPaint.measureText("0") * (Math.max(length, 2) + 2));
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(mItemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		canvas.drawLine(0, centerY - mItemHeight / 2f, getWidth(), centerY - mItemHeight / 2f, mLinePaint);
		canvas.drawLine(0, centerY + mItemHeight / 2f, getWidth(), centerY + mItemHeight / 2f, mLinePaint);
		if (mAdapter == null)
			return;
		// ascent is negative and descent positive, so this is the offset from the baseline to the
		// text's vertical middle; subtracting it centres each row's glyphs on its slot.
		float baseline = (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		// With 5 visible items, i runs from -3 to 3, seven rows; indexes outside the adapter are
		// skipped so the ends show blank space.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = mCurrentItem + i;
			if (index < 0 || index >= mAdapter.getItemsCount())
				continue;
			mTextPaint.setColor(i == 0 ? 0xFF333333 : 0xFF999999);
			String text = mAdapter.getItem(index);
			if (text != null)
				canvas.drawText(text, getWidth() / 2f, centerY + i * mItemHeight + mOffset - baseline, mTextPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mAdapter == null || mAdapter.getItemsCount() == 0)
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			// Keeps a scrolling parent such as a ListView from taking the drag away from the
			// wheel.
			getParent().requestDisallowInterceptTouchEvent(true);
			for (OnWheelScrollListener listener : mScrollingListeners)
				listener.onScrollingStarted(this);
			break;
		case MotionEvent.ACTION_MOVE:
			mOffset += event.getY() - mLastY;
			mLastY = event.getY();
			// 偏移超过半项时换到相邻项，两端不能再拖
			while (mOffset > mItemHeight / 2f && mCurrentItem > 0) {
				mOffset -= mItemHeight;
				setCurrentItem(mCurrentItem - 1);
			}
			// The loops are the only place the item changes during a drag, and each step goes
			// through setCurrentItem so listeners see every intermediate item.
			while (mOffset < -mItemHeight / 2f && mCurrentItem < mAdapter.getItemsCount() - 1) {
				mOffset += mItemHeight;
				setCurrentItem(mCurrentItem + 1);
			}
			// At the first or last item the loops stop, so the offset is clamped to half a row to
			// stop the text being dragged past the ends.
			mOffset = Math.max(-mItemHeight / 2f, Math.min(mOffset, mItemHeight / 2f));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// No fling or settling animation: the wheel jumps back to the centred item as soon as
			// the finger lifts or the gesture is cancelled.
			mOffset = 0;
			invalidate();
			for (OnWheelScrollListener listener : mScrollingListeners)
				listener.onScrollingFinished(this);
			break;
		}
		return true;
	}
}
