/*
 * Shows one station's details, fetched by the id in the launching intent. onCreate shows a loading
 * indicator and calls loadData. The success callback passes the "data" object to showData, which
 * fills the views and stores the phone number and coordinates in fields. doCall and doNavigate
 * read those fields later. A failed request shows the reason, hides the indicator and closes the
 * screen.
 */
package com.ixvabex.imoce.station;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.GpsUtil;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.uiparts.imageview.NetImageBanner;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends BaseActivity {
	
	/**
	 * Stays 0 if the extra is missing, and the request is still sent with that id.
	 */
	private int mStationId			= 0;
	private String mPhone			= null;
	private double mLongitude		= 0;
	private double mLatitude		= 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station_detail);
		setTitle("门店详情", true);
		
		try {
			mStationId = getIntent().getExtras().getInt("stationId");
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		
		LoadIndicator.showLoading(this);
		loadData();
	}
	
	/**
	 * Rebuilds the banner from scratch. cleanAll drops earlier items, so a repeated call does not
	 * stack images. An empty array gets the bundled default picture instead of an empty banner.
	 */
	private void initBanner(JSONArray images) throws Exception {
		NetImageBanner banner = (NetImageBanner)findViewById(R.id.images);
		
		banner.setShowDot(true);
		banner.setTitleBackgroundColor(Color.TRANSPARENT);
		banner.cleanAll();
		banner.setDotResId(R.drawable.override_banner_dot_normal, R.drawable.override_banner_dot_focus);
		
		if ( images.length() <= 0 ) {
			banner.addItem(R.drawable.default_banner, null);
		} else {
			for ( int i = 0; i < images.length(); ++i ) {
				banner.addItem(images.getString(i), null);
			}
		}
		
		banner.updateLayout();
		banner.setVisibility(View.VISIBLE);
	}

	private void loadData() {
		Service.stationDetail(mStationId, this, new JsonInvoke.OnResultListener() {

			@Override
			public void onOK(JSONObject result, Object tag) {
				// A missing key makes showData throw partway through. Views filled before that
				// point keep their values, later ones stay untouched, and the indicator is hidden
				// either way.
				try {
					JSONObject data = result.getJSONObject("data");
					showData(data);
				} catch ( Exception ex ) {
					ex.printStackTrace();
				}
				
				LoadIndicator.hideLoading(DetailActivity.this);
			}

			@Override
			public void onNG(int errCode, String reason) {
				ToastEx.makeText(DetailActivity.this, reason, Toast.LENGTH_SHORT).show();
				LoadIndicator.hideLoading(DetailActivity.this);
				finish();
			}
		});
	}

	private void showData(JSONObject data) throws Exception {
		Sketch.set_tv(this, R.id.name, data, "name");
		Sketch.set_tv(this, R.id.opentime, "营业时间：" + data.getString("businessHours"));
		
		// 这里的免费服务，最多显示三个
		JSONArray free = data.getJSONArray("free");
		boolean hasWifi = false;
		boolean hasCoffee = false;
		boolean hasWash = false;
		// Each entry only sets a flag, so duplicates do no harm and unrecognised names are
		// ignored. Icons whose names are absent from the array are hidden.
		for ( int i = 0; i < free.length(); ++i ) {
			String service = free.getString(i);
			if ( service.equals("wifi") ) {
				hasWifi = true;
			} else if ( service.equals("coffee") ) {
				hasCoffee = true;
			} else if ( service.equals("wash") ) {
				hasWash = true;
			}
		}
		Sketch.set_visible(this, R.id.wifi, hasWifi);
		Sketch.set_visible(this, R.id.coffee, hasCoffee);
		Sketch.set_visible(this, R.id.wash, hasWash);
		
		Sketch.set_tv(this, R.id.addr, data, "address");
		Sketch.set_tv(this, R.id.desc, data, "info"); 
		
		// Stays null until the data loads, so doCall does nothing before then.
		mPhone = data.getString("phone");
		
		JSONObject loca = data.getJSONObject("loca");
		mLongitude = loca.getDouble("longitude");
		mLatitude = loca.getDouble("latitude");
		
		initBanner(data.getJSONArray("img"));
	}

	public void doNavigate(View v) {
		// Any exception, from the coordinate conversion or from Actions.map, ends in the same
		// toast.
		try {
			GpsUtil.LatLng wgsPoint = GpsUtil.GCJ2WGSExact(new GpsUtil.LatLng(mLatitude, mLongitude));
			Actions.map(this, wgsPoint.longitude, wgsPoint.latitude);
		} catch ( Exception ex ) {
			ToastEx.makeText(this, "你尚未安装任何导航软件！", Toast.LENGTH_SHORT).show();
		}
	}

	public void doCall(View v) {
		if ( !StrUtil.isBlank(mPhone) ) {
			Actions.call(this, mPhone);
		}
	}

}
