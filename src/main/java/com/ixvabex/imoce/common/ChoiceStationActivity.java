/*
 * Shows an area-filtered, paged, pull-to-refresh list of repair stations fetched from the server,
 * and returns the tapped station's id, name and address as the activity result. onCreate sets up
 * the list, starts the first load, and wires a filter panel that slides by animating its bottom
 * margin against the measured content panel height. Choosing a different area calls loadData,
 * which resets paging and bumps mLoadSeq. loadMore then requests the next page. Each reply
 * callback compares its captured sequence with mLoadSeq and drops replies from an earlier load.
 * mStations is shared by the adapter and these callbacks.
 */
package com.ixvabex.imoce.common;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.valrivio.common.sketch.Drawables;
import com.valrivio.common.sketch.Observers;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.pullable.PullableListView;
import com.valrivio.uiparts.views.MarginAnimation;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.Application;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.utils.Utils;
import com.ixvabex.imoce.views.CityChoiceLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChoiceStationActivity extends BaseActivity {
	
	private View mFilterPanel = null;
	/**
	 * Kept equal to the content panel's height by the layout observer, and used as the non-zero
	 * margin target when the filter panel is animated.
	 */
	private int mContentPanelHeight = 0;
	private Drawable mUpArrow = null;	// 上箭头
	private Drawable mDownArrow = null; // 下箭头
	/**
	 * Sent with every station request; it changes only when the area chooser reports a different
	 * id.
	 */
	private int mAreaId = 0;
	
	private PullToRefreshLayout mRefreshView = null;
	private PullableListView mListView = null;
	private BaseAdapter mAdapter = null;
	
	/**
	 * Last page requested. loadMore pre-increments it, so after loadData resets it to 0 the first
	 * request asks for page 1.
	 */
	private int mPageIndex = 0;
	/**
	 * Generation counter for loads. Each loadData increments it so replies to requests made before
	 * the reload can be recognised and ignored.
	 */
	private int mLoadSeq = 0;
	private ArrayList<JSONObject> mStations = new ArrayList<JSONObject>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice_station);
		setTitle("选择维修站", true);
		Utils.setupStatusBar(this);
		
		// 地区滤镜
		mFilterPanel = findViewById(R.id.filter_panel);
		Sketch.set_click(this, R.id.filterArea, new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Sketch.set_visible(ChoiceStationActivity.this, R.id.area_panel, true);
				toggleFilterPanel(v);
			}
		});
		
		// Must run before loadData, which uses mAdapter and mRefreshView that are assigned here.
		initListView();
		LoadIndicator.showLoading(this);
		loadData();
		
		// 动画效果
		mDownArrow = Drawables.getDrawable(this, R.drawable.station_down_arrow);
		mUpArrow = Drawables.getDrawable(this, R.drawable.station_up_arrow);
		Sketch.set_click(mFilterPanel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarginAnimation ma = new MarginAnimation(v, 
						MarginAnimation.Margin.Bottom, mContentPanelHeight, 500);
				
				v.startAnimation(ma);
			}
		});
		
		// 监听内容面板变化
		Observers.observeLayout(findViewById(R.id.content_panel), 
				new Observers.OnLayoutChangedListener() {
			@Override
			public boolean onLayoutChanged(View sender) {
				mContentPanelHeight = sender.getHeight();
				
				// 更新下面板距离底部的位置
				ViewGroup.MarginLayoutParams mlps = (ViewGroup.MarginLayoutParams) mFilterPanel.getLayoutParams();
				// Sets the panel's margin to the full content height, the same value
				// toggleFilterPanel animates to when the margin is currently zero.
				mlps.bottomMargin = mContentPanelHeight;
				mFilterPanel.requestLayout();
				
				return false;
			}
		});
		
		// 用定位的地区当地地区滤镜名称
		AMapLocation location = ((Application) getApplicationContext()).getLocation();
		// The label falls back from district to city to province, taking the first that is not
		// blank. For example, a blank district and a city value show the city. If all three are
		// blank, the label keeps its layout text.
		if (location != null) {
			String area = location.getDistrict().trim(); // 地区
			if (StrUtil.isBlank(area))
				area = location.getCity().trim();		// 城市
			if (StrUtil.isBlank(area)) 
				area = location.getProvince().trim();	// 省份
			
			if (!StrUtil.isBlank(area))
				Sketch.set_tv(this, R.id.filterArea, area);
		}
		
		CityChoiceLayout ccl = (CityChoiceLayout) findViewById(R.id.area_panel);
		ccl.setListener(new CityChoiceLayout.OnAreaChoicedListener() {
			@Override
			public void onChoiced(int areaId, String areaName) {
				// Picking the area that is already active skips the reload, but the panel is still
				// toggled below.
				if (areaId != mAreaId) {
					mAreaId = areaId;
					loadData();
					Sketch.set_tv(ChoiceStationActivity.this, R.id.filterArea, areaName);
				}
				
				toggleFilterPanel(findViewById(R.id.filterArea));
			}
		});
	}
	
	private void toggleFilterPanel(View v) {
		MarginAnimation ma = null;
		ViewGroup.MarginLayoutParams mlps = (ViewGroup.MarginLayoutParams) mFilterPanel.getLayoutParams();
		
		// A positive margin is animated to 0 and paired with the up arrow; otherwise the margin is
		// animated to the content height and paired with the down arrow. With a null view, neither
		// the arrow nor the animation is applied.
		if (mlps.bottomMargin > 0) {
			ma = new MarginAnimation(mFilterPanel, MarginAnimation.Margin.Bottom, 0, 300);
			if (v != null) ((Button) v).setCompoundDrawables(null, null, mUpArrow, null);
		} else {
			ma = new MarginAnimation(mFilterPanel, 
					MarginAnimation.Margin.Bottom, mContentPanelHeight, 300);
			if (v != null) ((Button) v).setCompoundDrawables(null, null, mDownArrow, null);
		}
		
		if (v != null) mFilterPanel.startAnimation(ma);
	}
	
	private void initListView() {
		mRefreshView = (PullToRefreshLayout) findViewById(R.id.refreshView);
		mListView = (PullableListView) findViewById(R.id.listView);
		
		mAdapter = new BaseAdapter() {
			private LayoutInflater mInflater = LayoutInflater.from(ChoiceStationActivity.this);
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = mInflater.inflate(R.layout.listitem_choice_station_item, null);
				
				// A row whose JSON lacks a field is logged and left with whatever the inflated or
				// recycled view already showed.
				try {
					JSONObject station = mStations.get(position);
					Sketch.set_tv(convertView, R.id.name, station, "name");
					Sketch.set_tv(convertView, R.id.addr, station, "address");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				// Rows carry no id. The click handler looks the station up by position instead.
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return mStations.get(position);
			}
			
			@Override
			public int getCount() {
				return mStations.size();
			}
		};
		
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// If the station lacks id, name or address, the exception is logged, no result
					// is set and the activity stays open.
					JSONObject station = (JSONObject) parent.getAdapter().getItem(position);
					Intent data = new Intent();
					data.putExtra("stationId", station.getInt("id"));
					data.putExtra("stationName", station.getString("name"));
					data.putExtra("stationAddr", station.getString("address"));
					setResult(RESULT_OK, data);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		mRefreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				loadData();
			}
			
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				loadMore();
			}
		});
	}
	
	/**
	 * Clears the list and re-enables load-more before fetching page 1, so a new area or
	 * pull-to-refresh never shows rows from the previous set.
	 */
	private void loadData() {
		mPageIndex = 0;
		++mLoadSeq;
		mStations.clear();
		mAdapter.notifyDataSetChanged();
		mRefreshView.setAllowLoadmore(true);
		loadMore();
	}
	
	private void loadMore() {
		AMapLocation location = ((Application) getApplication()).getLocation();
		// Captured at request time; both callbacks compare it with mLoadSeq to drop stale replies.
		final int seq = mLoadSeq;
		Service.stationList(location.getLongitude(), location.getLatitude(), ++mPageIndex, 
				mAreaId, "", this, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject ret, Object tag) {
				if (seq != mLoadSeq) return; // a reply for the area before the last reload
				try {
					JSONObject page = ret.getJSONObject("page");
					int maxPage = page.getInt("maxPage");
					// Once the page just loaded reaches maxPage, load-more is turned off. For
					// example, with maxPage 3, loading page 3 disables it until the next loadData.
					if (mPageIndex >= maxPage) mRefreshView.setAllowLoadmore(false);
					
					JSONArray data = ret.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						JSONObject one = data.getJSONObject(i);
						mStations.add(one);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Both refresh and load-more are finished, because the callback does not know
				// which gesture started the request.
				mAdapter.notifyDataSetChanged();
				mRefreshView.loadmoreFinish();
				mRefreshView.refreshFinish();
				LoadIndicator.hideLoading(ChoiceStationActivity.this);
			}
			
			@Override
			public void onNG(int errcode, String errmsg) {
				if (seq != mLoadSeq) return;
				// Only the no-data error shows the server message. Other errors close the spinners
				// silently.
				if (errcode == JsonInvoke.ENO_NoData) {
					ToastEx.makeText(ChoiceStationActivity.this, errmsg, Toast.LENGTH_SHORT).show();
				}
				
				// Rolls back the page pre-increment so a retry asks for the same page. For
				// example, if page 2 fails, mPageIndex returns to 1 and the next loadMore requests
				// page 2 again.
				--mPageIndex;
				mAdapter.notifyDataSetChanged();
				mRefreshView.loadmoreFinish(PullToRefreshLayout.FAIL);
				mRefreshView.refreshFinish(PullToRefreshLayout.FAIL);
				LoadIndicator.hideLoading(ChoiceStationActivity.this);
				// With nothing to choose from after a failure, the screen closes.
				if (mStations.size() < 1) finish();
			}
		});
	}
}
