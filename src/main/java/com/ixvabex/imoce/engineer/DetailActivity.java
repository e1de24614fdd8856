/*
 * Loads one engineer's profile from the server by the id passed in the launch intent and fills the
 * detail layout with it. loadData issues the request and, on success, hands the reply's data
 * object to showData. On any server error, loadData shows the message and closes the screen.
 */
package com.ixvabex.imoce.engineer;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RatingBar;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.JsonUtil;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends BaseActivity {
	
	private int mEngineerId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_engineer_detail);
		setTitle("技师详情", true);
		
		try {
			// A missing extras bundle is caught and logged, leaving the id at 0 for the request.
			mEngineerId = getIntent().getExtras().getInt("engineerId");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		LoadIndicator.showLoading(this);
		loadData();
	}
	
	private void loadData() {
		Service.techDetail(mEngineerId, this, new JsonInvoke.OnResultListener() {
			
			@Override
			public void onOK(JSONObject ret, Object tag) {
				try {
					// A parse failure here is only logged, so the spinner is hidden and the views
					// keep whatever was filled before the exception.
					JSONObject data = ret.getJSONObject("data");
					showData(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				LoadIndicator.hideLoading(DetailActivity.this);
			}
			
			@Override
			public void onNG(int errcode, String errmsg) {
				ToastEx.makeText(DetailActivity.this, errmsg, 
						Toast.LENGTH_SHORT).show();
				LoadIndicator.hideLoading(DetailActivity.this);
				finish();
			}
		});
	}
	
	private void showData(JSONObject data) throws Exception {
		Sketch.set_niv(this, R.id.image, data.getString("img"));
		Sketch.set_tv(this, R.id.name, data, "name");
		
		RatingBar rb = (RatingBar) findViewById(R.id.rating);
		// The score is divided by 100 for the rating bar; for example, 450 becomes 4.5 stars.
		float rating = (float) data.getDouble("score") / 100.f;
		rb.setRating(rating);
		
		// Each badge is shown only when its flag is exactly "T".
		Sketch.set_visible(this, R.id.realnamed, 
				data.getString("certification").equals("T"));
		Sketch.set_visible(this, R.id.credentials, 
				data.getString("skill").equals("T"));
		String area = JsonUtil.textValue(data, "area");
		if (!TextUtils.isEmpty(area))
			Sketch.set_tv(this, R.id.city, "[" + data.getString("area") + "]");
		else Sketch.set_tv(this, R.id.city, "");
		
		int type = JsonUtil.intValue(data, "type");
		Sketch.set_tv(this, R.id.typeName, getTypeName(type));
		
		Sketch.set_tv(this, R.id.year, data.getString("work") + "年经验");
		// The store name and address are joined with a space; either key may be absent. An address
		// alone leaves a leading space.
		String station = "";
		if (data.has("storeName")) 
			station = data.getString("storeName");
		if (data.has("storeAddress")) 
			station += " " + data.getString("storeAddress");
		Sketch.set_tv(this, R.id.station, station);
		Sketch.set_tv(this, R.id.desc, data, "describe");
		
		// At most three brand images are shown and any further entries are ignored. Slots beyond
		// the array length are hidden.
		JSONArray brands = data.getJSONArray("brandsImg");
		int length = brands.length();
		
		if (length > 0)
			Sketch.set_niv(this, R.id.brand1, brands.getString(0));
		if (length > 1)
			Sketch.set_niv(this, R.id.brand2, brands.getString(1));
		if (length > 2)
			Sketch.set_niv(this, R.id.brand3, brands.getString(2));
		
		Sketch.set_visible(this, R.id.brand1, length > 0);
		Sketch.set_visible(this, R.id.brand2, length > 1);
		Sketch.set_visible(this, R.id.brand3, length > 2);
	}
	
	/**
	 * Codes 1 and 2 have their own labels, and any other value falls through to the default label.
	 */
	private String getTypeName(int type) {
		switch (type) {
		case 1:
			return "美容技师";
		case 2:
			return "交易顾问";
		default:
			return "汽修技师";
		}
	}
}
