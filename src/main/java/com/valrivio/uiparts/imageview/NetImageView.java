package com.valrivio.uiparts.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valrivio.common.utils.AsyncImageLoader;

/**
 * 显示网络图片的ImageView，图片加载完成前显示纯色占位
 */
public class NetImageView extends ImageView
{
	/**
	 * One loader is shared by all instances.
	 */
	private static final AsyncImageLoader sLoader = new AsyncImageLoader();
	private String mUrl = null;

	public NetImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setImage(String url)
	{
		// Set before loading, so the callback's comparison sees the latest address.
		mUrl = url;
		Bitmap cached = sLoader.loadBitmap(url, true, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap, String loadedUrl) {
				// 视图被复用时只显示最后设置的地址
				if (bitmap != null && loadedUrl.equals(mUrl))
					setImageBitmap(bitmap);
			}
		});
		// If nothing is cached, the grey placeholder shows until the callback delivers the bitmap.
		if (cached != null)
			setImageBitmap(cached);
		else
			setImageDrawable(new ColorDrawable(0xFFEEEEEE));
	}
}
