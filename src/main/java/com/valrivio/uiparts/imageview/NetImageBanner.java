package com.valrivio.uiparts.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrivio.common.utils.AsyncImageLoader;

import java.util.ArrayList;

/**
 * 分页显示一组图片（网络地址或资源），可显示页码圆点，点击时回调
 */
public class NetImageBanner extends FrameLayout
{
	public interface OnItemClickListener
	{
		public void onClick(NetImageBanner banner, int position, Object tag);
	}

	/**
	 * A non-zero resId makes the page a resource image; otherwise url is loaded through loader.
	 */
	private static class Item
	{
		String url;
		int resId;
		boolean cache = true;
		AsyncImageLoader loader;
		Object tag;
	}

	private final ArrayList<Item> mItems = new ArrayList<Item>();
	private final AsyncImageLoader mLoader = new AsyncImageLoader();
	private final ViewPager mPager;
	private final LinearLayout mDots;
	private OnItemClickListener mListener = null;
	private ImageView.ScaleType mScaleType = ImageView.ScaleType.CENTER_CROP;
	private boolean mShowDot = false;
	private int mDotNormal = 0;
	private int mDotFocus = 0;

	public NetImageBanner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPager = new ViewPager(context);
		// mAdapter is a field initializer, so it has already run and is set here even though it is
		// declared further down.
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateDots();
			}
		});
		addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mDots = new LinearLayout(context);
		mDots.setGravity(Gravity.CENTER);
		int padding = dp(6);
		mDots.setPadding(padding, padding, padding, padding);
		mDots.setBackgroundColor(0x33000000);
		// Stays hidden until setShowDot(true) is called and at least one item exists.
		mDots.setVisibility(View.GONE);
		addView(mDots, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		mListener = listener;
	}

	public void setImageScaleType(ImageView.ScaleType scaleType)
	{
		mScaleType = scaleType;
	}

	public void setShowDot(boolean show)
	{
		mShowDot = show;
		updateDots();
	}

	/** 圆点栏的背景色 */
	public void setTitleBackgroundColor(int color)
	{
		mDots.setBackgroundColor(color);
	}

	/**
	 * Takes effect at the next updateLayout, where dot sizes are chosen. Resource images are used
	 * only when both ids are non-zero.
	 */
	public void setDotResId(int normalResId, int focusResId)
	{
		mDotNormal = normalResId;
		mDotFocus = focusResId;
	}

	/**
	 * Items added here appear only after updateLayout.
	 */
	public void addItem(String url, Object tag)
	{
		addItem(url, true, mLoader, tag);
	}

	/** cache为false时图片不留在内存缓存中 */
	public void addItem(String url, boolean cache, AsyncImageLoader loader, Object tag)
	{
		Item item = new Item();
		item.url = url;
		item.cache = cache;
		// A null loader falls back to the banner's own loader.
		item.loader = loader != null ? loader : mLoader;
		item.tag = tag;
		mItems.add(item);
	}

	public void addItem(int resId, Object tag)
	{
		Item item = new Item();
		item.resId = resId;
		item.tag = tag;
		mItems.add(item);
	}

	public void cleanAll()
	{
		mItems.clear();
		updateLayout();
	}

	/** 添加或清除图片后刷新页面和圆点 */
	public void updateLayout()
	{
		mAdapter.notifyDataSetChanged();
		mDots.removeAllViews();
		for (int i = 0; i < mItems.size(); i++) {
			ImageView dot = new ImageView(getContext());
			// Plain dots are 6dp circles. With a normal resource set, a dot takes the image's size
			// instead. Each dot gets a 3dp margin on both sides.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(6), dp(6));
			if (mDotNormal != 0)
				lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = lp.rightMargin = dp(3);
			mDots.addView(dot, lp);
		}
		updateDots();
	}

	public void showImageAt(int index)
	{
		// An out-of-range index is ignored, but the dots are still refreshed.
		if (index >= 0 && index < mItems.size())
			mPager.setCurrentItem(index, false);
		updateDots();
	}

	private void updateDots()
	{
		mDots.setVisibility(mShowDot && mItems.size() > 0 ? View.VISIBLE : View.GONE);
		int current = mPager.getCurrentItem();
		for (int i = 0; i < mDots.getChildCount(); i++) {
			ImageView dot = (ImageView) mDots.getChildAt(i);
			boolean focus = i == current;
			// Without both resources, ovals are drawn: opaque white for the current page,
			// translucent white for the others.
			if (mDotNormal != 0 && mDotFocus != 0) {
				dot.setImageResource(focus ? mDotFocus : mDotNormal);
			} else {
				GradientDrawable d = new GradientDrawable();
				d.setShape(GradientDrawable.OVAL);
				d.setColor(focus ? 0xFFFFFFFF : 0x88FFFFFF);
				dot.setImageDrawable(d);
			}
		}
	}

	private int dp(float value)
	{
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	private final PagerAdapter mAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object is the ImageView itself.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Makes the pager rebuild every page on notifyDataSetChanged, so pages from cleared or
			// replaced items are not kept.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final Item item = mItems.get(position);
			final ImageView image = new ImageView(getContext());
			image.setScaleType(mScaleType);
			if (item.resId != 0) {
				image.setImageResource(item.resId);
			} else {
				// A grey placeholder stays until the bitmap arrives.
				image.setImageDrawable(new ColorDrawable(0xFFEEEEEE));
				// A bitmap already cached is returned at once; otherwise the callback sets it on
				// the ImageView captured here.
				Bitmap cached = item.loader.loadBitmap(item.url, item.cache, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap, String url) {
						if (bitmap != null)
							image.setImageBitmap(bitmap);
					}
				});
				if (cached != null)
					image.setImageBitmap(cached);
			}
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position and tag are those captured when this page was created.
					if (mListener != null)
						mListener.onClick(NetImageBanner.this, position, item.tag);
				}
			});
			container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	};
}
