/*
 * Shows one question and its answers in a pull-to-refresh list whose first row is the question
 * itself and whose other rows are answers. onResume starts two requests, one for the question
 * detail and one for the first page of answers. Their callbacks fill mDetail, the owner and
 * adoption flags and mAnswers, then notify the shared adapter, which binds the header from mDetail
 * and each answer row from its JSON. Pulling down restarts paging and pulling up asks for the next
 * page. Taps on answer rows and their buttons open the message, adopt or engineer screens, and the
 * header buttons open a dialog that posts supplementary text to the question.
 */
package com.ixvabex.imoce.question;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.JsonUtil;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.imageview.NetImageView;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.pullable.PullableListView;
import com.valrivio.uiparts.textview.LinkedTextView;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.Application;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.engineer.DetailActivity;
import com.ixvabex.imoce.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionDetailActivity extends BaseActivity {
	/**
	 * True when the detail response has "my" equal to "T"; it decides whether the owner-only
	 * buttons show in the header and in the answer rows.
	 */
	protected boolean mIsMySelf = false;
	/**
	 * True once the detail's "accept" is "T"; while it is set, answer rows hide the message and
	 * adopt buttons.
	 */
	protected boolean mIsAdopted = false;
	protected int mQuestionId = 0;
	/**
	 * Supplementary text shown in the header; loadDetail sets it to the trimmed "supplement"
	 * value, or to null when that key is absent, and a successful append replaces it with the
	 * posted text.
	 */
	private String mAppendText = "";

	private PullToRefreshLayout mRefreshView = null;
	private PullableListView mListView = null;
	private BaseAdapter mAdapter = null;

	private JSONObject mDetail = null;
	/**
	 * Number of the last answer page requested; loadMore increments it before each request and
	 * rolls it back on failure, so 0 means no page has been requested yet.
	 */
	private int mPageIndex = 0;
	/**
	 * Answer objects in list order; list position p maps to index p - 1 here because row 0 is the
	 * header.
	 */
	private ArrayList<JSONObject> mAnswers = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_detail,
				R.layout.layout_titlebar_question_detail);
		setTitle("提问详情", true);
		// A missing extras bundle throws here and ends the screen; finish does not return, so
		// initListView below still runs.
		try {
			this.mQuestionId = getIntent().getExtras().getInt("questionId");
		} catch (Exception e) {
			e.printStackTrace();
			finish();// 有参数错误，结束本页面
		}
		initListView();
	}

	@Override
	protected void onResume() {
		// Runs on every return to the screen, so detail and answers are fetched again after the
		// adopt or message screens close; the loading indicator is hidden by the detail callback.
		super.onResume();
		LoadIndicator.showLoading(this);
		loadDetail();
		loadAnswer();
	}

	private void initListView() {
		this.mRefreshView = (PullToRefreshLayout) findViewById(R.id.refreshView);
		this.mListView = (PullableListView) findViewById(R.id.listView);
		// Row 0 is always the question header and rows 1..n are answers, so every answer lookup
		// subtracts one from the position.
		this.mAdapter = new BaseAdapter() {
			private static final int ViewType_Thumb = 0;
			private static final int ViewType_Filter = 1;
			private static final int ViewType_Answer = 2;
			private static final int ViewType_Count = 3;

			private LayoutInflater mInflater = LayoutInflater
					.from(QuestionDetailActivity.this);

			@Override
			public int getCount() {
				return QuestionDetailActivity.this.mAnswers.size() + 1;
			}

			@Override
			public Object getItem(int position) {
				return position < 1 ? null : QuestionDetailActivity.this.mAnswers.get(position - 1);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public int getViewTypeCount() {
				// Three types are reported for view recycling, while getItemViewType below yields
				// only the header and answer types.
				return ViewType_Count;
			}

			@Override
			public int getItemViewType(int position) {
				return position == 0 ? ViewType_Thumb : ViewType_Answer;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				// Listeners and initial visibility are set only when a row is first inflated;
				// everything that depends on data is rebound below on every call, because
				// convertView may be recycled from another answer.
				if (convertView == null) {
					if (getItemViewType(position) == ViewType_Thumb) {
						convertView = this.mInflater
								.inflate(
										R.layout.listitem_question_detail_thumb,
										null);
						// 发布图片的网格
						GridView gv = (GridView) convertView
								.findViewById(R.id.images);
						// The grid reads the image list from mDetail on demand, so showThumb only
						// has to notify this adapter once the detail arrives.
						gv.setAdapter(thumbImageAdapter());
						gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Passes the tapped index and the whole image array as a JSON
								// string, so the image screen can page through all pictures
								// starting at the tapped one.
								try {
									JSONArray array = QuestionDetailActivity.this.mDetail
											.getJSONArray("img");
									Intent intent = new Intent(
											QuestionDetailActivity.this,
											QuestionImageActivity.class);
									intent.putExtra("index", position);
									intent.putExtra("images", array.toString());
									startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						// 对象控件事件
						Sketch.set_click(convertView,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The modify and append buttons both open the same dialog,
										// prefilled with the current supplementary text.
										if (v.getId() == R.id.modify) {// 修改补充内容
											doAppendQuestion(v);
										} else if (v.getId() == R.id.append) {// 追问
											doAppendQuestion(v);
										}
									}
								}, R.id.modify, R.id.append);
					} else if (getItemViewType(position) == ViewType_Filter) {
						convertView = this.mInflater
								.inflate(
										R.layout.listitem_question_detail_filter,
										null);
					} else {
						convertView = this.mInflater
								.inflate(
										R.layout.listitem_question_detail_answer,
										null);
						// This is only the starting state; each bind sets it again from both the
						// owner and the adoption flags.
						Sketch.set_visible(convertView,
								QuestionDetailActivity.this.mIsMySelf,
								R.id.message, R.id.adopt);
						Sketch.set_click(convertView,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The answer comes from the clicked view's tag, which each
										// bind sets, so a recycled row always acts on the answer
										// it currently shows.
										JSONObject answer = (JSONObject) v
												.getTag();
										if (v.getId() == R.id.message) {// 联系工程师
											QuestionDetailActivity.this
													.doMessage(answer);
										} else if (v.getId() == R.id.adopt) {// 采纳为最佳答案
											QuestionDetailActivity.this
													.doAdopt(answer);
										} else if (v.getId() == R.id.avatar) {// 头像点击
											QuestionDetailActivity.this
													.doAvatar(answer);
										}
									}
								}, R.id.message, R.id.adopt, R.id.avatar);
					}
				}
				// Any missing JSON key throws and leaves the row partly filled; the header hits
				// this too when it is bound before mDetail has loaded.
				try {
					if (getItemViewType(position) == ViewType_Thumb) {// 发布的内容
						Sketch.set_tv(convertView, R.id.appended,
								QuestionDetailActivity.this.mAppendText);
						QuestionDetailActivity.this.showThumb(convertView);
					} else if (getItemViewType(position) != ViewType_Filter) {// 回复列表
						JSONObject answer = QuestionDetailActivity.this.mAnswers
								.get(position - 1);
						Sketch.set_tag(convertView, answer, R.id.message,
								R.id.adopt, R.id.avatar);
						Sketch.set_civ(convertView, R.id.avatar, answer,
								"icon");
						Sketch.set_tv(convertView, R.id.username, answer,
								"userName");
						String content = answer.getString("content");
						// Content that starts with the "[iMg]" marker and has more text after it
						// is shown as the placeholder "[图片]": "[iMg]a.jpg" becomes "[图片]", while a
						// bare "[iMg]" of length 5 is shown as is.
						if ((content.length() > 5)
								&& (content.substring(0, 5).equals("[iMg]"))) {// 已经上传的图片内容
							content = "[图片]";
						}
						LinkedTextView tv = (LinkedTextView) convertView
								.findViewById(R.id.answer);
						tv.setFormattedText(content);
						Sketch.set_tv(convertView, R.id.time,
								Utils.formatDate(answer.getLong("time")));
						// "accept" equal to "T" marks this answer as the adopted one, which shows
						// the adopted badge, the rating bar and the evaluation text.
						boolean adopted = answer.getString("accept").equals(
								"T");
						// 判断此回答是否有评论，即是否已经被采纳
						Sketch.set_visible(convertView, adopted, R.id.adopted,
								R.id.rating, R.id.valuation);
						// Message and adopt stay hidden for visitors, and for every answer once
						// any answer of the question has been adopted.
						Sketch.set_visible(convertView,
								(QuestionDetailActivity.this.mIsMySelf)
										&& (!QuestionDetailActivity.this.mIsAdopted),
								new int[] { R.id.message, R.id.adopt });
						if (adopted) {// 已经采纳
							// The rate is stored scaled by 100, so a rate of 450 gives 4.5 stars.
							float rating = (float) (answer.getDouble("rate") / 100.0D);// 采纳时的评分
							RatingBar rb = (RatingBar) convertView
									.findViewById(R.id.rating);
							rb.setRating(rating);
							tv = (LinkedTextView) convertView
									.findViewById(R.id.valuation);
							tv.setFormattedText("采纳评价：" + answer.getString("comment"));
						}
						// The chat preview shows at most two question and answer messages; an
						// entry of type 2 is the adoption evaluation and goes into the valuation
						// text instead of a panel.
						if (answer.has("chat")) {
							JSONObject chat = answer.getJSONObject("chat");
							int count = chat.getInt("count");
							JSONArray chats = chat.getJSONArray("chats");
							int j = 0;
							// With fewer than two entries the server count is replaced by the
							// number actually sent, so the panel hiding below matches the panels
							// that were filled.
							if (chats.length() < 2) {
								count = chats.length();
							}
							for (int i = 0; i < chats.length(); i++) {
								JSONObject chatItem = chats.getJSONObject(i);
								int type = chatItem.getInt("type");
								String message = chatItem.getString("content");
								if ((message.length() > 5)
										&& (message.substring(0, 5)
												.equals("[iMg]"))) {
									message = "[图片]";
								}
								// 如果有评价，作为一条评论显示
								if (type == 2) {
									tv = (LinkedTextView) convertView
											.findViewById(R.id.valuation);
									tv.setFormattedText("采纳评价：" + message);
									// The evaluation entry takes no panel, so it is taken off the
									// count that decides how many panels stay visible.
									count--;
								} else {// 如果是问答消息，做2条显示
									if (j == 0) {// 第一条消息
										Sketch.set_visible(convertView,
												R.id.message_panel1, true);
										Sketch.set_visible(convertView,
												R.id.image1, false);
										tv = (LinkedTextView) convertView
												.findViewById(R.id.message1);
										tv.setFormattedText(message);
										// Type 0 marks a message from the asker and any other type
										// a reply; this picks the direction icon.
										Sketch.set_iv(
												convertView,
												R.id.direction1,
												(type == 0) ? R.drawable.question_ask_mark
														: R.drawable.question_answer_mark);
									} else if (j == 1) {// 第二条消息
										Sketch.set_visible(convertView,
												R.id.message_panel2, true);
										Sketch.set_visible(convertView,
												R.id.image2, false);
										tv = (LinkedTextView) convertView
												.findViewById(R.id.message2);
										tv.setFormattedText(message);
										Sketch.set_iv(
												convertView,
												R.id.direction2,
												(type == 0) ? R.drawable.question_ask_mark
														: R.drawable.question_answer_mark);
										// Stops after the second shown message, so later entries
										// are not read, even one that holds the evaluation.
										break;
									}
									j++;
								}
							}
							// 消息内容已经渲染至布局
							if (count < 3) {
								// Panels are hidden from the last one down according to count: one
								// type 0 entry gives count 1, which hides panels 3 and 2 and keeps
								// panel 1.
								Sketch.set_visible(convertView,
										R.id.message_panel3, false);
							}
							if (count < 2) {
								Sketch.set_visible(convertView,
										R.id.message_panel2, false);
							}
							if (count < 1) {
								Sketch.set_visible(convertView,
										R.id.message_panel1, false);
							}
							Sketch.set_visible(convertView,
									R.id.message_panel, true);
						} else {
							Sketch.set_visible(convertView,
									R.id.message_panel, false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return convertView;
			}
		};
		this.mListView.setAdapter(this.mAdapter);
		this.mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try {
							// The header row yields null from getItem, so getInt throws and the
							// catch turns that tap into a no-op; only answer rows open the message
							// thread.
							JSONObject answer = (JSONObject) parent
									.getAdapter().getItem(position);
							Intent intent = new Intent(
									QuestionDetailActivity.this,
									QuestionMessageActivity.class);
							intent.putExtra("questionId",
									QuestionDetailActivity.this.mQuestionId);
							intent.putExtra("answerId", answer.getInt("id"));
							QuestionDetailActivity.this.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		// Pulling down restarts from page one; pulling up appends the next page.
		this.mRefreshView
				.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
						QuestionDetailActivity.this.loadAnswer();
					}

					@Override
					public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
						QuestionDetailActivity.this.loadMore();
					}
				});
		this.mRefreshView.setAllowLoadmore(true);
	}

	private BaseAdapter thumbImageAdapter() {
		return new BaseAdapter() {
			private LayoutInflater mInflater = LayoutInflater
					.from(QuestionDetailActivity.this);

			@Override
			public int getCount() {
				// Stays 0 until mDetail is loaded, or when the detail has no "img" array, so the
				// grid shows no images instead of failing.
				int count = 0;
				try {
					JSONArray array = QuestionDetailActivity.this.mDetail
							.getJSONArray("img");
					count = array.length();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return count;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				if (convertView == null) {
					convertView = this.mInflater.inflate(
							R.layout.griditem_question_image, null);
				}
				try {
					JSONArray array = QuestionDetailActivity.this.mDetail
							.getJSONArray("img");
					// The root of the grid item layout must be a NetImageView for this cast to
					// succeed.
					String image = array.getString(position);
					((NetImageView) convertView).setImage(image);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return convertView;
			}
		};
	}

	private void showThumb(View convertView) {
		try {
			Sketch.set_civ(convertView, R.id.avatar,
					QuestionDetailActivity.this.mDetail, "icon");
			Sketch.set_tv(convertView, R.id.username,
					QuestionDetailActivity.this.mDetail, "userName");
			// A carId of -1 labels the question as a used-car trade inquiry instead of showing a
			// car name.
			if (JsonUtil.intValue(QuestionDetailActivity.this.mDetail,
					"carId") == -1) {
				Sketch.set_tv(convertView, R.id.model, "二手车交易咨询");
			} else {
				Sketch.set_tv(convertView, R.id.model,
						QuestionDetailActivity.this.mDetail, "carName");
			}
			Sketch.set_tv(convertView, R.id.question,
					QuestionDetailActivity.this.mDetail, "content");
			Sketch.set_tv(convertView, R.id.count,
					QuestionDetailActivity.this.mDetail, "answerCount");
			Sketch.set_tv(convertView, R.id.time, Utils
					.formatDate(QuestionDetailActivity.this.mDetail
							.getLong("time")));
			// Refreshes the image grid now that mDetail may hold the image list.
			GridView gv = (GridView) convertView.findViewById(R.id.images);
			BaseAdapter adapter = (BaseAdapter) gv.getAdapter();
			adapter.notifyDataSetChanged();

			// The supplement panel appears only when there is text, the append button only for the
			// owner while no supplement exists, and the modify button for the owner in every case.
			Sketch.set_visible(convertView, R.id.append_panel,
					StrUtil.isNotBlank(this.mAppendText));
			Sketch.set_visible(convertView, R.id.append,
					(StrUtil.isBlank(this.mAppendText)) && (this.mIsMySelf));
			Sketch.set_visible(convertView, R.id.modify, this.mIsMySelf);

			if (StrUtil.isNotBlank(this.mAppendText)) {
				Sketch.set_tv(convertView, R.id.appended, this.mAppendText);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doMessage(JSONObject answer) {
		try {
			Intent intent = new Intent(this, QuestionMessageActivity.class);
			intent.putExtra("questionId", this.mQuestionId);
			intent.putExtra("answerId", answer.getInt("id"));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doAvatar(JSONObject answer) {
		try {
			Intent intent = new Intent(this, DetailActivity.class);
			intent.putExtra("engineerId", answer.getInt("userId"));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doAdopt(JSONObject answer) {
		try {
			Intent intent = new Intent(this, QuestionAdoptActivity.class);
			intent.putExtra("questionId", this.mQuestionId);
			intent.putExtra("answerId", answer.getInt("id"));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doAppendQuestion(View v) {
		Dialog dialog = Utils.createDialog(this, R.layout.dialog_append_quest,
				new Utils.OnSettingDialogListener() {
					@Override
					public void onSettingDialog(View contentView) {
						Sketch.set_tv(contentView, R.id.content,
								QuestionDetailActivity.this.mAppendText);
					}
				}, new int[] { R.id.cancel, R.id.ok },
				new Utils.OnDialogItemClickedListener() {
					@Override
					public void onClick(Dialog dialog, View contentView,
							View clickedView) {
						// A blank entry after trimming shows a toast and keeps the dialog open;
						// cancel just closes it.
						if (clickedView.getId() == R.id.ok) {
							String content = Sketch.get_tv(contentView,
									R.id.content).trim();
							if (StrUtil.isBlank(content)) {
								ToastEx.makeText(QuestionDetailActivity.this,
										"请输入补充内容！", Toast.LENGTH_SHORT).show();
							} else {
								QuestionDetailActivity.this.doAppendQuestion(
										content, dialog);
							}
						} else {
							dialog.dismiss();
						}
					}
				});
		dialog.show();
	}

	/**
	 * Posts the supplementary text for this question and shows a wait dialog until the service
	 * answers.
	 */
	private void doAppendQuestion(final String content,
			final Dialog appendDialog) {
		final Dialog waiting = Utility.showWait(this);
		Service.questionAppend(this.mQuestionId, content, this,
				new JsonInvoke.OnResultListener() {
					@Override
					public void onOK(JSONObject result, Object tag) {
						// The posted text is shown at once from the local copy, without fetching
						// the detail again.
						QuestionDetailActivity.this.mAppendText = content;
						QuestionDetailActivity.this.mAdapter
								.notifyDataSetChanged();
						waiting.dismiss();
						appendDialog.dismiss();
					}

					@Override
					public void onNG(int errCode, String reason) {
						// On failure only the wait dialog closes, so the entered text stays in the
						// append dialog for another try.
						ToastEx.makeText(QuestionDetailActivity.this, reason, Toast.LENGTH_SHORT)
								.show();
						waiting.dismiss();
					}
				});
	}

	private void loadDetail() {
		Service.questionDetail(this.mQuestionId, this,
				new JsonInvoke.OnResultListener() {
					@Override
					public void onOK(JSONObject result, Object tag) {
						try {
							// The flags come from "T" string values; a missing key throws and
							// leaves the later fields as the previous load set them.
							QuestionDetailActivity.this.mDetail = result
									.getJSONObject("data");
							QuestionDetailActivity.this.mIsMySelf = QuestionDetailActivity.this.mDetail
									.getString("my").equals("T");
							QuestionDetailActivity.this.mIsAdopted = QuestionDetailActivity.this.mDetail
									.getString("accept").equals("T");

							if (QuestionDetailActivity.this.mDetail
									.has("supplement")) {
								QuestionDetailActivity.this.mAppendText = QuestionDetailActivity.this.mDetail
										.getString("supplement").trim();
							} else {
								QuestionDetailActivity.this.mAppendText = null;
							}
							// In mechanic mode the title bar's right button is shown only when the
							// detail's "toAnswer" is "T".
							if (((Application) QuestionDetailActivity.this
									.getApplication()).getAppMode() == Application.AppMode_Mechanic) {
								boolean toAnswer = QuestionDetailActivity.this.mDetail
										.getString("toAnswer").equals("T");// 是否可回答
								Sketch.set_visible(QuestionDetailActivity.this,
										R.id.titlebar_right_btn, toAnswer);// 控制能否回答
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs even after a parse failure, so a successful call always clears the
						// loading indicator and the refresh state.
						QuestionDetailActivity.this.mAdapter
								.notifyDataSetChanged();
						LoadIndicator.hideLoading(QuestionDetailActivity.this);
						QuestionDetailActivity.this.mRefreshView
								.refreshFinish();
					}

					// A failed detail request closes the screen, since the header row cannot be
					// filled without it.
					@Override
					public void onNG(int errCode, String reason) {
						ToastEx.makeText(QuestionDetailActivity.this, reason,
								Toast.LENGTH_SHORT).show();
						QuestionDetailActivity.this.finish();
					}
				});
	}

	/**
	 * Resets paging and empties the list before asking for page 1, so a pull-down never mixes old
	 * and new answers.
	 */
	private void loadAnswer() {
		this.mPageIndex = 0;
		this.mAnswers.clear();
		this.mRefreshView.setAllowLoadmore(true);
		this.mAdapter.notifyDataSetChanged();
		loadMore();
	}

	private void loadMore() {
		// Pre-increment, so after loadAnswer sets the index to 0 the first request is for page 1.
		Service.questionAnswers(this.mQuestionId, ++this.mPageIndex, this,
				new JsonInvoke.OnResultListener() {
					@Override
					public void onOK(JSONObject result, Object tag) {
						try {
							JSONObject page = result.getJSONObject("page");
							int maxPage = page.getInt("maxPage");
							// With maxPage 3, for example, load-more is turned off once page 3 has
							// been requested.
							if (QuestionDetailActivity.this.mPageIndex >= maxPage) {
								QuestionDetailActivity.this.mRefreshView
										.setAllowLoadmore(false);
							}
							JSONArray datas = result.getJSONArray("data");
							for (int i = 0; i < datas.length(); i++) {
								JSONObject data = datas.getJSONObject(i);
								QuestionDetailActivity.this.mAnswers.add(data);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						QuestionDetailActivity.this.mAdapter
								.notifyDataSetChanged();
						QuestionDetailActivity.this.mRefreshView
								.loadmoreFinish();
						QuestionDetailActivity.this.mRefreshView
								.refreshFinish();
					}

					@Override
					public void onNG(int errCode, String reason) {
						// A no-data error is the normal end of the list and only turns load-more
						// off; any other error is shown as a toast.
						if (errCode != JsonInvoke.ENO_NoData) {
							ToastEx.makeText(QuestionDetailActivity.this,
									reason, Toast.LENGTH_SHORT).show();
						} else {
							QuestionDetailActivity.this.mRefreshView
									.setAllowLoadmore(false);
						}
						// Rolls back the increment so that the next pull asks for the same page
						// again.
						QuestionDetailActivity.this.mPageIndex--;
						QuestionDetailActivity.this.mAdapter
								.notifyDataSetChanged();
						QuestionDetailActivity.this.mRefreshView.loadmoreFinish(
								PullToRefreshLayout.FAIL);
						QuestionDetailActivity.this.mRefreshView
								.refreshFinish(PullToRefreshLayout.FAIL);
					}
				});
	}
}
