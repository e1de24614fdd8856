package com.valrivio.uiparts.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valrivio.uiparts.wheelview.WheelAdapter;
import com.valrivio.uiparts.wheelview.WheelView;

import java.util.Calendar;

/**
 * 用两个滚轮选择年和月
 */
public class DateTimePicker extends LinearLayout
{
	/**
	 * For a current year Y, the year wheel runs from Y-30 to Y+1, which is 32 items.
	 */
	private static final int YEARS = 30;

	private static class NumberAdapter implements WheelAdapter
	{
		private final int mMin;
		private final int mMax;
		private final String mFormat;

		NumberAdapter(int min, int max, String format)
		{
			mMin = min;
			mMax = max;
			mFormat = format;
		}

		@Override
		public int getItemsCount() { return mMax - mMin + 1; }

		@Override
		public String getItem(int index) { return String.format(mFormat, mMin + index); }

		/**
		 * The last item is taken as the longest, for example "12月" for months.
		 */
		@Override
		public int getMaximumLength() { return getItem(getItemsCount() - 1).length(); }
	}

	private final int mMinYear;
	private final WheelView mYear;
	private final WheelView mMonth;

	public DateTimePicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		mMinYear = thisYear - YEARS;
		mYear = new WheelView(context);
		// next year too: the caller decides whether a date after today is allowed
		mYear.setAdapter(new NumberAdapter(mMinYear, thisYear + 1, "%d年"));
		mMonth = new WheelView(context);
		mMonth.setAdapter(new NumberAdapter(1, 12, "%02d月"));
		addView(mYear, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(mMonth, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		setDate(Calendar.getInstance());
	}

	public void setDate(Calendar date)
	{
		mYear.setCurrentItem(date.get(Calendar.YEAR) - mMinYear);
		// Calendar.MONTH is 0-based, which matches index 0 holding "01月".
		mMonth.setCurrentItem(date.get(Calendar.MONTH));
	}

	/** 选中年月的1日零点 */
	public Calendar getDate()
	{
		Calendar date = Calendar.getInstance();
		// clear zeroes the time fields, so the result is midnight on the 1st in the default time
		// zone.
		date.clear();
		date.set(mMinYear + mYear.getCurrentItem(), mMonth.getCurrentItem(), 1);
		return date;
	}

	public long getTime()
	{
		return getDate().getTimeInMillis();
	}
}
