/*
 * Works on child views by id, either under an Activity's decor view or under a given root. Ids
 * that are missing or point at a view of the wrong type are quietly skipped. The helpers cover
 * text, visibility, enablement, tags, click listeners, local and network images, and round
 * avatars. Round avatars share one static loader and a weak map from each image view to the URL it
 * last requested, so a download that finishes after the view was given a newer URL is discarded.
 */
package com.valrivio.common.sketch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrivio.common.utils.AsyncImageLoader;
import com.valrivio.common.utils.JsonUtil;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.uiparts.imageview.NetImageView;

import org.json.JSONObject;

import java.util.WeakHashMap;

/**
 * 在Activity或一个根视图中按id操作子视图；找不到的视图被忽略
 */
public class Sketch
{
	/**
	 * One loader serves every call; its cache and thread pool are static in any case.
	 */
	private static final AsyncImageLoader sLoader = new AsyncImageLoader();
	// 圆形头像视图 -> 它正在等待的图片地址
	private static final WeakHashMap<ImageView, String> sPending = new WeakHashMap<ImageView, String>();

	private static View root(Activity activity)
	{
		// The decor view spans the whole window, so every view in it can be found through this
		// root.
		return activity.getWindow().getDecorView();
	}

	// ---- 文本 ----

	public static void set_tv(Activity activity, int id, String text)
	{
		set_tv(root(activity), id, text);
	}

	public static void set_tv(View root, int id, String text)
	{
		View v = root.findViewById(id);
		if (v instanceof TextView)
			((TextView) v).setText(text);
	}

	/** 显示JSON对象的字段，缺少时为空 */
	public static void set_tv(Activity activity, int id, JSONObject json, String field)
	{
		set_tv(root(activity), id, JsonUtil.textValue(json, field));
	}

	public static void set_tv(View root, int id, JSONObject json, String field)
	{
		set_tv(root, id, JsonUtil.textValue(json, field));
	}

	public static String get_tv(Activity activity, int id)
	{
		return get_tv(root(activity), id);
	}

	public static String get_tv(View root, int id)
	{
		View v = root.findViewById(id);
		// Never returns null: a missing view or a non-text view gives an empty string.
		return v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	/** 文本转为浮点数，不能转换时为def */
	public static float get_tvf(Activity activity, int id, float def)
	{
		try {
			// Example: " 12.5 " gives 12.5, while "" or "abc" fail to parse and return def.
			return Float.parseFloat(get_tv(activity, id).trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** 设置一行"标签 + 值"的值：该视图是文本框时设置它，否则设置其中最后一个文本框 */
	public static void set_tli(Activity activity, int id, String text)
	{
		// Looks the id up through the Activity itself rather than the decor view. A missing id
		// passes null and changes nothing.
		TextView tv = lastTextView(activity.findViewById(id));
		if (tv != null)
			tv.setText(text);
	}

	/**
	 * Searches depth-first from the last child backwards, so a row [label, group[a, b]] yields b.
	 * Returns null when the subtree holds no TextView.
	 */
	private static TextView lastTextView(View v)
	{
		if (v instanceof TextView)
			return (TextView) v;
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				TextView tv = lastTextView(group.getChildAt(i));
				if (tv != null)
					return tv;
			}
		}
		return null;
	}

	// ---- 显示、可用、标签 ----

	public static void set_visible(Activity activity, int id, boolean visible)
	{
		set_visible(root(activity), id, visible);
	}

	public static void set_visible(View root, int id, boolean visible)
	{
		set_visible(root.findViewById(id), visible);
	}

	public static void set_visible(View root, boolean visible, int... ids)
	{
		for (int id : ids)
			set_visible(root.findViewById(id), visible);
	}

	public static void set_visible(View view, boolean visible)
	{
		// Hidden views use GONE, so they free their space; a null view is ignored.
		if (view != null)
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public static void set_enable(Activity activity, int id, boolean enabled)
	{
		View v = activity.findViewById(id);
		if (v != null)
			v.setEnabled(enabled);
	}

	public static void set_tag(View root, int id, Object tag)
	{
		// Delegates to the varargs form with a single id.
		set_tag(root, tag, id);
	}

	public static void set_tag(View root, Object tag, int... ids)
	{
		for (int id : ids) {
			View v = root.findViewById(id);
			if (v != null)
				v.setTag(tag);
		}
	}

	// ---- 点击 ----

	/** 给各id的视图设置点击监听；没有id时设置给view自己 */
	public static void set_click(View view, View.OnClickListener listener, int... ids)
	{
		// With no ids, the listener goes on the given view itself. With ids, it goes on each
		// matching view, which can include the view itself because findViewById checks the view's
		// own id first.
		if (ids.length == 0) {
			view.setOnClickListener(listener);
			return;
		}
		for (int id : ids) {
			View v = view.findViewById(id);
			if (v != null)
				v.setOnClickListener(listener);
		}
	}

	public static void set_click(Activity activity, int id, View.OnClickListener listener)
	{
		set_click(root(activity), listener, id);
	}

	public static void set_click(View root, int id, View.OnClickListener listener)
	{
		set_click(root, listener, id);
	}

	// ---- 图片 ----

	public static void set_iv(Activity activity, int id, int resId)
	{
		set_iv(root(activity), id, resId);
	}

	public static void set_iv(View root, int id, int resId)
	{
		View v = root.findViewById(id);
		if (v instanceof ImageView)
			((ImageView) v).setImageResource(resId);
	}

	public static void set_iv(View root, int id, Bitmap bitmap)
	{
		View v = root.findViewById(id);
		if (v instanceof ImageView)
			((ImageView) v).setImageBitmap(bitmap);
	}

	public static void set_bg(View view, int resId)
	{
		// Unlike the other helpers, this one takes the view directly and does not accept null.
		view.setBackgroundResource(resId);
	}

	/** 网络图片（视图须为NetImageView） */
	public static void set_niv(Activity activity, int id, String url)
	{
		set_niv(root(activity), id, url);
	}

	public static void set_niv(View root, int id, String url)
	{
		View v = root.findViewById(id);
		// Only a NetImageView can load a URL; a view of any other type is left unchanged.
		if (v instanceof NetImageView)
			((NetImageView) v).setImage(url);
	}

	public static void set_niv(View root, int id, JSONObject json, String field)
	{
		set_niv(root, id, JsonUtil.textValue(json, field));
	}

	/** 圆形网络图片；加载完成前或没有地址时显示defResId（为0时显示灰色圆） */
	public static void set_civ(Activity activity, int id, String url, int defResId)
	{
		set_civ(root(activity), id, url, defResId);
	}

	public static void set_civ(View root, int id, String url, int defResId)
	{
		View v = root.findViewById(id);
		if (!(v instanceof ImageView))
			return;
		final ImageView iv = (ImageView) v;
		// The placeholder is set before loading starts, so the view does not keep a previous
		// picture while it waits.
		if (defResId != 0) {
			iv.setImageResource(defResId);
		} else {
			GradientDrawable placeholder = new GradientDrawable();
			placeholder.setShape(GradientDrawable.OVAL);
			placeholder.setColor(0xFFDDDDDD);
			iv.setImageDrawable(placeholder);
		}
		// Records the URL this view now waits for. A callback for any other URL is ignored, which
		// matters when the view gets a new URL before an earlier download finishes.
		sPending.put(iv, url);
		// A blank URL returns null with no callback, so the placeholder stays. A cached bitmap
		// comes back at once and is set just below.
		Bitmap cached = sLoader.loadBitmap(url, true, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap, String loadedUrl) {
				// bitmap is null when the download failed, and the placeholder then stays.
				if (bitmap != null && loadedUrl.equals(sPending.get(iv)))
					iv.setImageBitmap(round(bitmap));
			}
		});
		if (cached != null)
			iv.setImageBitmap(round(cached));
	}

	public static void set_civ(View root, int id, String url)
	{
		set_civ(root, id, url, 0);
	}

	public static void set_civ(View root, int id, JSONObject json, String field)
	{
		set_civ(root, id, JsonUtil.textValue(json, field), 0);
	}

	private static Bitmap round(Bitmap src)
	{
		// The shader is anchored at the top-left corner, so the circle covers the top-left square.
		// For example, a 200x100 image yields a 100x100 circle cut from its left half.
		int size = Math.min(src.getWidth(), src.getHeight());
		// Zero-size input is returned unchanged, since a 0x0 bitmap cannot be created.
		if (size <= 0)
			return src;
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return out;
	}
}
