/*
 * Downloads images over HTTP on a small background pool and hands the results back on the main
 * thread. The pool and the cache are static, so every instance shares them. loadBitmap either
 * answers from the cache synchronously or queues a download and returns null. The callback later
 * receives the bitmap, or null on failure, together with the URL it was for.
 */
package com.valrivio.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 在后台线程下载网络图片，结果在主线程回调；图片保存在内存缓存中
 */
public class AsyncImageLoader
{
	public interface ImageCallback
	{
		public void imageLoaded(Bitmap bitmap, String url);
	}

	/**
	 * At most three downloads run at once, and further requests wait in the queue.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AsyncImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});
	/**
	 * Capacity is in bytes: an eighth of the heap limit, capped at 32 MB. For example, a 192 MB
	 * limit gives 24 MB, and a 512 MB limit gives the full 32 MB.
	 */
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32 * 1024 * 1024)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Counted in bytes to match the capacity, with a minimum of 1 so every entry has a
			// positive size.
			return Math.max(1, value.getByteCount());
		}
	};

	/**
	 * 已缓存时直接返回图片；否则返回null，在后台下载后以callback通知（失败时bitmap为null）。
	 * cache为false时下载的图片不放入缓存。
	 */
	public Bitmap loadBitmap(final String url, final boolean cache, final ImageCallback callback)
	{
		if (StrUtil.isBlank(url))
			return null;
		Bitmap bitmap = sCache.get(url);
		if (bitmap != null)
			return bitmap;
		// Two calls for the same uncached URL start two separate downloads; nothing merges them.
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap result = download(url);
				if (result != null && cache)
					sCache.put(url, result);
				// Posted to the main looper so the callback can touch views.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (callback != null)
							callback.imageLoaded(result, url);
					}
				});
			}
		});
		return null;
	}

	private static Bitmap download(String url)
	{
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			InputStream in = conn.getInputStream();
			// decodeStream returns null for data that is not an image, and that null reaches the
			// callback as a failure.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
