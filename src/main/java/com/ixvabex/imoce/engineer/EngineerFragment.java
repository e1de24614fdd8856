/*
 * Shows a pageable list of engineer profiles fetched as JSON, with three filter buttons for area,
 * type and sort order that share one animated filter panel. Each button handler shows only its own
 * sub-panel inside mFilterPanel and then calls toggleFilterPanel, which tracks which button
 * currently owns the panel. Choosing a different value updates mAreaId, mFilterType or mSortType
 * and calls loadData, which clears the list and requests page 1; pulling up calls loadMore for the
 * next page. Replies are checked against mLoadSeq so that a reply for an earlier filter set is
 * dropped, and mPageIndex is rolled back when a request fails.
 */
package com.ixvabex.imoce.engineer;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.valrivio.common.sketch.Drawables;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.JsonUtil;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.pullable.PullableListView;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseFragment;
import com.ixvabex.imoce.MainActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.views.CityChoiceLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EngineerFragment extends BaseFragment<MainActivity> {
	/**
	 * The chosen index is kept in mSortType; loadMore sends true for index 1 and false for index
	 * 0.
	 */
	private static final String[] SortTypes = {
		"答题量优先",
		"评级优先",	
	};
	
	/**
	 * loadMore sends mFilterType - 1, so index 0 goes to the service as -1 and indices 1 to 3
	 * become 0 to 2.
	 */
	private static final String[] EngineerTypes = {
		"全部",
		"汽修技师",
		"美容技师",
		"二手车交易顾问",
	};
	
	private ListView mTypeListView = null;
	private ListView mSortListView = null;
	private View mFilterPanel = null;
	private Drawable mUpArrow = null;
	private Drawable mDownArrow = null;
	private int mSortType = 0;
	private int mFilterType = 0;
	/**
	 * Stays 0 until the city chooser reports an area, and is passed unchanged to the service.
	 */
	private int mAreaId = 0;
	
	private Button mBtnFilterArea = null;
	private Button mBtnFilterType = null;
	private Button mBtnSortType = null;
	
	/**
	 * The filter button that last opened the panel; toggleFilterPanel compares against it to
	 * decide between collapsing and switching.
	 */
	private View mCurrentFilterView = null;

	private BaseAdapter mTypeAdapter = null;
	private BaseAdapter mSortAdapter = null;
	private PullToRefreshLayout mRefreshView = null;
	private PullableListView mListView = null;
	private BaseAdapter mAdapter = null;
	/**
	 * Number of the last page requested; loadMore pre-increments it, so the first request after
	 * loadData asks for page 1.
	 */
	private int mPageIndex = 0;
	/**
	 * loadData increments this on each reload; each request captures the value when sent, and its
	 * reply is ignored if a newer reload has happened since.
	 */
	private int mLoadSeq = 0;
	/**
	 * Rows appended in page order; this list backs mAdapter and is cleared only by loadData.
	 */
	private ArrayList<JSONObject> mEngineers = new ArrayList<JSONObject>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragment = inflater.inflate(R.layout.fragment_engineer, container, false);
		setTitle("技师", false);
		
		mTypeListView = (ListView)mFragment.findViewById(R.id.typeList);
		mSortListView = (ListView)mFragment.findViewById(R.id.sortList);
		mFilterPanel = mFragment.findViewById(R.id.filter_panel);
		// One listener serves the three filter buttons whose ids follow it, dispatching on the
		// view id.
		Sketch.set_click(mFragment, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
				case R.id.filterArea:
					onFilterArea(v);
					break;
				case R.id.filterType:
					onFilterType(v);
					break;
				case R.id.sortType:
					onSortType(v);
					break;
				}
			}
		}, R.id.filterArea, R.id.filterType, R.id.sortType);
		mBtnFilterArea = (Button)mFragment.findViewById(R.id.filterArea);
		mBtnFilterType = (Button)mFragment.findViewById(R.id.filterType);
		mBtnSortType = (Button)mFragment.findViewById(R.id.sortType);
		initListView();
		initTypeListView();
		initSortListView();
		// The indicator stays up until the first reply, success or failure, calls hideLoading.
		LoadIndicator.showLoading(mFragment);
		loadData();
		
		mDownArrow = Drawables.getDrawable(mActivity, R.drawable.station_down_arrow);
		mUpArrow = Drawables.getDrawable(mActivity, R.drawable.station_up_arrow);
		Sketch.set_click(mFilterPanel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the panel background collapses it with the same animation, and the
				// open filter's arrow points down again; mCurrentFilterView is left unchanged.
				((Button)mCurrentFilterView).setCompoundDrawables(null, null, mDownArrow, null);
				// Scales height from 1 to 0 with the pivot at the top edge, so the panel shrinks
				// upward while its width stays unchanged.
				ScaleAnimation anim = new ScaleAnimation(1, 1, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 1, ScaleAnimation.RELATIVE_TO_SELF, 0);
				anim.setDuration(300);
				// With fill-after off, the view returns to full size when the animation ends, so
				// onAnimationEnd must set GONE to keep it hidden.
				anim.setFillAfter(false);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						mFilterPanel.setVisibility(View.GONE);
					}
				});
				mFilterPanel.clearAnimation();
				mFilterPanel.setAnimation(anim);
				anim.start();
			}
		});
		
		CityChoiceLayout layout = (CityChoiceLayout)mFragment.findViewById(R.id.area_panel);
		layout.setListener(new CityChoiceLayout.OnAreaChoicedListener() {
			@Override
			public void onChoiced(int areaId, String areaName) {
				// Picking the area already selected skips the reload, but the panel still
				// collapses below.
				if (areaId != mAreaId) {
					mAreaId = areaId;
					loadData();
					Sketch.set_tv(mFragment, R.id.filterArea, areaName);
				}
			
				mBtnFilterArea.setCompoundDrawables(null, null, mDownArrow, null);
				// The panel is open for this button, so toggling with it collapses the panel.
				toggleFilterPanel(mBtnFilterArea);
			}
		});
		
		// Hidden after setup so the panel starts closed, and the first tap on any filter button
		// takes the expand branch of toggleFilterPanel.
		mFilterPanel.setVisibility(View.GONE);
		return mFragment;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// On each resume the sub-panels and arrows are reset and the panel is hidden at once,
		// without animation; mCurrentFilterView keeps its last value.
		Sketch.set_visible(mFragment, R.id.area_panel, false);
		Sketch.set_visible(mFragment, R.id.typeList, false);
		Sketch.set_visible(mFragment, R.id.sortList, false);
		mBtnFilterArea.setCompoundDrawables(null, null, mDownArrow, null);
		mBtnFilterType.setCompoundDrawables(null, null, mDownArrow, null);
		mBtnSortType.setCompoundDrawables(null, null, mDownArrow, null);
		if (mFilterPanel.getVisibility() != View.GONE) {
			mFilterPanel.clearAnimation();
			mFilterPanel.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * The area, type and sort handlers follow one pattern: show only their own sub-panel, point
	 * the other two arrows down, then toggle, which sets this button's own arrow.
	 */
	private void onFilterArea(View view) {
		Sketch.set_visible(mFragment, R.id.area_panel, true);
		Sketch.set_visible(mFragment, R.id.typeList, false);
		Sketch.set_visible(mFragment, R.id.sortList, false);
		mBtnFilterType.setCompoundDrawables(null, null, mDownArrow, null);
		mBtnSortType.setCompoundDrawables(null, null, mDownArrow, null);
		toggleFilterPanel(view);
	}
	
	private void onFilterType(View view) {
		Sketch.set_visible(mFragment, R.id.area_panel, false);
		Sketch.set_visible(mFragment, R.id.typeList, true);
		Sketch.set_visible(mFragment, R.id.sortList, false);
		mBtnFilterArea.setCompoundDrawables(null, null, mDownArrow, null);
		mBtnSortType.setCompoundDrawables(null, null, mDownArrow, null);
		toggleFilterPanel(view);
	}
	
	private void onSortType(View view) {
		Sketch.set_visible(mFragment, R.id.area_panel, false);
		Sketch.set_visible(mFragment, R.id.typeList, false);
		Sketch.set_visible(mFragment, R.id.sortList, true);
		mBtnFilterArea.setCompoundDrawables(null, null, mDownArrow, null);
		mBtnFilterType.setCompoundDrawables(null, null, mDownArrow, null);
		toggleFilterPanel(view);
	}
	
	/**
	 * Shows the filter panel for the button passed in, or hides it when that same button's panel
	 * is already open. A null view is a no-op.
	 */
	private void toggleFilterPanel(View view) {
		if (view == null) {
			return;
		}
		ScaleAnimation anim = null;
		// The panel collapses only when it is already shown for this same button. A tap on a
		// different button while it is open takes the else branch, which moves ownership to that
		// button and replays the expand animation over the newly shown sub-panel.
		if (mFilterPanel.getVisibility() == View.VISIBLE && view == mCurrentFilterView) {
			Button v = (Button)view;
			v.setCompoundDrawables(null, null, mDownArrow, null);
			anim = new ScaleAnimation(1, 1, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 1, ScaleAnimation.RELATIVE_TO_SELF, 0);
			anim.setDuration(300);
			anim.setFillAfter(false);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					mFilterPanel.setVisibility(View.GONE);
				}
			});
		} else {
			mCurrentFilterView = view;
			Button v = (Button)view;
			v.setCompoundDrawables(null, null, mUpArrow, null);
			// The panel must be visible before the animation starts, or the grow animation has
			// nothing to draw.
			mFilterPanel.setVisibility(View.VISIBLE);
			// The reverse of the collapse: height goes from 0 to 1 with the pivot at the top, so
			// the panel grows downward.
			anim = new ScaleAnimation(1, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 1, ScaleAnimation.RELATIVE_TO_SELF, 0);
			anim.setDuration(300);
			anim.setFillAfter(false);
		}
		
		// Replaces any animation still attached to the panel before starting the new one.
		mFilterPanel.clearAnimation();
		mFilterPanel.setAnimation(anim);
		anim.start();
	}
	
	private void initTypeListView() {
		mTypeAdapter = new BaseAdapter() {
			private LayoutInflater mInflater = LayoutInflater.from(mActivity);
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.listitem_type_filter, null);
				}
				// Only the row matching mFilterType gets the checked icon and the darker
				// background, so notifyDataSetChanged after a selection moves the mark.
				Sketch.set_tv(convertView, R.id.name, EngineerTypes[position]);
				Sketch.set_iv(convertView, R.id.check, (position == mFilterType) ? R.drawable.decorate_checked : R.drawable.decorate_unchecked);
				Sketch.set_bg(convertView, (position == mFilterType) ? R.drawable.selector_eeeeee_f2f2f2 : R.drawable.selector_ffffff_f2f2f2);
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				// Returns the position itself as an Integer; the click listener casts it back, so
				// the selected type always equals the tapped row index.
				return position;
			}
			
			@Override
			public int getCount() {
				return EngineerTypes.length;
			}
		};
		mTypeListView.setAdapter(mTypeAdapter);
		mTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				int type = (Integer) ((Adapter) adapter.getAdapter()).getItem(position);
				// Tapping the type already selected only closes the panel, with no reload.
				if (mFilterType != type) {
					mFilterType = type;
					Sketch.set_tv(mFragment, R.id.filterType, EngineerTypes[type]);
					mTypeAdapter.notifyDataSetChanged();
					loadData();
				}
				
				// The panel is open for this button, so this call collapses it.
				toggleFilterPanel(mBtnFilterType);
				mBtnFilterType.setCompoundDrawables(null, null, mDownArrow, null);
			}
		});
	}
	
	private void initSortListView() {
		mSortAdapter = new BaseAdapter() {
			private LayoutInflater mInflater = LayoutInflater.from(mActivity);
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.listitem_type_filter, null);
				}
				Sketch.set_tv(convertView, R.id.name, SortTypes[position]);
				Sketch.set_iv(convertView, R.id.check, (position == mSortType) ? R.drawable.decorate_checked : R.drawable.decorate_unchecked);
				Sketch.set_bg(convertView, (position == mSortType) ? R.drawable.selector_eeeeee_f2f2f2 : R.drawable.selector_ffffff_f2f2f2);
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return position;
			}
			
			@Override
			public int getCount() {
				return SortTypes.length;
			}
		};
		mSortListView.setAdapter(mSortAdapter);
		mSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				int type = (Integer) ((Adapter) adapter.getAdapter()).getItem(position);
				// As in the type list, tapping the current sort only closes the panel.
				if (mSortType != type) {
					mSortType = type;
					Sketch.set_tv(mFragment, R.id.sortType, SortTypes[type]);
					mSortAdapter.notifyDataSetChanged();
					loadData();
					mBtnSortType.setCompoundDrawables(null, null, mDownArrow, null);
				}
				
				toggleFilterPanel(mBtnSortType);
			}
		});
	}
	
	private void initListView() {
		mRefreshView = (PullToRefreshLayout)mFragment.findViewById(R.id.refreshView);
        mListView = (PullableListView)mFragment.findViewById(R.id.listView);
        mAdapter = new BaseAdapter() {
        	private LayoutInflater mInflater = LayoutInflater.from(mActivity);
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;
				// A recycled row is reused; any field that is not reached because an exception
				// stopped the try block keeps its previous content.
				if (convertView != null) {
					view = convertView;
				} else {
					view = mInflater.inflate(R.layout.listitem_engineer_item, null);
				}
				
				try {
					JSONObject engineer = mEngineers.get(position);
					Sketch.set_niv(view, R.id.avatar, engineer, "icon");
					Sketch.set_tv(view, R.id.name, engineer, "name");
					
					RatingBar ratingBar = (RatingBar)view.findViewById(R.id.rating);
					// The score is divided by 100, so a score of 450 shows as 4.5 stars.
					float star = (float)engineer.getDouble("score") / 100.0f;
					ratingBar.setRating(star);
					
					// A badge shows only when its field is exactly "T"; a missing key throws, and
					// filling the row stops in the catch below.
					Sketch.set_visible(view, R.id.realnamed, engineer.getString("certification").equals("T"));
					Sketch.set_visible(view, R.id.credentials, engineer.getString("skill").equals("T"));
					Sketch.set_tv(view, R.id.year, engineer.getString("work") + "年经验");
					Sketch.set_tv(view, R.id.answer, engineer, "answerCount");
					// Type 1 and type 2 get their own labels, and any other value falls to the
					// default label.
					Sketch.set_tv(view, R.id.typeName, workType(JsonUtil.intValue(engineer, "type")));
					// Either part may be absent; when only the address is present, the text begins
					// with a space.
					String station = "";
					if (engineer.has("storeName")) {
						station = engineer.getString("storeName");
					}
					if (engineer.has("storeAddress")) {
						station += " " + engineer.getString("storeAddress");
					}
					Sketch.set_tv(view, R.id.station, station);
					
					// At most three brand images are shown; slots past the array length are
					// hidden, and entries after the third are ignored.
					JSONArray brands = engineer.getJSONArray("brandsImg");
					int count = brands.length();
					if (count > 0)
						Sketch.set_niv(view, R.id.brand1, brands.getString(0));
					if (count > 1)
						Sketch.set_niv(view, R.id.brand2, brands.getString(1));
					if (count > 2)
						Sketch.set_niv(view, R.id.brand3, brands.getString(2));
					Sketch.set_visible(view, R.id.brand1, count>0);
					Sketch.set_visible(view, R.id.brand2, count>1);
					Sketch.set_visible(view, R.id.brand3, count>2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return view;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return mEngineers.get(position);
			}
			
			@Override
			public int getCount() {
				return mEngineers.size();
			}
			
			private String workType(int type) {
				switch(type) {
				case 1:
					return "美容技师";
				case 2:
					return "交易顾问";
				default:
					return "汽修技师";
				}
			}
		};
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				try {
					// The item is the JSONObject from mEngineers, and its "id" goes to
					// DetailActivity as "engineerId"; if "id" is missing, the exception is logged
					// and nothing opens.
					JSONObject engineer = (JSONObject) ((Adapter) adapter.getAdapter()).getItem(position);
					Intent intent = new Intent(mActivity, DetailActivity.class);
					intent.putExtra("engineerId", engineer.getInt("id"));
					startActivity(intent);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
        });
        mRefreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// A pull-down refresh restarts from page 1 with the current filters.
				loadData();
			}
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				loadMore();
			}
        });
	}
	
	/**
	 * Resets paging and makes outstanding replies stale before asking for page 1. Clearing and
	 * notifying first empties the list on screen while the request runs, and load-more is
	 * re-enabled because an earlier reload may have reached the last page.
	 */
	private void loadData() {
		mPageIndex = 0;
		++mLoadSeq;
		mEngineers.clear();
		mAdapter.notifyDataSetChanged();
		mRefreshView.setAllowLoadmore(true);
		loadMore();
	}
	
	private void loadMore() {
		final int seq = mLoadSeq;
		// Filters are read when the call is made: mSortType == 1 becomes the boolean and
		// mFilterType - 1 becomes the type, which is -1 for the first entry. The page number is
		// incremented before it is sent.
		Service.techList(++mPageIndex, mAreaId, (mSortType==1), (mFilterType-1), mActivity, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result, Object tag) {
				if (seq != mLoadSeq) return; // a reply for the filters before the last reload
				try {
					int maxPage = result.getJSONObject("page").getInt("maxPage");
					// Example: with maxPage 3, once page 3 has been requested, 3 >= 3 stops
					// pull-up loading; a maxPage of 0 stops it after page 1.
					if (mPageIndex >= maxPage) {
						mRefreshView.setAllowLoadmore(false);
					}
					
					JSONArray engineers = result.getJSONArray("data");
					for (int i=0; i<engineers.length(); i++) {
						JSONObject engineer = engineers.getJSONObject(i);
						mEngineers.add(engineer);
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				// The empty-state view shows only while no rows are held, and the list shows
				// otherwise.
				Sketch.set_visible(mFragment, R.id.nothing, mEngineers.size()==0);
				Sketch.set_visible(mListView, mEngineers.size() > 0);
				
				mAdapter.notifyDataSetChanged();
				// Both finish calls run on every reply, because this listener cannot tell whether
				// a refresh or a load-more started the request.
				mRefreshView.loadmoreFinish();
				mRefreshView.refreshFinish();
				LoadIndicator.hideLoading(mFragment);
			}
			@Override
			public void onNG(int errCode, String reason) {
				if (seq != mLoadSeq) return;
				// -2: no data returned
				if (errCode == JsonInvoke.ENO_NoData) {
					// Rows already loaded stay in place; only the empty-state view follows the row
					// count, and no toast is shown.
					Sketch.set_visible(mFragment, R.id.nothing, mEngineers.size()==0);
					Sketch.set_visible(mListView, mEngineers.size() > 0);
				} else {
					// For any other error, the reason from the service is shown as a short toast.
					ToastEx.makeText(mActivity, reason, Toast.LENGTH_SHORT).show();
				}
				// Undoes the pre-increment in loadMore so the next pull-up asks for the same page
				// again; after a failed first page, this returns the index to 0.
				mPageIndex--;
				mAdapter.notifyDataSetChanged();
				mRefreshView.loadmoreFinish(PullToRefreshLayout.FAIL);
				mRefreshView.refreshFinish(PullToRefreshLayout.FAIL);
				LoadIndicator.hideLoading(mFragment);
			}
        });
	}
}
