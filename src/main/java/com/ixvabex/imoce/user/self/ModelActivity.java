/*
 * Lists the user's saved car models and lets them add one picked in ChoiceModelActivity, delete
 * one, or mark one as default. Each change goes through Service before the local list or marker
 * changes. mModels and mDefaultModel are the shared state: loadData rebuilds both from the server,
 * the adapter reads them to draw rows, and setDefault and deleteModel change them after a
 * successful reply. Adding does not insert locally but reloads the whole list, so the new row's
 * server id and default flag come from the server. Pull-to-refresh also reloads, and load-more is
 * turned off.
 */
package com.ixvabex.imoce.user.self;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Drawables;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.pullable.PullableListView;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.common.ChoiceModelActivity;
import com.ixvabex.imoce.user.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelActivity extends BaseActivity {
    /**
     * Request code for the model picker; onActivityResult acts only on this code with RESULT_OK
     * and non-null data.
     */
    private static final int RequestCode_Model = 1;

    /**
     * id is the saved record used for delete and set-default, while modelId is the car model and
     * is what the duplicate check compares.
     */
    private class ModelItem {
        int id;
        int modelId;
        String modelName;
        String brandImage;
    }

    private ArrayList<ModelItem> mModels = new ArrayList<>();
    /**
     * Compared by reference in getView, so it marks a row only while it is the very object held in
     * mModels.
     */
    private ModelItem mDefaultModel = null;

    private PullToRefreshLayout mRefreshView = null;
    private PullableListView mListView = null;
    private BaseAdapter mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_self_model);

        setTitle("我的车型", true, "新增");
        initListView();

        // The indicator shown here is hidden in either loadData callback.
        LoadIndicator.showLoading(this);
        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == RequestCode_Model && resultCode == RESULT_OK && data != null) {
            // A missing extra reads as 0 and is still checked and added like any other id.
            int modelId = data.getIntExtra("modelId", 0);
            // Duplicates are refused before any request is sent, by comparing modelId against the
            // currently loaded list.
            for(ModelItem item : mModels) {
                if(item.modelId == modelId) {
                    ToastEx.makeText(this, "该车型已经存在！", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            int brandId = data.getIntExtra("brandId", 0);
            String brandName = data.getStringExtra("brandName");
            String modelName = data.getStringExtra("modelName");
            String brandImage = data.getStringExtra("brandImage");
            // Brand id and name are sent to the server but not kept in ModelItem; the reload after
            // adding brings back the stored fields.
            addModel(brandId, brandName, modelId, modelName, brandImage);
        }
    }

    @Override
    public void doRight(View v) {
        Intent intent = new Intent(this, ChoiceModelActivity.class);
        startActivityForResult(intent, RequestCode_Model);
    }

    private void setDefault(final ModelItem item) {
        final Dialog waiting = Utility.showWait(this);
        // The marker moves only after the server accepts; notifyDataSetChanged then redraws every
        // row, so the old default loses its check.
        Service.setMyDefaultModel(item.id, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                mDefaultModel = item;
                mAdapter.notifyDataSetChanged();
                waiting.dismiss();
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(ModelActivity.this, reason, Toast.LENGTH_SHORT).show();
                waiting.dismiss();
            }
        });
    }

    private void deleteModel(final ModelItem item) {
        final Dialog waiting = Utility.showWait(this);
        Service.delMyModel(item.id, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                // Removes by object identity, so it relies on item being one of the objects
                // currently in mModels.
                mModels.remove(item);
                mAdapter.notifyDataSetChanged();
                waiting.dismiss();
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(ModelActivity.this, reason, Toast.LENGTH_SHORT).show();
                waiting.dismiss();
            }
        });
    }

    private void addModel(int brandId, String brandName, int modelId, String modelName, String brandImage) {
        final Dialog waiting = Utility.showWait(this);
        Service.addMyModel(brandId, brandName, modelId, modelName, brandImage, this,
                new JsonInvoke.OnResultListener() {
                    @Override
                    public void onOK(JSONObject result, Object tag) {
                        ToastEx.makeText(ModelActivity.this, "添加车型成功！", Toast.LENGTH_SHORT).show();
                        // Reloads instead of inserting so the new row gets its server id and
                        // default flag; the wait dialog closes before that reload answers, and the
                        // loading indicator stays up until it does.
                        LoadIndicator.showLoading(ModelActivity.this);
                        loadData();
                        waiting.dismiss();
                    }

                    @Override
                    public void onNG(int errCode, String reason) {
                        ToastEx.makeText(ModelActivity.this, reason, Toast.LENGTH_SHORT).show();
                        waiting.dismiss();
                    }
                });
    }

    private void initListView() {
        mRefreshView = (PullToRefreshLayout)findViewById(R.id.refreshView);
        mListView = (PullableListView)findViewById(R.id.listView);

        mAdapter = new BaseAdapter() {
            // Created once with the adapter and reused for every row.
            private LayoutInflater mInflater = LayoutInflater.from(ModelActivity.this);

            @Override
            public int getCount() {
                return mModels.size();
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
            public View getView(int position, View convertView, ViewGroup parent) {
                // Listeners are attached only when a row view is first inflated and survive
                // recycling, which is why the item is read from the clicked view's tag instead of
                // being captured here.
                if(convertView == null) {
                    convertView = mInflater.inflate(R.layout.listitem_my_model, null);
                    Sketch.set_click(convertView, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ModelItem item = (ModelItem) v.getTag();
                                    if (v.getId() == R.id.deleteIt) {
                                        deleteModel(item);
                                    } else if (v.getId() == R.id.checkIt) {
                                        setDefault(item);
                                    }
                                }
                            },
                            R.id.deleteIt, R.id.checkIt);
                }

                ModelItem item = mModels.get(position);
                Sketch.set_niv(convertView, R.id.image, item.brandImage);
                Sketch.set_tv(convertView, R.id.name, item.modelName);
                // Both branches set text and icon, because a recycled view still shows the
                // previous row's state.
                if(item == mDefaultModel) {
                    Sketch.set_tv(convertView, R.id.checkIt, "默认车型");
                    Drawable icon = Drawables.getDrawable(ModelActivity.this, R.drawable.checkbox_checked);
                    ((TextView)convertView.findViewById(R.id.checkIt)).setCompoundDrawables(null, null, icon, null);
                }
                else {
                    Sketch.set_tv(convertView, R.id.checkIt, "");
                    Drawable icon = Drawables.getDrawable(ModelActivity.this, R.drawable.checkbox_unchecked);
                    ((TextView)convertView.findViewById(R.id.checkIt)).setCompoundDrawables(null, null, icon, null);
                }
                // Re-tagging on every bind keeps the delete and check views pointing at this row's
                // current item after recycling.
                Sketch.set_tag(convertView, item, R.id.deleteIt, R.id.checkIt);

                return convertView;
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tapped row becomes the default model, as its check mark does.
                setDefault(mModels.get(position));
            }
        });
        mRefreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // A pull reloads without the full-screen indicator; refreshFinish in loadData ends
                // the gesture.
                loadData();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) { }
        });
        // Only pull-down refresh is used; load-more is disabled to match the empty onLoadMore.
        mRefreshView.setAllowRefresh(true);
        mRefreshView.setAllowLoadmore(false);
    }

    private void loadData() {
        Service.myModels(this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                try {
                    // The list is emptied before parsing, so an error part-way leaves only the
                    // rows read so far.
                    mModels.clear();
                    JSONArray datas = result.getJSONArray("data");
                    for(int i = 0; i < datas.length(); ++i) {
                        JSONObject data = datas.getJSONObject(i);

                        ModelItem item = new ModelItem();
                        item.id = data.getInt("id");
                        item.modelId = data.getInt("carId");
                        item.modelName = data.getString("carName");
                        // The image is optional; without it brandImage stays null and the row's
                        // image is bound with null.
                        if(data.has("img")) {
                            item.brandImage = data.getString("img");
                        }
                        // When several rows carry a non-zero def the last one wins; when none
                        // does, mDefaultModel keeps its previous object, which matches no new
                        // item.
                        boolean def = data.getInt("def") != 0;
                        if(def) {
                            mDefaultModel = item;
                        }

                        mModels.add(item);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Refresh and loading indicators end on both paths so the pull gesture never stays
                // stuck. FAIL is passed only on failure.
                mRefreshView.refreshFinish();
                mAdapter.notifyDataSetChanged();
                LoadIndicator.hideLoading(ModelActivity.this);
            }

            @Override
            public void onNG(int errCode, String reason) {
                // On failure the previous list stays on screen and no toast is shown.
                LoadIndicator.hideLoading(ModelActivity.this);
                mRefreshView.refreshFinish(PullToRefreshLayout.FAIL);
            }
        });
    }
}
