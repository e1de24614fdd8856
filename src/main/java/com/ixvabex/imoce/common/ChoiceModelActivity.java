/*
 * Lets the user pick a car model from a brand list and a model list side by side, and returns the
 * pick to the calling activity as a result Intent. On create it fetches brands from Service. When
 * the caller passes showMyModel, the user's saved models are appended under the letter "#". The
 * rows are then sorted by letter, and a map from each letter to its first row is built for the
 * side letter bar. Tapping a brand loads its models if none are cached and widens the model pane;
 * tapping a model or a saved-model row finishes with RESULT_OK and extras carrying ids, names and
 * the brand image.
 */
package com.ixvabex.imoce.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.listview.LetterListView;
import com.valrivio.uiparts.views.ToastEx;
import com.valrivio.uiparts.views.WidthAnimation;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChoiceModelActivity extends BaseActivity {
    
    /**
     * One row of the brand list: either a brand whose models are fetched on demand, or, when
     * isModel is true, a saved model that is returned directly on tap. Rows are ordered only by
     * letter, and letter must be non-null for sorting.
     */
    private class BrandItem implements Comparable<BrandItem> {
        public int id;
        public String letter;
        public String name;
        public String image;
        public boolean isModel;
        /**
         * Null means the models are not loaded yet; loadModel replaces it with the parsed list, so
         * later taps on the same brand skip the request.
         */
        public ArrayList<ModelItem> models = null;

        @Override
        public int compareTo(BrandItem another) {
            // Plain String order puts "#" ahead of any letter or digit, so saved models head the
            // list. Collections.sort is stable, so brands sharing a letter keep the server's
            // order.
            return this.letter.compareTo(another.letter);
        }   
    }
    
    /**
     * A model row; subBrand holds the JSON key it was listed under, and adjacent rows with equal
     * subBrand form one section.
     */
    private class ModelItem {
        public int modelId;
        public String name;
        public String subBrand;
    }
    
    /**
     * Maps each letter to the position of its first row after sorting. Example: sorted letters
     * #,#,A,B,B give {#:0, A:2, B:3}.
     */
    private HashMap<String, Integer> 
        mAlphaIndexer = new HashMap<String, Integer>();
    
    private ListView mBrandListView = null;
    private ListView mModelListView = null;
    /**
     * Zero means the model pane has never been expanded; once set, later brand taps skip the
     * animation.
     */
    private int mModelListViewWidth = 0;
    private boolean mShowMyModel = false;
    
    private BaseAdapter mBrandAdapter = null;
    private BaseAdapter mModelAdapter = null;
    private LayoutInflater mInflater = null;
    /**
     * The brand tapped last. The model adapter reads its models, and the brand adapter highlights
     * it by reference equality.
     */
    private BrandItem mChoicedBrand = null;
    
    private ArrayList<BrandItem> mBrands = new ArrayList<BrandItem>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_model);
        
        setTitle("选择车型", true);
        
        Utils.setupStatusBar(this);
        
        mShowMyModel = getIntent().getBooleanExtra("showMyModel", false);
        
        mBrandListView = (ListView) findViewById(R.id.brand);
        mModelListView = (ListView) findViewById(R.id.model);
        
        // The adapters are created before any load starts, so the load callbacks can notify them.
        initListView();
        
        // Hidden again in reorderBrand, which ends every load path except a failed brand request,
        // which finishes the activity instead.
        LoadIndicator.showLoading(this);
        loadBrand();
        
        initLetter();
        initOverlay();
    }
    
    private void initListView() {
        mInflater = LayoutInflater.from(this);
        
        mBrandAdapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listitem_brand_item, null);
                }
                
                try {
                    BrandItem brand = mBrands.get(position);
                    // A letter header shows on the first row and wherever the letter differs from
                    // the row above, which needs mBrands sorted. Example: letters A,A,B show
                    // headers on rows 0 and 2.
                    boolean showAlpha = false;
                    if (position == 0) {
                        showAlpha = true;
                    } else {
                        BrandItem previousBrand = mBrands.get(position - 1);
                        if (!previousBrand.letter.equals(brand.letter)) {
                            showAlpha = true;
                        }
                    }
                    
                    Sketch.set_visible(convertView, R.id.alpha, showAlpha);
                    if (showAlpha) {
                        // "#" rows are saved models, so their header shows a fixed label in place
                        // of the "#".
                        if (brand.letter.equals("#")) {
                            Sketch.set_tv(convertView, R.id.alpha, "我的车型");
                        } else {
                            Sketch.set_tv(convertView, R.id.alpha, brand.letter);
                        }
                    }
                    
                    Sketch.set_tv(convertView, R.id.name, brand.name);
                    Sketch.set_niv(convertView, R.id.image, brand.image);
                    
                    if (mChoicedBrand == brand) {
                        Sketch.set_bg(convertView, R.drawable.selector_ffffff_f0f0f0);
                    } else {
                        Sketch.set_bg(convertView, R.drawable.selector_f8f8f8_f0f0f0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                
                return convertView;
            }
            
            @Override
            public long getItemId(int position) {
                // Ids are all zero; both click handlers work from the position instead.
                return 0;
            }
            
            @Override
            public Object getItem(int position) {
                return mBrands.get(position);
            }
            
            @Override
            public int getCount() {
                return mBrands.size();
            }
        };
        
        mBrandListView.setAdapter(mBrandAdapter);
        mBrandListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mChoicedBrand = (BrandItem) adapterView.getAdapter().getItem(position);
                // A saved-model row returns at once with only modelId, modelName and brandImage;
                // no brand or sub-brand extras are set.
                if (mChoicedBrand.isModel) {
                    Intent intent = new Intent();
                    intent.putExtra("modelId", mChoicedBrand.id);
                    intent.putExtra("modelName", mChoicedBrand.name);
                    intent.putExtra("brandImage", mChoicedBrand.image);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // loadModel is asynchronous, so this refresh shows an empty pane (or the
                    // cached list), and the load callback refreshes again when data arrives.
                    if (mChoicedBrand.models == null) {
                        loadModel();
                    }
                    mModelAdapter.notifyDataSetChanged();
                    // Redraws the brand rows so the highlight moves to the new choice.
                    mBrandAdapter.notifyDataSetChanged();
                    
                    expandModelListView();
                }
            }
        });
        
        mModelAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listitem_model_item, null);
                }
                
                try {
                    // getView is only reached when getCount is above zero, which needs a chosen
                    // brand with loaded models.
                    ModelItem model = mChoicedBrand.models.get(position);
                    boolean showSubBrand = false;
                    
                    if (position == 0) {
                        showSubBrand = true;
                    } else {
                        ModelItem previousModel = mChoicedBrand.models.get(position - 1);
                        // A sub-brand header shows on the first model and wherever the sub-brand
                        // changes, mirroring the letter headers in the brand list.
                        if (!previousModel.subBrand.equals(model.subBrand)) {
                            showSubBrand = true;
                        }
                    }
                    
                    Sketch.set_visible(convertView, R.id.subbrand, showSubBrand);
                    
                    Sketch.set_tv(convertView, R.id.subbrand, model.subBrand);
                    Sketch.set_tv(convertView, R.id.name, model.name);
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
                return mChoicedBrand.models.get(position);
            }

            @Override
            public int getCount() {
                // Before any brand is tapped, or while its models are loading or after a failed
                // load, the pane has no rows.
                if (mChoicedBrand != null && mChoicedBrand.models != null) {
                    return mChoicedBrand.models.size();
                } else {
                    return 0;
                }
            }
        };
        
        mModelListView.setAdapter(mModelAdapter);
        mModelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // The result combines the model's fields with the chosen brand's id, name and
                    // image.
                    ModelItem modelItem = (ModelItem) adapterView.getAdapter().getItem(position);
                    Intent intent = new Intent();
                    intent.putExtra("modelId", modelItem.modelId);
                    intent.putExtra("modelName", modelItem.name);
                    intent.putExtra("brandId", mChoicedBrand.id);
                    intent.putExtra("brandName", mChoicedBrand.name);
                    intent.putExtra("subBrandName", modelItem.subBrand);
                    intent.putExtra("brandImage", mChoicedBrand.image);
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    
    private void expandModelListView() {
        if (mModelListViewWidth == 0) {
            // Two thirds of the brand list's current width, multiplied before dividing. Example:
            // 900 px gives 1800 / 3 = 600 px; 100 px gives 200 / 3 = 66 px.
            mModelListViewWidth = mBrandListView.getWidth() * 2 / 3;
            WidthAnimation anim = new WidthAnimation(mModelListView, mModelListViewWidth);
            mModelListView.setAnimation(anim);
            // The widening runs for 300 ms.
            anim.setDuration(300);
            anim.start();
        }
    }
    
    private void loadModel() {
        if (mChoicedBrand != null) {
            // The wait dialog is dismissed in both the success and the failure callback.
            final Dialog waiting = Utility.showWait(this);
            Service.modelList(mChoicedBrand.id, this, new JsonInvoke.OnResultListener() {
                @Override
                public void onOK(JSONObject result, Object tag) {
                    try {
                        JSONArray data = result.getJSONArray("data");
                        ArrayList<ModelItem> models = new ArrayList<ModelItem>();
                        // Each element of data is an object mapping sub-brand names to arrays of
                        // {id, name}; every model inherits the key it came from as its subBrand.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject subBrand = data.getJSONObject(i);
                            Iterator<String> it = subBrand.keys();
                            while (it.hasNext()) {
                                String subbrand = it.next();
                                JSONArray items = subBrand.getJSONArray(subbrand);
                                for (int j = 0; j < items.length(); j++) {
                                    JSONObject item = items.getJSONObject(j);
                                    ModelItem modelItem = new ModelItem();
                                    modelItem.modelId = item.getInt("id");
                                    modelItem.name = item.getString("name");
                                    modelItem.subBrand = subbrand;
                                    models.add(modelItem);
                                }
                            }
                        }
                        
                        // Assigned only after the whole response parses; on failure models stays
                        // null and the next tap on this brand requests again.
                        mChoicedBrand.models = models;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    
                    // Refreshes even after a parse failure, so the wait dialog still closes below.
                    mModelAdapter.notifyDataSetChanged();
                    
                    waiting.dismiss();
                }
                
                @Override
                public void onNG(int errCode, String reason) {
                    ToastEx.makeText(ChoiceModelActivity.this, reason, Toast.LENGTH_SHORT).show();
                    waiting.dismiss();
                }
            });
        }
    }
    
    private void loadBrand() {
        Service.brandList(this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                try {
                    JSONArray data = result.getJSONArray("data");
                    // Cleared before refilling so a repeated load does not duplicate rows.
                    mBrands.clear();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        BrandItem brandItem = new BrandItem();
                        brandItem.id = item.getInt("id");
                        brandItem.name = item.getString("name");
                        // The first letter is read from the "firtLetter" key of each brand.
                        brandItem.letter = item.getString("firtLetter");
                        brandItem.image = item.getString("img");
                        mBrands.add(brandItem);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                
                // Saved models are appended before sorting, so reorderBrand runs once over the
                // combined list.
                if (mShowMyModel) {
                    loadMyModel();
                } else {
                    reorderBrand();
                }
                
            }
            
            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(ChoiceModelActivity.this, reason, Toast.LENGTH_SHORT).show();
                // Without brands there is nothing to choose, so the screen closes after the toast.
                finish();
            }
        });
    }
    
    private void reorderBrand() {
        // Sorting must come before indexing, because both the index map and the adapter's header
        // logic assume equal letters are adjacent.
        Collections.sort(mBrands);
        String previousLetter = null;
        for (int i = 0; i < mBrands.size(); i++) {
            BrandItem brandItem = mBrands.get(i);
            // previousLetter starts as null, so row 0 is always recorded; after that only the
            // first row of each new letter is put in the map.
            if (!brandItem.letter.equals(previousLetter)) {
                previousLetter = brandItem.letter;
                mAlphaIndexer.put(previousLetter, i);
            }
        }
        
        mBrandAdapter.notifyDataSetChanged();
        LoadIndicator.hideLoading(this);
    }
    
    private void loadMyModel() {
        Service.myModels(this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                try {
                    JSONArray datas = result.getJSONArray("data");
                    for (int i = 0; i < datas.length(); i++) {
                        JSONObject data = datas.getJSONObject(i);
                        BrandItem item = new BrandItem();
                        // Marks the row so a tap returns this model directly instead of opening
                        // the model pane.
                        item.isModel = true;
                        item.id = data.getInt("carId");
                        item.name = data.getString("carName");
                        item.image = data.getString("img");
                        // "#" groups every saved model under one header and sorts it ahead of the
                        // brands.
                        item.letter = "#";
                        mBrands.add(item);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                
                reorderBrand();
            }
            
            @Override
            public void onNG(int errCode, String reason) {
                // A failed saved-model request still shows the brands, just without saved models
                // and without a message.
                reorderBrand();
            }
        });
    }
    
    private void initLetter() {
        LetterListView letter = (LetterListView) findViewById(R.id.letter);
        letter.setOnTouchingLetterChangedListener(new LetterListView.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置  
                Integer position = mAlphaIndexer.get(s);  
                // Letters with no brands are not in the map and are ignored.
                if (position != null) {
                    // Jumps the brand list to the letter's first row and shows the letter in the
                    // overlay.
                    mBrandListView.setSelection(position);  
                    mOverlay.setText(s);  
                    mOverlay.setVisibility(View.VISIBLE);
                    // Removing the pending hide first restarts the 500 ms delay, so during a drag
                    // the overlay stays up until half a second after the last letter change.
                    mHandler.removeCallbacks(mOverlayThread);
                    mHandler.postDelayed(mOverlayThread, 500);
                }  
            }
        });
    }
    
    private TextView mOverlay = null;
    private Handler mHandler = null;
    /**
     * Used only as a Runnable posted to mHandler; it is never started, so run executes on the main
     * thread.
     */
    private Thread mOverlayThread = null;
    private void initOverlay() {
        mOverlay = new TextView(this);
        // The overlay is 80 dp wide, and the large text shows the touched letter.
        mOverlay.setWidth(Utility.dip2px(this, 80));
        mOverlay.setTextSize(70.f);  
        mOverlay.setTextColor(0xFF3399FF);
        mOverlay.setBackgroundColor(0xFFFFFFFF);
        mOverlay.setGravity(Gravity.CENTER);  
        mOverlay.setVisibility(View.INVISIBLE);
          
        // A wrap-content application window that is neither focusable nor touchable, so touches
        // pass through to the lists and letter bar below it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,  
                WindowManager.LayoutParams.WRAP_CONTENT,  
                WindowManager.LayoutParams.TYPE_APPLICATION,  
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,  
                PixelFormat.TRANSLUCENT);  
        
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
        windowManager.addView(mOverlay, lp);  
        mHandler = new Handler();
        mOverlayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // GONE rather than INVISIBLE; the letter listener makes it visible again on the
                // next touch.
                mOverlay.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The overlay was added to the window manager by initOverlay and leaves with the screen.
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mOverlay);
    }
}
