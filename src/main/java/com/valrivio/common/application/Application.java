/*
 * Holds app-wide display settings on one instance, reachable through context() once the
 * constructor has run. The settings are the loading icon and animation, the toast gravity and
 * vertical offset, and the emoticon faces. Each face is a text key mapped to a colour. getFace
 * draws a solid circle in that colour and caches it by key and pixel size, and setFaceSize empties
 * that cache so bitmaps at the old size are dropped.
 */
package com.valrivio.common.application;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;

import com.valrivio.common.utils.LoadIndicator;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 基础应用：保存加载图标、提示框位置和表情的设置，供LoadIndicator、ToastEx和表情文本框读取
 */
public class Application extends android.app.Application
{
	/**
	 * Set by the constructor, so the last instance created wins.
	 */
	private static Application sInstance = null;

	private int mLoadingIcon = 0;
	private LoadIndicator.AnimationMode mLoadAnimation = LoadIndicator.AnimationMode.Rotate;
	private int mToastGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	private int mToastOffsetY = 64;
	private int mFaceSize = 0;

	// 表情：文字键和它的颜色，图片用纯色圆形代替
	private final LinkedHashMap<String, Integer> mFaces = new LinkedHashMap<String, Integer>();
	/**
	 * Keyed by face key plus pixel size, so the normal and large bitmaps of one face are cached
	 * separately.
	 */
	private final HashMap<String, Bitmap> mFaceCache = new HashMap<String, Bitmap>();

	public Application()
	{
		sInstance = this;
		// Keys and colours pair up by position, and the linked map keeps this order for
		// getFaceKeys.
		String[] keys = { "[微笑]", "[大笑]", "[流泪]", "[生气]", "[惊讶]", "[害羞]", "[再见]", "[赞]" };
		int[] colors = { 0xFFFFC107, 0xFFFF9800, 0xFF2196F3, 0xFFF44336, 0xFF9C27B0, 0xFFE91E63, 0xFF009688, 0xFF4CAF50 };
		for (int i = 0; i < keys.length; i++)
			mFaces.put(keys[i], colors[i]);
	}

	/** 应用的Context，应用创建前为null */
	public static Context context()
	{
		return sInstance;
	}

	public void setLoadingIcon(int resId) { mLoadingIcon = resId; }

	public int getLoadingIcon() { return mLoadingIcon; }

	public void setLoadAnimation(LoadIndicator.AnimationMode mode) { mLoadAnimation = mode; }

	public LoadIndicator.AnimationMode getLoadAnimation() { return mLoadAnimation; }

	public void setToastGravity(int gravity) { mToastGravity = gravity; }

	public int getToastGravity() { return mToastGravity; }

	public void setToastOffsetY(int offsetY) { mToastOffsetY = offsetY; }

	public int getToastOffsetY() { return mToastOffsetY; }

	public void setFaceSize(int size)
	{
		mFaceSize = size;
		mFaceCache.clear();
	}

	public int getFaceSize()
	{
		// Zero or less means unset and falls back to 18dp rounded to pixels. For example, density
		// 3.0 gives 54 and density 2.75 gives 50.
		if (mFaceSize <= 0)
			mFaceSize = (int) (18 * getResources().getDisplayMetrics().density + 0.5f);
		return mFaceSize;
	}

	public Object[] getFaceKeys()
	{
		return mFaces.keySet().toArray();
	}

	public Bitmap getFace(String key)
	{
		return getFace(key, false);
	}

	/**
	 * 取表情图片，large为true时取两倍大小的（用于表情面板）；没有这个表情返回null
	 */
	public Bitmap getFace(String key, boolean large)
	{
		// A null or unknown key returns null without drawing anything.
		Integer color = key == null ? null : mFaces.get(key);
		if (color == null)
			return null;
		int size = large ? getFaceSize() * 2 : getFaceSize();
		// Example: "[赞]" at size 54 is cached as "[赞]54"; the large version at 108 gets its own
		// entry.
		String cacheKey = key + size;
		Bitmap bmp = mFaceCache.get(cacheKey);
		if (bmp == null) {
			bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(color);
			new Canvas(bmp).drawCircle(size / 2f, size / 2f, size / 2f, paint);
			mFaceCache.put(cacheKey, bmp);
		}
		return bmp;
	}
}
