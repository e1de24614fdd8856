package com.valrivio.uiparts.pullable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载布局：唯一的子视图是内容（最好实现Pullable），头部和底部由本布局用代码生成。
 * 内容可下拉时下拉到头部高度并松开回调onRefresh，允许加载更多且内容可上拉时上拉松开回调onLoadMore；
 * refreshFinish和loadmoreFinish显示结果并收起。
 */
public class PullToRefreshLayout extends ViewGroup
{
	public interface OnRefreshListener
	{
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	public static final int SUCCEED = 0;
	public static final int FAIL = 1;

	/**
	 * RELEASE_TO_* means the pull has passed the tip's height. REFRESHING and LOADING wait for a
	 * finish call. DONE shows the result until mHideRunnable runs.
	 */
	private static final int INIT = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int RELEASE_TO_LOAD = 3;
	private static final int LOADING = 4;
	private static final int DONE = 5;
	// 手指移动距离与拉出距离之比
	private static final float RATIO = 2;
	// 显示结果后收起的延时
	private static final int DONE_DELAY = 800;

	private int mState = INIT;
	private float mPullDownY = 0;
	private float mPullUpY = 0;
	private float mLastY = 0;
	private boolean mCancelSent = false;
	private boolean mAllowRefresh = true;
	private boolean mAllowLoadmore = true;
	private OnRefreshListener mListener = null;

	private View mContent = null;
	private final TextView mHeader;
	private final TextView mFooter;
	// 下拉、释放、刷新中、成功、失败的提示
	private String[] mRefreshTips = { "下拉刷新", "释放立即刷新", "正在刷新...", "刷新成功", "刷新失败" };
	private final String[] mLoadTips = { "上拉加载更多", "释放立即加载", "正在加载...", "加载成功", "加载失败" };

	/**
	 * Resets only if the state is still DONE, since a new touch may already have reset it.
	 */
	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			if (mState == DONE)
				reset();
		}
	};

	public PullToRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mHeader = createTip(context);
		mFooter = createTip(context);
	}

	private TextView createTip(Context context)
	{
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(0xFF888888);
		tv.setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
		return tv;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// The content must be the only inflated child. Header and footer are added only here,
		// after it, so index 0 stays the content.
		mContent = getChildAt(0);
		addView(mHeader);
		addView(mFooter);
		updateTips();
	}

	public void setOnRefreshListener(OnRefreshListener listener)
	{
		mListener = listener;
	}

	public void setAllowRefresh(boolean allow)
	{
		mAllowRefresh = allow;
	}

	public void setAllowLoadmore(boolean allow)
	{
		mAllowLoadmore = allow;
	}

	/** 头部的五个提示：下拉、释放、刷新中、成功、失败 */
	public void setRefreshTips(String pull, String release, String refreshing, String succeed, String fail)
	{
		mRefreshTips = new String[] { pull, release, refreshing, succeed, fail };
		updateTips();
	}

	public void refreshFinish()
	{
		refreshFinish(SUCCEED);
	}

	/** 结束刷新，result为SUCCEED或FAIL */
	public void refreshFinish(int result)
	{
		// Ignored unless refreshing, so late or repeated calls do nothing. Any result other than
		// SUCCEED shows the failure text.
		if (mState != REFRESHING)
			return;
		mHeader.setText(mRefreshTips[result == SUCCEED ? 3 : 4]);
		done();
	}

	public void loadmoreFinish()
	{
		loadmoreFinish(SUCCEED);
	}

	public void loadmoreFinish(int result)
	{
		if (mState != LOADING)
			return;
		mFooter.setText(mLoadTips[result == SUCCEED ? 3 : 4]);
		done();
	}

	private void done()
	{
		// mState is set directly rather than through setState, so updateTips does not overwrite
		// the result text. The pulled offset is kept so that text stays visible.
		mState = DONE;
		// Removing first leaves only one pending hide.
		removeCallbacks(mHideRunnable);
		postDelayed(mHideRunnable, DONE_DELAY);
	}

	private void reset()
	{
		removeCallbacks(mHideRunnable);
		mPullDownY = 0;
		mPullUpY = 0;
		setState(INIT);
		requestLayout();
	}

	private void setState(int state)
	{
		mState = state;
		updateTips();
	}

	private void updateTips()
	{
		int down = mState == RELEASE_TO_REFRESH ? 1 : mState == REFRESHING ? 2 : 0;
		int up = mState == RELEASE_TO_LOAD ? 1 : mState == LOADING ? 2 : 0;
		mHeader.setText(mRefreshTips[down]);
		mFooter.setText(mLoadTips[up]);
	}

	private float distance(View tip)
	{
		// Uses the minimum height when the tip has not been measured yet.
		return Math.max(tip.getMeasuredHeight(), tip.getMinimumHeight());
	}

	private boolean canPullDown()
	{
		if (mContent instanceof Pullable)
			return ((Pullable) mContent).canPullDown();
		// Without Pullable, pulling down is allowed only when the content cannot scroll up any
		// further.
		return mContent != null && !mContent.canScrollVertically(-1);
	}

	private boolean canPullUp()
	{
		if (mContent instanceof Pullable)
			return ((Pullable) mContent).canPullUp();
		return mContent != null && !mContent.canScrollVertically(1);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			mCancelSent = false;
			// 上次的结果还在显示时，新的触摸先收起它
			if (mState == DONE)
				reset();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mLastY;
			mLastY = ev.getY();
			if (mState == REFRESHING || mState == LOADING)
				break;
			// Once a pull-down has started, it follows the finger both ways until it returns to 0.
			// A pull-up starts only when there is no pull-down. Moves are halved, so 100 px of
			// finger gives 50 px of pull.
			if (mPullDownY > 0 || (mPullUpY == 0 && dy > 0 && mAllowRefresh && canPullDown())) {
				mPullDownY = Math.max(0, mPullDownY + dy / RATIO);
				setState(mPullDownY >= distance(mHeader) ? RELEASE_TO_REFRESH : INIT);
				requestLayout();
			} else if (mPullUpY > 0 || (dy < 0 && mAllowLoadmore && canPullUp())) {
				mPullUpY = Math.max(0, mPullUpY - dy / RATIO);
				setState(mPullUpY >= distance(mFooter) ? RELEASE_TO_LOAD : INIT);
				requestLayout();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing past the threshold holds the tip at exactly its height and calls the
			// listener. Releasing short of it springs back.
			if (mState == RELEASE_TO_REFRESH) {
				mPullDownY = distance(mHeader);
				setState(REFRESHING);
				requestLayout();
				if (mListener != null)
					mListener.onRefresh(this);
			} else if (mState == RELEASE_TO_LOAD) {
				mPullUpY = distance(mFooter);
				setState(LOADING);
				requestLayout();
				if (mListener != null)
					mListener.onLoadMore(this);
			} else if (mState == INIT) {
				reset();
			}
			break;
		}
		// After the cancel has been sent, the content gets nothing more until the next DOWN clears
		// the flag.
		if (mCancelSent)
			return true;
		// Once a pull is under way, the content receives one ACTION_CANCEL copy so it drops its
		// pressed or scrolling state.
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && (mPullDownY > 0 || mPullUpY > 0)
				&& mState != REFRESHING && mState != LOADING) {
			// 拉动中：内容不再处理这次触摸
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			mCancelSent = true;
			return true;
		}
		super.dispatchTouchEvent(ev);
		// Always returns true, so the layout keeps getting the gesture even when no child consumes
		// the DOWN.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int freeHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// The content fills the layout's exact height, while the tips take their natural height.
		if (mContent != null)
			mContent.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		mHeader.measure(exactWidth, freeHeight);
		mFooter.measure(exactWidth, freeHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		// A positive offset moves the content down with the header above it; a negative offset
		// shows the footer below. For example, with a pull-down of 60 and a header of 150, the
		// header spans -90 to 60.
		int offset = (int) (mPullDownY - mPullUpY);
		int contentHeight = mContent != null ? mContent.getMeasuredHeight() : 0;
		mHeader.layout(0, offset - mHeader.getMeasuredHeight(), width, offset);
		if (mContent != null)
			mContent.layout(0, offset, width, offset + contentHeight);
		mFooter.layout(0, offset + contentHeight, width, offset + contentHeight + mFooter.getMeasuredHeight());
	}
}
