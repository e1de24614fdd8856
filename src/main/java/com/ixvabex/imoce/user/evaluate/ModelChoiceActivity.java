/*
 * Lists the car models of one series fetched from the server and returns the tapped one to the
 * caller. The brand and series come in as intent extras and are passed back unchanged with the
 * model's name and id. Loading fills mModels, which the adapter reads directly.
 */
package com.ixvabex.imoce.user.evaluate;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.user.R;
import com.ixvabex.imoce.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ModelChoiceActivity extends BaseActivity {
	private int mBrandId = 0;
	private int mSeriesId = 0;
	private String mBrandName = null;

	@ViewInject(R.id.models)
	private ListView mListView = null;
	private BaseAdapter mAdapter = null;
	private LayoutInflater mInflater = null;
	/**
	 * Holds the raw JSON objects in server order; getItem returns them directly for the click
	 * handler.
	 */
	private ArrayList<JSONObject> mModels = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluate_model);
		setTitle("选择车型", true);
		Utils.setupStatusBar(this);
		x.view().inject(this);

		// An intent with no extras throws here and the screen closes without a result.
		try {
			mBrandId = getIntent().getExtras().getInt("brandId");
			mSeriesId = getIntent().getExtras().getInt("seriesId");
			mBrandName = getIntent().getExtras().getString("brandName");

			initListView();
			LoadIndicator.showLoading(this);
			loadData();
		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
		}
	}

	/**
	 * 初始化列表
	 */
	private void initListView() {
		mInflater = LayoutInflater.from(this);
		mAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Rows are inflated only when there is no view to recycle.
					convertView = mInflater.inflate(R.layout.listitem_evaluate_model_item, null);
				}

				// A row that fails to bind is logged and returned as is.
				try {
					JSONObject model = mModels.get(position);
					Sketch.set_tv(convertView, R.id.name, model, "name");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return mModels.get(position);
			}

			@Override
			public int getCount() {
				return mModels.size();
			}
		};

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent data = new Intent();

					// The reply carries modelName, modelId, seriesId, brandId and brandName. A
					// model missing its name or id is logged and the screen stays open.
					JSONObject model = (JSONObject) parent.getAdapter().getItem(position);
					data.putExtra("modelName", model.getString("name"));
					data.putExtra("modelId", model.getInt("id"));
					data.putExtra("seriesId", mSeriesId);
					data.putExtra("brandId", mBrandId);
					data.putExtra("brandName", mBrandName);
					setResult(RESULT_OK, data);
					finish();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * 加载车型数据
	 */
	private void loadData() {
		LoadIndicator.showLoading(this);
		Api.models(mSeriesId, this, new Api.OnResultListener() {
			@Override
			public void onResult(Object result) {
				try {
					JSONObject jsonObject = (JSONObject) result;
					// Models are appended from the reply's data array. If parsing stops midway,
					// the rows read so far are still shown and the loading indicator hidden.
					JSONArray models = jsonObject.getJSONArray("data");
					for (int i = 0; i < models.length(); i++) {
						mModels.add(models.getJSONObject(i));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				mAdapter.notifyDataSetChanged();
				LoadIndicator.hideLoading(ModelChoiceActivity.this);
			}

			@Override
			public void onError(String message) {
				ToastEx.makeText(ModelChoiceActivity.this, message, Toast.LENGTH_SHORT).show();
				// Closing here without setResult hands the caller RESULT_CANCELED.
				finish();
			}
		});
	}
}
