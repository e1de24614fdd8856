/*
 * Shows the message thread for one question (and optionally one answer): a collapsible
 * question-detail panel on top, a paged message list, and an input bar that accepts text,
 * emoticons and uploaded images. Older pages are fetched on pull-down and prepended, while a
 * handler polls every 30 seconds for messages newer than the newest time seen and appends them. A
 * sent message is echoed locally and flagged, and those local copies are removed at the next poll,
 * whose server results then take their place. The input bar is shown only once both the chat flag
 * from the message list and the certification check allow it, and either response may arrive
 * first.
 */
package com.ixvabex.imoce.question;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.valrivio.common.sketch.Observers;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.edittext.LinkedEditText;
import com.valrivio.uiparts.imageview.NetImageView;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.textview.LinkedTextView;
import com.valrivio.uiparts.views.HeightAnimation;
import com.valrivio.uiparts.views.MarginAnimation;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.Application;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionMessageActivity extends BaseActivity {
	
	/**
	 * Cast once here so the emoticon lookups from the edit text and the grid do not repeat the
	 * cast.
	 */
	private Application mApplication = null;
	private LinkedEditText mContent = null;
	private Button mSend = null;
	private int mAppMode = 0;
	/**
	 * Set without a request in user mode; otherwise filled from the certification response. It is
	 * combined with mCanMessage to decide whether the input bar is visible.
	 */
	private boolean mIsCertify = false;
	/**
	 * Comes from the "chat" field of each message page ("T" means chatting is allowed).
	 */
	private boolean mCanMessage = false;
	
	private int mQuestionId = 0;
	private int mAnswerId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_message);
		setTitle("问题交流", true);
		
		try {
			// Throws when the intent has no extras, which lands in the catch and finishes the
			// activity. The answer id defaults to 0 when absent.
			mQuestionId = getIntent().getExtras().getInt("questionId");
			mAnswerId = getIntent().getIntExtra("answerId", 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
		}
		
		mAppMode = ((Application)getApplication()).getAppMode();
		mDetailPanel = findViewById(R.id.detailPanel);
		mDetailPanelLayoutParams = (LinearLayout.LayoutParams) mDetailPanel.getLayoutParams();
		// A large negative margin keeps the panel off screen until its real height is known and
		// the layout listener below replaces it.
		mDetailPanelLayoutParams.topMargin = -1000;
		mDetailPanel.requestLayout();
		// once laid out, hide the detail panel above the list by its own height
		mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mDetailPanelHeight = mDetailPanel.getHeight();
				if (mDetailPanelLayoutParams.topMargin == -mDetailPanelHeight) return; // settled: asking again would lay out forever
				mDetailPanelLayoutParams.topMargin = -mDetailPanelHeight;
				mDetailPanel.requestLayout();
				findViewById(R.id.detail_panel).requestLayout();
			}
		};
		mDetailPanel.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
		
		mSend = (Button)findViewById(R.id.send);
		mContent = (LinkedEditText)findViewById(R.id.content);
		mApplication = (Application)getApplicationContext();
		// Lets the edit text turn emoticon keys into bitmaps through the application's face table.
		mContent.setOnShowFaceListener(new LinkedEditText.OnShowFaceListener() {
			@Override
			public Bitmap getFace(String emoticon) {
				return mApplication.getFace(emoticon);
			}
		});
		
		initListView();
		initSmileGridView();
		
		// Returning false lets the edit text still receive the touch for focus and the cursor,
		// after the emoticon grid and detail panel are closed.
		mContent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSmiles(true);
				shrinkDetail(v);
				return false;
			}
		});
		
		Observers.observeTv(mContent, new Observers.OnTextChangedListener() {
			@Override
			public void afterTextChanged(Editable s) {
				// The send button is visible only while the trimmed text is non-empty.
				Sketch.set_visible(mSend, s.toString().trim().length() > 0);
			}
		});
		
		// The indicator is hidden by either callback of the first message page request.
		LoadIndicator.showLoading(this);
		loadMoreMessage(true);
		loadDetail();
		loadIsCertify();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The first poll runs one second after the activity becomes visible, and the runnable then
		// re-posts itself.
		mLoadNewHandler.postDelayed(mRunnable, 1000);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops polling while the activity is not visible. onStart restarts it.
		mLoadNewHandler.removeCallbacks(mRunnable);
	}
	
	private Handler mLoadNewHandler = new Handler();
	private Runnable mRunnable = new Runnable() {
		public void run() {
			// If loadNewMessage throws, the re-post below is skipped and polling stays stopped
			// until the next onStart.
			try {
				loadNewMessage();
				mLoadNewHandler.postDelayed(this, 30 * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		mDetailPanel.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
		super.onDestroy();
	}
	
	private void loadIsCertify() {
		// In user mode the input bar is left as is here and only the chat flag governs it.
		// Otherwise the bar is hidden first, so it never shows before the check returns.
		if (((Application)getApplication()).getAppMode() == Application.AppMode_User)
			mIsCertify = true;
		else {
			Sketch.set_visible(this, R.id.input_panel, false);
			Service.isCertify(this, new JsonInvoke.OnResultListener() {
				@Override
				public void onOK(JSONObject result, Object tag) {
					try {
						mIsCertify = result.getInt("result") != 0;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (!mIsCertify)
						ToastEx.makeText(QuestionMessageActivity.this, "通过实名认证后才能回答问题哦！",  Toast.LENGTH_SHORT).show();
					// Requires both flags, matching the check in loadMoreMessage, so whichever
					// response arrives last settles the final visibility.
					Sketch.set_visible(QuestionMessageActivity.this, R.id.input_panel, mIsCertify & mCanMessage);
				}

				@Override
				public void onNG(int errCode, String reason) { }
			});
		}
	}
	
	/**
	 * A top margin of 0 means the detail panel is expanded. A margin of minus this height means it
	 * is collapsed.
	 */
	private int mDetailPanelHeight = 0;
	private LinearLayout.LayoutParams mDetailPanelLayoutParams = null;
	private View mDetailPanel = null;
	private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = null;
	
	/**
	 * Only collapses. Touching the list, the input or the attachment button never opens the panel.
	 */
	public void shrinkDetail(View v) {
		if (mDetailPanelLayoutParams.topMargin == 0) 
			toggleDetail(v);
	}
	
	public void toggleDetail(View v) {
		// The layout listener would otherwise reset the margin to minus the height on the next
		// layout pass and undo an expansion. It is therefore detached before the first animation
		// and never reattached.
		mDetailPanel.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
		MarginAnimation animation = null;
		RotateAnimation arrowAnimation = null;
		// Chooses the direction from the current margin. From 0 it animates to minus the height
		// and rotates the arrow back to 0 degrees; from any other margin it opens to 0 and rotates
		// the arrow to 180 degrees.
		if (mDetailPanelLayoutParams.topMargin == 0) {
			animation = new MarginAnimation(mDetailPanel, MarginAnimation.Margin.Top, -mDetailPanelHeight, 300);
			arrowAnimation = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		} else {
			animation = new MarginAnimation(mDetailPanel, MarginAnimation.Margin.Top, 0, 300);
			arrowAnimation = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}
		mDetailPanel.clearAnimation();
		mDetailPanel.setAnimation(animation);
		animation.start();
		View toggle = this.findViewById(R.id.detailToggle);
		toggle.clearAnimation();
		// Fill-after keeps the arrow at its end angle once the 300 ms rotation finishes.
		arrowAnimation.setFillAfter(true);
		toggle.setAnimation(arrowAnimation);
		arrowAnimation.setDuration(300);
		arrowAnimation.start();
	}
	
	private void loadDetail() {
		Service.questionDetail(mQuestionId, this, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result, Object tag) {
				try {
					// A missing key throws and skips the rest of the filling, leaving the panel
					// partly populated. The panel content is filled from the question's "data"
					// object.
					final JSONObject detail = result.getJSONObject("data");
					String appended = detail.getString("supplement");
					Sketch.set_civ(mDetailPanel, R.id.avatar, detail, "icon");
					Sketch.set_tv(mDetailPanel, R.id.username, detail, "userName");
					Sketch.set_tv(mDetailPanel, R.id.model, detail, "carName");
					Sketch.set_tv(mDetailPanel, R.id.question, detail, "content");
					Sketch.set_tv(mDetailPanel, R.id.count, detail, "answerCount");
					Sketch.set_tv(mDetailPanel, R.id.time, Utils.formatDate(detail.getLong("time")));
					// The supplement row is shown only when the "supplement" text is not blank.
					Sketch.set_visible(mDetailPanel, R.id.append_panel, StrUtil.isNotBlank(appended));
					Sketch.set_tv(mDetailPanel, R.id.appended, appended);
					
					GridView gv = (GridView)mDetailPanel.findViewById(R.id.images);
					// Each call to the adapter reads the "img" array from the captured detail
					// object again. A missing array gives a count of 0, so the grid stays empty.
					gv.setAdapter(new BaseAdapter() {
						private LayoutInflater mInflater = LayoutInflater.from(QuestionMessageActivity.this);
						
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							if (convertView == null)
								convertView = mInflater.inflate(R.layout.griditem_question_image, null);
							
							try {
								JSONArray array = detail.getJSONArray("img");
								String image = array.getString(position);
								((NetImageView)convertView).setImage(image);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							
							return convertView;
						}
						
						@Override
						public long getItemId(int position) { return 0; }
						
						@Override
						public Object getItem(int position) { return null; }
						
						@Override
						public int getCount() {
							int length = 0;
							try {
								JSONArray array = detail.getJSONArray("img");
								length = array.length();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							return length;
						}
					});
					gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							try {
								JSONArray array = detail.getJSONArray("img");
								// The viewer receives the tapped position and the whole image
								// array serialized as a JSON string.
								Intent intent = new Intent(QuestionMessageActivity.this, QuestionImageActivity.class);
								intent.putExtra("index", position);
								intent.putExtra("images", array.toString());
								startActivity(intent);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				} 
			}
			
			@Override
			public void onNG(int errCode, String reason) {
				// Without the question detail the screen cannot work, so a failure shows the
				// reason and closes the activity.
				ToastEx.makeText(QuestionMessageActivity.this, reason, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
	
	public void doSmile(View v) {
		toggleSmiles();
		shrinkDetail(v);
	}
	
	public void doSend(View v) {
		String content = mContent.getText().toString().trim();
		sendMessage(content);
	}
	
	/**
	 * One row of the list. isFrom selects the left-hand "from" layouts, and isImage means content
	 * holds an image URL with the prefix already removed. inLocal marks a row echoed by
	 * sendMessage that the next poll removes.
	 */
	private class MessageItem {
		String username;
		String avatar;
		String content;
		boolean isFrom;
		boolean isImage;
		long time;
		boolean inLocal = false;
	}
	private ListView mListView = null;
	private PullToRefreshLayout mPullable = null;
	private BaseAdapter mAdapter = null;
	/**
	 * Index of the first locally echoed message, or -1 when there is none. Rows prepended by
	 * paging shift it up by one each so it keeps pointing at the same row.
	 */
	private int mFirstLocalMessageIndex = -1;
	/**
	 * Holds the last page requested. It is pre-incremented before each request and decremented
	 * again on failure.
	 */
	private int mPageIndex = 0;
	private ArrayList<MessageItem> mMessages = new ArrayList<MessageItem>();
	/**
	 * Used as the "since" value when polling. Polling is skipped while it is still 0.
	 */
	private long mNewestMessageTime = 0;
	/**
	 * Makes the mark-as-read request go out only once per activity instance.
	 */
	private boolean mFirstSetRead = true;
	
	private void initListView() {
		mListView = (ListView)findViewById(R.id.messages);
		mPullable = (PullToRefreshLayout)findViewById(R.id.refresh_view);
		
		mAdapter = new BaseAdapter() {
			
			private LayoutInflater mInflater = LayoutInflater.from(QuestionMessageActivity.this);
			
			// Four layouts exist because direction (from/to) and kind (text/image) vary
			// independently. getViewTypeCount lets the list recycle each kind only into a row of
			// the same layout.
			private static final int ViewType_FromMessage = 0;
			private static final int ViewType_FromImage = 1;
			private static final int ViewType_ToMessage = 2;
			private static final int ViewType_ToImage = 3;
			private static final int ViewType_Count = 4;
			
			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					switch (getItemViewType(position)) {
					case ViewType_FromMessage:
						convertView = mInflater.inflate(R.layout.listitem_message_from_text, null);
						break;
					case ViewType_FromImage:
						convertView = mInflater.inflate(R.layout.listitem_message_from_image, null);
						break;
					case ViewType_ToMessage:
						convertView = mInflater.inflate(R.layout.listitem_message_to_text, null);
						break;
					case ViewType_ToImage:
						convertView = mInflater.inflate(R.layout.listitem_message_to_image, null);
						break;
					}
				}
				
				MessageItem msg = mMessages.get(position);
				
				// Every layout has time, avatar and user views. Only the message view differs
				// between text and image rows.
				Sketch.set_tv(convertView, R.id.time, Utils.formatDate(msg.time));
				Sketch.set_civ(convertView, R.id.avatar, msg.avatar);
				Sketch.set_tv(convertView, R.id.user, msg.username);
				
				switch (getItemViewType(position)) {
				case ViewType_FromMessage:
				case ViewType_ToMessage:
					LinkedTextView tv = (LinkedTextView)convertView.findViewById(R.id.message);
					tv.setFormattedText(msg.content);
					break;
				case ViewType_FromImage:
				case ViewType_ToImage:
					Sketch.set_niv(convertView, R.id.image, msg.content);
					break;
				}
				
				return convertView;
			}
			
			@Override
			public long getItemId(int position) { return 0; }
			
			@Override
			public Object getItem(int position) { return null; }
			
			@Override
			public int getCount() { return mMessages.size(); }
			
			@Override
			public int getViewTypeCount() { return ViewType_Count; }
			
			@Override
			public int getItemViewType(int position) {
				MessageItem msg = mMessages.get(position);
				// Example: isFrom true with isImage false gives ViewType_FromMessage; isFrom false
				// with isImage true gives ViewType_ToImage.
				return msg.isFrom && msg.isImage ? ViewType_FromImage : 
					   msg.isFrom && !msg.isImage ? ViewType_FromMessage :
						!msg.isFrom && msg.isImage ? ViewType_ToImage : ViewType_ToMessage;
			}
		};
		
		mListView.setAdapter(mAdapter);
		
		// Returning false leaves scrolling to the list while the touch also closes the keyboard,
		// the emoticon grid and the detail panel.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utility.hideSoftKeyboard(QuestionMessageActivity.this);
				hideSmiles(true);
				shrinkDetail(v);
				return false;
			}
		});
		
		// Pull-down is used to fetch older pages, and the load-more at the bottom is disabled
		// below.
		mPullable.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				loadMoreMessage(false);
			}
			
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) { }
		});
		
		mPullable.setAllowLoadmore(false);
		mPullable.setRefreshTips("下拉加载更多", "释放加载更多", "正在加载", "加载成功", "加载失败");
	}
	
	private void loadMoreMessage(final boolean first) {
		// The pre-increment means the first call requests page 1.
		Service.questionMessage(mQuestionId, mAnswerId, ++mPageIndex, this, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result, Object tag) {
				int offset = 0;
				try {
					mCanMessage = result.getString("chat").equals("T");
					Sketch.set_visible(QuestionMessageActivity.this, R.id.input_panel, mCanMessage && mIsCertify);
					final int maxPage = result.getJSONObject("page").getInt("maxPage");
					// Once the last page has been loaded, pull-down is turned off so no further
					// pages are requested.
					if (mPageIndex >= maxPage) 
						mPullable.setAllowRefresh(false);
					final JSONArray datas = result.getJSONArray("data");
					for (int i = 0; i < datas.length(); i++) {
						JSONObject data = datas.getJSONObject(i);
						MessageItem msg = new MessageItem();
						msg.username = data.getString("userName");
						msg.avatar = data.getString("img");
						msg.content = data.getString("content");
						// image messages carry an "[iMg]" prefix before the image url
						msg.isImage = msg.content.length() > 5 && msg.content.substring(0, 5).equals("[iMg]");
						if (msg.isImage)
							msg.content = msg.content.substring(5);
						msg.time = data.getLong("time");
						if (data.getInt("type") == 2) {
							msg.content = "采纳评价：" + msg.content;
							if (mAppMode == Application.AppMode_User)
								msg.isFrom = false;
							else
								msg.isFrom = true;
						} else
							msg.isFrom = data.getInt("type") != mAppMode;
						// Inserting each item at index 0 reverses the batch. For a batch [a, b, c]
						// the list starts with c, b, a, so element 0 of the data ends up just
						// above the rows already shown.
						mMessages.add(0, msg);
						if (mFirstLocalMessageIndex != -1)
							mFirstLocalMessageIndex++;
						// Only the first element of the first page sets this, which is the element
						// placed last in the list by the reversal above.
						if (mNewestMessageTime == 0)
							mNewestMessageTime = msg.time;
						// Counts the rows inserted on top. Selecting that position afterwards
						// keeps the previously top row in view, for example 20 prepended rows
						// select position 20.
						offset++;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				mAdapter.notifyDataSetChanged();
				mPullable.refreshFinish();
				LoadIndicator.hideLoading(QuestionMessageActivity.this);
				final int finalOffset = offset;
				mAdapter.notifyDataSetChanged();
				// On the first load the offset equals the number of loaded rows, so the selection
				// targets the end of the list. It is posted with a 200 ms delay instead of applied
				// at once.
				if (first)
					mListView.postDelayed(new Runnable() {
						@Override
						public void run() { mListView.setSelection(finalOffset); }
					}, 200);
				else
					mListView.setSelection(finalOffset);
				// Called after every successful page, but mFirstSetRead limits it to the first.
				setRead();
			}
			
			@Override
			public void onNG(int errCode, String reason) {
				// Undoes the pre-increment so the same page number is requested again. Pull-down
				// is also disabled after a failure.
				--mPageIndex;
				mPullable.setAllowRefresh(false);
				mPullable.refreshFinish(PullToRefreshLayout.FAIL);
				LoadIndicator.hideLoading(QuestionMessageActivity.this);
			}
		});
	}
	
	private void loadNewMessage() {
		// Nothing is polled until a first page has supplied a newest time, so an empty first page
		// keeps polling idle.
		if (mNewestMessageTime != 0) {
			Service.questionNewMessage(mQuestionId, mAnswerId, mNewestMessageTime, this, new JsonInvoke.OnResultListener() {
				@Override
				public void onOK(JSONObject result, Object tag) {
					try {
						final JSONArray datas = result.getJSONArray("data");
						// drop locally added messages, the server now returns them
						if (mFirstLocalMessageIndex >= 0) {
							// Walks from the end down to the first local index so that removals do
							// not shift the rows still to be checked. Only rows flagged inLocal
							// are removed.
							for(int i = mMessages.size() - 1; i >= mFirstLocalMessageIndex; i--) {
								MessageItem item = mMessages.get(i);
								if (item.inLocal) 
									mMessages.remove(item);
							}
						}
						mFirstLocalMessageIndex = -1;
						for (int i = 0; i < datas.length(); i++) {
							JSONObject data = datas.getJSONObject(i);
							MessageItem msg = new MessageItem();
							msg.username = data.getString("userName");
							msg.avatar = data.getString("img");
							msg.content = data.getString("content");
							// Parsing matches loadMoreMessage, but new rows are appended at the
							// end rather than prepended.
							msg.isImage = msg.content.length() > 5 && msg.content.substring(0, 5).equals("[iMg]");
							if (msg.isImage)
								msg.content = msg.content.substring(5);
							msg.time = data.getLong("time");
							// Type 2 rows get a fixed label prefix. They appear on the "to" side
							// in user mode and on the "from" side otherwise.
							if (data.getInt("type") == 2) {
								msg.content = "采纳评价：" + msg.content;
								if (mAppMode == Application.AppMode_User)
									msg.isFrom = false;
								else
									msg.isFrom = true;
							} else
								msg.isFrom = data.getInt("type") != mAppMode;
							mMessages.add(msg);
							// Each appended row advances the polling time, so after the loop it
							// holds the time of the last element.
							mNewestMessageTime = msg.time;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					mAdapter.notifyDataSetChanged();
				}
				
				@Override
				public void onNG(int errCode, String reason) {
				}
			});
		}
	}
	
	private void sendMessage(final String content) {
		// The send button is normally hidden for blank text, but image sends also come through
		// here, so the check is repeated.
		if (StrUtil.isBlank(content))
			ToastEx.makeText(this, "请输入消息内容！", Toast.LENGTH_SHORT).show();
		else {
			final int appMode = ((Application)getApplication()).getAppMode();
			final Dialog waiting = Utility.showWait(this);
			Service.sendMessage(mQuestionId, mAnswerId, content, this, new JsonInvoke.OnResultListener() {
				@Override
				public void onOK(JSONObject result, Object tag) {
					ToastEx.makeText(QuestionMessageActivity.this, "发送消息成功！",  Toast.LENGTH_SHORT).show();
					// Echoes the sent message locally on the "to" side so it appears without
					// waiting for the next poll.
					MessageItem msg = new MessageItem();
					msg.username = Application.getUsername(QuestionMessageActivity.this);
					msg.avatar = Application.getAvatar(QuestionMessageActivity.this);
					msg.time = new Date().getTime();
					msg.isFrom = false;
					// Image sends arrive as "[iMg]" plus the URL from saveImage. The prefix is
					// stripped so the row shows the image like a parsed server message.
					msg.isImage = content.length() > 5 && content.substring(0, 5).equals("[iMg]");
					if (msg.isImage)
						msg.content = content.substring(5);
					else
						msg.content = content;
					msg.inLocal = true;
					// Records where local rows start. Example: with 10 rows shown the first echo
					// gets index 10, and a second echo before the next poll leaves it at 10.
					if (mFirstLocalMessageIndex == -1) 
						mFirstLocalMessageIndex = mMessages.size();
					mMessages.add(msg);
					mAdapter.notifyDataSetChanged();
					waiting.dismiss();
					// Clearing the text also hides the send button through the text watcher set in
					// onCreate.
					mContent.setText("");
				}
				
				@Override
				public void onNG(int errCode, String reason) {
					ToastEx.makeText(QuestionMessageActivity.this, reason, Toast.LENGTH_SHORT).show();
					waiting.dismiss();
				}
			});
		}
	}
	
	private void setRead() {
		if (mFirstSetRead) {
			mFirstSetRead = false;
			Service.setRead(mQuestionId, mAnswerId, QuestionMessageActivity.this, new JsonInvoke.OnResultListener() {
				@Override
				public void onOK(JSONObject result, Object tag) {
					// Other screens can learn through the event bus that this thread was marked
					// read.
					EventBus.getDefault().post(new MessageEvent());
				}
				
				@Override
				public void onNG(int errCode, String reason) {
				}
			});
		}
	}
	
	private boolean mSmileIsOpened = false;
	private boolean mFaceInited = false;
	private Object[] mFaceKeys = null;
	
	/**
	 * Retries loading the face table if it was unavailable when onCreate ran. The grid is opened
	 * only when face keys exist.
	 */
	public void showSmiles() {
		if (!mFaceInited) 
			initSmileGridView();
		
		if (mFaceKeys != null) {
			Utility.hideSoftKeyboard(this);
			
			// Example: on a 1920-pixel-tall screen the grid opens to 640 pixels.
			final int height = Utility.getScreenHeight(this) / 3;
			
			if (!mSmileIsOpened) {
				HeightAnimation anim = new HeightAnimation(findViewById(R.id.smiles), findViewById(R.id.smiles).getHeight(), height);
				anim.setDuration(200);
				findViewById(R.id.smiles).startAnimation(anim);
				mSmileIsOpened = true;
			
				Sketch.set_iv(this, R.id.smile, R.drawable.smile_icon_opened);
			}
		}
	}
	
	/**
	 * The non-animated path sets the height directly, which toggleSmiles uses when switching back
	 * to the keyboard.
	 */
	public void hideSmiles(boolean animated) {
		if (mSmileIsOpened) {
			final View view = findViewById(R.id.smiles);
			if (animated) {
				HeightAnimation anim = new HeightAnimation(findViewById(R.id.smiles), findViewById(R.id.smiles).getHeight(), 0);
				anim.setDuration(200);
				findViewById(R.id.smiles).startAnimation(anim);
			} else {
				view.getLayoutParams().height = 0;
				view.requestLayout();
			}
			mSmileIsOpened = false;
			
			Sketch.set_iv(this, R.id.smile, R.drawable.smile_icon_closed);
		}
	}
	
	public void toggleSmiles() {
		if (!mSmileIsOpened)
			showSmiles();
		else {
			// Closing from the emoticon button hides the grid at once and toggles the soft
			// keyboard.
			hideSmiles(false);
			Utility.toggleSoftKeyboard(this);
		}
	}
	
	private void initSmileGridView() {
		final Application app = (Application)getApplication();
		mFaceKeys = app.getFaceKeys();
		// Leaves mFaceInited false when the application has no face keys, so showSmiles retries
		// later.
		if (mFaceKeys != null) {
			mFaceInited = true;
			GridView gv = (GridView) findViewById(R.id.smiles);
			gv.setAdapter(new BaseAdapter() {
				private LayoutInflater mInflater = LayoutInflater.from(QuestionMessageActivity.this);
				
				@SuppressLint("InflateParams")
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = mInflater.inflate(R.layout.layout_smile, null);
					}
					Bitmap bmp = app.getFace((String)mFaceKeys[position], true);
					
					((ImageView) convertView.findViewById(R.id.icon)).setImageBitmap(bmp);
					return convertView;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public Object getItem(int position) {
					return (String)mFaceKeys[position];
				}

				@Override
				public int getCount() {
					return mFaceKeys.length;
				}
			});
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						// getItem returns the face key string itself, and appending it lets the
						// edit text render it through getFace.
						String phrase = (String)parent.getAdapter().getItem(position);
						mContent.append(phrase);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_PICK_IMAGE && data != null) {
				Uri selectedImage = data.getData();
				zoomPhoto(selectedImage);
			} else if (requestCode == REQUEST_TAKE_PHOTO) {
				// Reads the fixed file that takePhoto asked the camera to write into external
				// storage. It is used only if the file exists.
				File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
				if (file.exists()) {
					zoomPhoto(Uri.fromFile(file));
				}
			}
		}
	}
	
	private static final int REQUEST_PICK_IMAGE = 1;
	private static final int REQUEST_TAKE_PHOTO = 2;
	
	public void doOther(View v) {
		shrinkDetail(v);
		// The choice sheet offers album, camera or cancel, and each button dismisses it first.
		final Dialog dialog = new Dialog(this, R.style.BottomDialog);
		dialog.setContentView(R.layout.dialog_choice_image);
		dialog.setCancelable(true);
		dialog.findViewById(R.id.album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				pickImage();
			}
		});
		dialog.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				takePhoto();
			}
		});
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		final Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// A y offset equal to the screen height together with the bottom dialog style places the
		// sheet at the bottom of the screen.
		wl.y = Utility.getScreenHeight(this);
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setWindowAnimations(R.style.DialogBottomAnimate);
		dialog.onWindowAttributesChanged(wl);
		dialog.show();
	}
	
	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}
	
	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, REQUEST_TAKE_PHOTO);
	}
	
	private void zoomPhoto(Uri uri) {
		Bitmap image = null;
		try {
			if (uri != null)
				image = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
			if (image != null) {
				final Dialog wait = Utility.showWait(this);
				int width = image.getWidth();
				int height = image.getHeight();
				// Scaled only when both sides exceed 512, and then to a width of 512. Example:
				// 1024x768 gives a scale of 0.5 and a 512x384 bitmap; 2000x600 gives 0.256 and
				// about 512x154.
				if (width > 512 && height > 512) {
					float scale = 512f / width;
			        Matrix matrix = new Matrix(); 
			        matrix.postScale(scale, scale); 
			        image = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
				}
				saveImage(image);
				// This dialog closes right after saveImage starts. The upload runs asynchronously
				// behind its own waiting dialog.
				wait.dismiss();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void saveImage(Bitmap bitmap) {
		
		final Dialog waiting = Utility.showWait(this, "正在上传图片...");
		
		new AsyncTask<Bitmap, Void, byte[]>() {
			
			private Bitmap mPhoto = null;
			
			@Override
			protected byte[] doInBackground(Bitmap... params) {
				mPhoto = params[0];
				
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The dimensions of the bitmap kept in mPhoto are sent with the compressed bytes.
				mPhoto.compress(Bitmap.CompressFormat.PNG, 60, stream);
				return stream.toByteArray();
			}
			
			@Override
			protected void onPostExecute(final byte[] result) {
				JsonInvoke.uploadImage(QuestionMessageActivity.this, mPhoto.getWidth(), mPhoto.getHeight(), result, new JsonInvoke.OnResultListener() {
					@Override
					public void onOK(JSONObject result, Object tag) {
						String data = null;
						try {
							data = result.getString("url");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						waiting.dismiss();
						
						// The uploaded URL is sent as an ordinary message marked with the "[iMg]"
						// prefix that the message parsers recognize. A missing or blank URL sends
						// nothing.
						if (!StrUtil.isBlank(data))
							sendMessage("[iMg]" + data);
					}

					@Override
					public void onNG(int errCode, String reason) {
						ToastEx.makeText(QuestionMessageActivity.this, reason,  Toast.LENGTH_SHORT).show();
						waiting.dismiss();
					}
				});
			}
		}.execute(bitmap);
	}
}
