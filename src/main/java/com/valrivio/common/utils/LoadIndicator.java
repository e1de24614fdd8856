package com.valrivio.common.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.valrivio.common.application.Application;

import java.util.WeakHashMap;

/**
 * 在Activity的内容或一个视图上显示、隐藏转动的加载图标（图标和动画在Application上设置）
 */
public class LoadIndicator
{
	public enum AnimationMode
	{
		Rotate
	}

	// 视图 -> 它上面显示的加载层
	private static final WeakHashMap<View, View> sShowing = new WeakHashMap<View, View>();

	public static void showLoading(Activity activity)
	{
		showLoading(activity.findViewById(android.R.id.content));
	}

	public static void hideLoading(Activity activity)
	{
		hideLoading(activity.findViewById(android.R.id.content));
	}

	/**
	 * Roots that are not ViewGroups are ignored. While a layer is still attached, further calls do
	 * nothing, so repeated shows don't stack layers.
	 */
	public static void showLoading(final View root)
	{
		if (!(root instanceof ViewGroup))
			return;
		View old = sShowing.get(root);
		if (old != null && old.getParent() != null)
			return;
		final View layer = createLayer(root.getContext());
		sShowing.put(root, layer);
		ViewGroup group = (ViewGroup) root;
		// These layouts can stack a MATCH_PARENT child over the others. bringToFront puts it above
		// children that were added earlier.
		if (group instanceof FrameLayout || group instanceof RelativeLayout) {
			group.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			layer.bringToFront();
		} else {
			// 其他布局不能叠放子视图，放在它的浮层上，并随它的大小摆放
			group.getOverlay().add(layer);
			// The parent does not lay out overlay children, so this listener measures the layer
			// and sizes it to the root on every layout change.
			View.OnLayoutChangeListener relayout = new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
					layer.measure(View.MeasureSpec.makeMeasureSpec(r - l, View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(b - t, View.MeasureSpec.EXACTLY));
					layer.layout(0, 0, r - l, b - t);
				}
			};
			// The tag keeps the listener so hideLoading can remove it. A non-null tag also marks
			// that the layer is in the overlay.
			layer.setTag(relayout);
			root.addOnLayoutChangeListener(relayout);
			// Runs once right away, because the root may already be laid out and no change event
			// may follow.
			relayout.onLayoutChange(root, 0, 0, root.getWidth(), root.getHeight(), 0, 0, 0, 0);
		}
	}

	public static void hideLoading(View root)
	{
		View layer = sShowing.remove(root);
		if (layer == null)
			return;
		if (layer.getParent() == root) {
			((ViewGroup) root).removeView(layer);
		} else if (layer.getTag() != null) {
			((ViewGroup) root).getOverlay().remove(layer);
			root.removeOnLayoutChangeListener((View.OnLayoutChangeListener) layer.getTag());
		}
	}

	/**
	 * Uses a ProgressBar when the application context is not this Application or gives icon 0. The
	 * icon is 40dp square, for example 120 px at density 3.
	 */
	private static View createLayer(Context context)
	{
		FrameLayout layer = new FrameLayout(context);
		int icon = 0;
		AnimationMode mode = AnimationMode.Rotate;
		if (context.getApplicationContext() instanceof Application) {
			Application app = (Application) context.getApplicationContext();
			icon = app.getLoadingIcon();
			mode = app.getLoadAnimation();
		}
		int size = Utility.dip2px(context, 40);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
		if (icon == 0) {
			layer.addView(new ProgressBar(context), lp);
			return layer;
		}
		ImageView image = new ImageView(context);
		image.setImageResource(icon);
		layer.addView(image, lp);
		if (mode == AnimationMode.Rotate) {
			// Pivots at the image centre and makes one turn per second. The linear interpolator
			// keeps the speed even across repeats.
			RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(1000);
			rotate.setRepeatCount(Animation.INFINITE);
			rotate.setInterpolator(new LinearInterpolator());
			image.startAnimation(rotate);
		}
		return layer;
	}
}
