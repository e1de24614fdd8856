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

	/** 视图每次布局后回调 */
	public static void observeLayout(final View view, final OnLayoutChangedListener listener)
	{
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (listener.onLayoutChanged(view))
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	/** 文本改变后回调 */
	public static void observeTv(TextView tv, final OnTextChangedListener listener)
	{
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
