package com.valrivio.uiparts.pullable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载的ListView：到顶时可下拉，到底时可上拉
 */
public class PullableListView extends ListView implements Pullable
{
	public PullableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean canPullDown()
	{
		// An empty list can be pulled both ways.
		if (getCount() == 0)
			return true;
		View first = getChildAt(0);
		// Counts as being at the top when item 0 is shown and its top is not above the padding. A
		// missing child also counts as the top.
		return getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= getPaddingTop());
	}

	@Override
	public boolean canPullUp()
	{
		if (getCount() == 0)
			return true;
		View last = getChildAt(getChildCount() - 1);
		// Mirrors canPullDown: the last item is shown and its bottom is not below the padding.
		return getLastVisiblePosition() == getCount() - 1
				&& (last == null || last.getBottom() <= getHeight() - getPaddingBottom());
	}
}
