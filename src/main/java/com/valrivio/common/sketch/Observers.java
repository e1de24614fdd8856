/*
 * Wraps two view callbacks in simpler listeners. One reports changes in a view's laid-out size,
 * and the other reports finished text edits.
 */
package com.valrivio.common.sketch;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class Observers
{
	public interface OnLayoutChangedListener
	{
		/** 返回true时停止监听 */
		public boolean onLayoutChanged(View sender);
	}

	public interface OnTextChangedListener
	{
		public void afterTextChanged(Editable s);
	}

	/** 视图布局后尺寸变化时回调（尺寸不变的布局不回调，回调里再请求布局也不会循环） */
	public static void observeLayout(final View view, final OnLayoutChangedListener listener)
	{
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Starting at -1 guarantees the first layout is reported, because real sizes are never
			// negative.
			private int mWidth = -1;
			private int mHeight = -1;

			@Override
			public void onGlobalLayout() {
				// A layout with unchanged width and height returns here, which keeps a
				// requestLayout made inside the listener from looping.
				if (view.getWidth() == mWidth && view.getHeight() == mHeight)
					return;
				mWidth = view.getWidth();
				mHeight = view.getHeight();
				// When the listener returns true, this global layout listener is unregistered.
				if (listener.onLayoutChanged(view))
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	/** 文本改变后回调 */
	public static void observeTv(TextView tv, final OnTextChangedListener listener)
	{
		// Only afterTextChanged is forwarded; the other two callbacks do nothing.
		tv.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				listener.afterTextChanged(s);
			}
		});
	}
}
