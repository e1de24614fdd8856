/*
 * Lets the user pick a car brand and then a series. On create it fetches brands through
 * Api.brands, sorts them by their letter and records the first list index of each letter, so the
 * side LetterListView can jump there while a floating overlay shows that letter. Tapping a brand
 * marks it as chosen, loads its series through Api.subbrands the first time, and widens the series
 * list. Tapping a series starts ModelChoiceActivity for a result, and that result is passed
 * straight back to this screen's caller.
 */
package com.ixvabex.imoce.user.evaluate;

import android.app.Activity;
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
import com.ixvabex.imoce.user.R;
import com.ixvabex.imoce.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrandChoiceActivity extends BaseActivity {
	private static final int RequestCode_Series = 100;
	
	/**
	 * Maps each brand letter to the index of its first brand in the sorted mBrands; filled by
	 * reorderBrand and read by the letter bar.
	 */
	private HashMap<String, Integer> mAlphaIndexer = new HashMap<String, Integer>();
	private ListView mBrandListView = null;
	private ListView mSeriesListView = null;
	/**
	 * Zero means the series list has not been expanded yet; expandSeriesListView uses it as a
	 * run-once flag.
	 */
	private int mSeriesListViewWidth = 0;
	private BaseAdapter mBrandAdapter = null;
	private BaseAdapter mSeriesAdapter = null;
	private LayoutInflater mInflater = null;
	/**
	 * Compared by reference in the brand adapter to pick the highlighted background, and read by
	 * the series adapter as the source of its rows.
	 */
	private BrandItem mChoicedBrand = null;//当前选中品牌
	private ArrayList<BrandItem> mBrands = new ArrayList<>();

	private TextView mOverlay = null;
	private Handler mHandler = null;
	private Thread mOverlayThread = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_model);
        setTitle("选择车系", true);
        Utils.setupStatusBar(this);

        mBrandListView = (ListView) findViewById(R.id.brand);
        mSeriesListView = (ListView) findViewById(R.id.model);
        
        // The adapters must exist before loadBrand's callback, because that callback ends in
        // reorderBrand, which notifies mBrandAdapter.
        initListView();
        // The loading indicator is hidden only in reorderBrand, after the brand list has been
        // filled.
        LoadIndicator.showLoading(this);
        loadBrand();
        
        initLetter();
        initOverlay();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful, non-empty result from ModelChoiceActivity is forwarded; a cancel
		// leaves this screen open.
		if(requestCode != RequestCode_Series || resultCode != Activity.RESULT_OK || data == null){
			return;
		}
		
		//将结果传回上级
		setResult(Activity.RESULT_OK, data);
		finish();
		// Passing 0,0 disables the exit animation so the two screens appear to close together.
		overridePendingTransition(0,0);
	}

	private void initListView() {
		//创建品牌适配器。
		mInflater = LayoutInflater.from(this);		
		mBrandAdapter = new BaseAdapter(){

			@Override
			public int getCount() {
				return mBrands.size();
			}

			@Override
			public Object getItem(int position) {
				return mBrands.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (null == convertView) {	
					convertView = mInflater.inflate(R.layout.listitem_brand_item, null);
				}
				try{
					BrandItem item = mBrands.get(position);
					boolean showAlpha = false;
					// A letter header is shown on the first row and wherever the letter changes
					// from the row above. This relies on mBrands being sorted by letter: letters
					// A,A,B show headers on rows 0 and 2.
					if(position == 0){
						showAlpha = true;
					}
					else{
						BrandItem prItem = mBrands.get(position-1);
						if(!prItem.letter.equals(item.letter)){
							showAlpha = true;
						}
					}

					// Views are recycled, so visibility and background are set on every call
					// rather than only when they differ.
					Sketch.set_visible(convertView, R.id.alpha, showAlpha);
					if(showAlpha){
						Sketch.set_tv(convertView, R.id.alpha, item.letter);
					}
				
					Sketch.set_tv(convertView, R.id.name, item.name);
					
					if(mChoicedBrand == item){
						Sketch.set_bg(convertView, R.drawable.selector_ffffff_f0f0f0);
					}
					else{
						Sketch.set_bg(convertView, R.drawable.selector_f8f8f8_f0f0f0);
					}
				}
				catch(Exception err){
					err.printStackTrace();
				}
				
				return convertView;
			}
			
		};
		mBrandListView.setAdapter(mBrandAdapter);
		mBrandListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	 mChoicedBrand = (BrandItem) parent.getAdapter().getItem(position);
            	 // Series are fetched once per brand. A failed fetch or parse leaves models null,
            	 // so the next tap on that brand tries again.
            	 if(mChoicedBrand.models == null){
            		 loadSeries();
            	 }
            	 // Refreshes right away to show the cached series, or an empty list while
            	 // loadSeries is still waiting.
            	 mSeriesAdapter.notifyDataSetChanged();
            	 mBrandAdapter.notifyDataSetChanged();
            	 expandSeriesListView();
             }
		 });
		
		//创建车系适配器。
		mSeriesAdapter = new BaseAdapter(){
			@Override
			public int getCount() {
				// No chosen brand, or a brand whose series are not loaded yet, shows an empty
				// list.
				if(mChoicedBrand == null || mChoicedBrand.models == null){
					return 0;
				}
				
				return mChoicedBrand.models.size();
			}

			@Override
			public Object getItem(int position) {
				return mChoicedBrand.models.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (null == convertView) {	
					convertView = mInflater.inflate(R.layout.listitem_model_item, null);
				}
				try{
					SeriesItem item = mChoicedBrand.models.get(position);
				
					// This screen lists series only, so the subbrand label of the shared row
					// layout stays hidden.
					Sketch.set_visible(convertView, R.id.subbrand, false);
					Sketch.set_tv(convertView, R.id.name, item.name);

				}
				catch(Exception err){
					err.printStackTrace();
				}
				
				return convertView;
			}
			
		};
		mSeriesListView.setAdapter(mSeriesAdapter);
		mSeriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	 try{
	            	 SeriesItem item = (SeriesItem) parent.getAdapter().getItem(position);
	            	 // The title passed on is the brand name and series name joined by a space,
	            	 // for example "X Y".
	            	 String brandName = mChoicedBrand.name+" "+item.name;
	            	 
	            	 Intent itIntent = new Intent(BrandChoiceActivity.this,ModelChoiceActivity.class);
	            	 // The series id sent as "seriesId" is the id field from the series endpoint,
	            	 // stored in SeriesItem.modelId.
	            	 itIntent.putExtra("seriesId", item.modelId);
	            	 itIntent.putExtra("brandId", mChoicedBrand.id);
	            	 itIntent.putExtra("brandName", brandName);
	            	 
	            	 startActivityForResult(itIntent, RequestCode_Series);
            	 }
            	 catch(Exception err){
            		 err.printStackTrace();
            	 }
             }
		 });
	}
	
	/**
	 * 弹出车系列表窗口
	 */
	private void expandSeriesListView() {
		//只在第一次调用到这。
		if(mSeriesListViewWidth == 0){
			// Sized relative to the brand list: a 900 px brand list gives a 600 px series list.
			mSeriesListViewWidth = mBrandListView.getWidth() * 2 / 3;
			WidthAnimation animation = new WidthAnimation(mSeriesListView, mSeriesListViewWidth);
			mSeriesListView.setAnimation(animation);
			animation.setDuration(300);
			animation.start();
		}
	}

	private void loadSeries() {		
		if(mChoicedBrand == null)return;

		final Dialog waitDlg = Utility.showWait(this);		
		// The wait dialog is dismissed in both callbacks, so it closes whether the call succeeds
		// or fails.
		Api.subbrands(mChoicedBrand.id, this, new Api.OnResultListener(){

			@Override
			public void onResult(Object result) {
				try {
					JSONObject obj = (JSONObject)result;
					JSONArray arr = obj.getJSONArray("data");
					ArrayList<SeriesItem> models = new ArrayList<>();
					for(int i=0; i<arr.length(); i++){
						JSONObject json = arr.getJSONObject(i);
						SeriesItem item = new SeriesItem();
						item.modelId = json.getInt("id");
						item.name = json.getString("name");
						
						models.add(item);
					}
					
					// Assigned only after the whole array parses; a bad entry leaves the brand's
					// models null rather than partly filled.
					mChoicedBrand.models = models;
				} catch (Exception e) {
					e.printStackTrace();
				}
				mSeriesAdapter.notifyDataSetChanged();
				waitDlg.dismiss();
				
			}

			@Override
			public void onError(String message) {
				ToastEx.makeText(BrandChoiceActivity.this, message, Toast.LENGTH_SHORT).show();
				waitDlg.dismiss();
			}
		});
	}
	
	/**
	 * Sorted by letter only; Collections.sort is stable, so brands with the same letter keep the
	 * server's order.
	 */
	private class BrandItem implements Comparable<BrandItem>{
		public int id;
		public String name;
		public String letter;
		/**
		 * Null until its series are loaded; the brand click handler uses null to decide whether to
		 * call loadSeries.
		 */
		public ArrayList<SeriesItem> models = null;
		
		@Override
		public int compareTo(BrandItem another) {
			return letter.compareTo(another.letter);
		}
		
	}
	
	private class SeriesItem{
		public int modelId;
		public String name;
	}
	
	private void loadBrand() {
		Api.brands(this, new Api.OnResultListener(){
			@Override
			public void onResult(Object result) {
				try{
					JSONObject obj = (JSONObject)result;
					JSONArray arr = obj.getJSONArray("data");
					// Any brands parsed before an error are kept and still sorted by reorderBrand,
					// which runs whether or not parsing finished.
					mBrands.clear();
					for(int i=0; i<arr.length(); i++){
						JSONObject json = arr.getJSONObject(i);
						BrandItem item = new BrandItem();
						item.id = json.getInt("id");
						item.name = json.getString("name");
						// Only names longer than two characters go through escape decoding.
						if(item.name.length() > 2){
							item.name = decode(item.name);
						}
						item.letter = json.getString("prefix");
						
						mBrands.add(item);					
					}
				}
				catch(Exception err){
					err.printStackTrace();
				}
				
				reorderBrand();
			}
			
			@Override
			public void onError(String message) {
				ToastEx.makeText(BrandChoiceActivity.this, message, Toast.LENGTH_SHORT).show();
				// Without brands the screen has nothing to show, so a failed load closes it after
				// the toast.
				finish();
			}
			
		});
	}
		
	/**
	 * Returns the input unchanged if decoding throws.
	 */
	public static String decode(String dataStr) {
		try {
			char[] data = dataStr.toCharArray();
			dataStr = decode(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dataStr;
	}

	private static String decode(char[] out) throws Exception {
		int len = out.length;
		char[] in = out;

		out = new char[len];

		int beginIndex = 0;
		int endIndex = 0;

		while (beginIndex < len) {
			char c = in[beginIndex++];
			if (c == '\\') {
				if(len <= beginIndex){
					out[endIndex++] = '\\';
					break;
				}
				c = in[beginIndex++];
				if (c == 'u') {
					int value = 0;
					if(len >= beginIndex + 4){
						boolean unicode = true;
						for (int i = 0; i < 4; i++) {
							c = in[beginIndex++];
							switch (c) {
							case '0':
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
							case '9':
								value = (value << 4) + c - '0';
								break;
							case 'a':
							case 'b':
							case 'c':
							case 'd':
							case 'e':
							case 'f':
								value = (value << 4) + 10 + c - 'a';
								break;
							case 'A':
							case 'B':
							case 'C':
							case 'D':
							case 'E':
							case 'F':
								value = (value << 4) + 10 + c - 'A';
								break;
							default:
								unicode = false;
								break;
							}
						}
						
						if(unicode){
							out[endIndex++] = (char) value;
						}
						else{
							beginIndex -= 4;
							out[endIndex++] = '\\';
							out[endIndex++] = 'u';
							out[endIndex++] = in[beginIndex++];
						}
					}
					else{
						out[endIndex++] = '\\';
						out[endIndex++] = 'u';
					}
				} else {
					switch (c) {
					case 't':
						c = '\t';
						out[endIndex++] = c;
						break;
					case 'n':
						c = '\n';
						out[endIndex++] = c;
						break;
					case 'r':
						c = '\r';
						out[endIndex++] = c;
						break;
					case 'f':
						c = '\f';
						out[endIndex++] = c;
						break;
					default:
						out[endIndex++] = '\\';
						out[endIndex++] = c;
						break;
					}
				}
			} else {
				out[endIndex++] = c;
			}
		}

		return new String(out, 0, endIndex);
	}

	private void reorderBrand() {
        // Sorting must come before indexing, because mAlphaIndexer stores positions in the sorted
        // list.
        Collections.sort(mBrands);
        String previousLetter = null;
        for(int i=0; i< mBrands.size(); i++){
        	BrandItem item = mBrands.get(i);
        	if(!item.letter.equals(previousLetter)){
        		previousLetter = item.letter;
        		// Only the first index of each letter is stored: letters A,A,B give {A:0, B:2}.
        		mAlphaIndexer.put(previousLetter, i);
        	}        	
        }
        mBrandAdapter.notifyDataSetChanged();	
        
        LoadIndicator.hideLoading(this);
	}


	private void initLetter() {
		LetterListView list = (LetterListView) findViewById(R.id.letter);
		list.setOnTouchingLetterChangedListener(new LetterListView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Letters with no brands have no entry and are ignored.
				Integer barIndex = mAlphaIndexer.get(s);
				if (barIndex != null) {
					mBrandListView.setSelection(barIndex);
					// 显示当前选中的字母
					mOverlay.setText(s);
					mOverlay.setVisibility(View.VISIBLE);

					// Removing the pending hide first restarts the 500 ms timer, so the overlay
					// stays up while the finger keeps moving across letters.
					mHandler.removeCallbacks(mOverlayThread);
					mHandler.postDelayed(mOverlayThread, 500); // 0.5秒后隐藏
				}
			}
		});
	}

	private void initOverlay() {
		mOverlay = new TextView(this);
		mOverlay.setWidth(Utility.dip2px(this, 80)); // 设置宽度
		mOverlay.setTextSize(70);
		mOverlay.setTextColor(0xff3399ff);
		mOverlay.setBackgroundColor(0xffffffff);
		mOverlay.setGravity(Gravity.CENTER);
		mOverlay.setVisibility(View.INVISIBLE);

		// Not focusable and not touchable, so the overlay floats over the screen without taking
		// input from the lists underneath.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);

		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(mOverlay, lp);

        mHandler = new Handler();
        // This Thread is never started; the handler runs its run method on the main thread, which
        // is required for changing the view's visibility.
        mOverlayThread = new Thread(new Runnable() {
			@Override
			public void run() {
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
