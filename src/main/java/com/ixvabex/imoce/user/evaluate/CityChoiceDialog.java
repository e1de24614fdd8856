/*
 * Lets the user drill down through areas fetched from the server, one column per level, and
 * reports the final pick to a listener. loadNetData builds the area tree and loadData appends a
 * column holding the chosen item's children. A pick with no children goes to onNoData, which calls
 * the listener and dismisses. The tab bar and the grid are both redrawn from mAreaColumns and
 * mCurrentColumn, which the click handlers and loaders share. Columns are not cleared on
 * dismissal, so a reused dialog reopens where it was left.
 */
package com.ixvabex.imoce.user.evaluate;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.user.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.x;

/**
 * 选择地区
 */
public class CityChoiceDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {
	// 选择监听
	private OnAreaChoicedListener mListener = null;
	// 选择结果
	private AreaItem mChoicedArea = null;
	// 上下文
	private Context mContext = null;
	// UI
	private View mContentView = null;
	private LayoutInflater mInflater = null;
	/**
	 * Shared by every tab radio button; onCreate sets its side margins, which end at 5dp each.
	 */
	private LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

	// 省市列表
	private ArrayList<AreaColumn> mAreaColumns = new ArrayList<>();
	// 当前列
	private int mCurrentColumn = -1;
	// 所有地区
	private ArrayList<AreaItem> mAllAreas = new ArrayList<>();

	private RadioGroup mRadioGroup = null;

	private ProgressBar mWaiting = null;

	/**
	 * Grid adapter that reads the column at mCurrentColumn, so any change to that index or to
	 * mAreaColumns needs notifyDataSetChanged before the grid shows it.
	 */
	private BaseAdapter mAdapter = null;

	/**
	 * 选择结果接口
	 */
	public static interface OnAreaChoicedListener {
		/**
		 * 当选择结果返回
		 * 
		 * @param areaCode
		 *            区域编号
		 * @param areaName
		 *            区域名称
		 */
		void onChoiced(int areaCode, String areaName);
	}

	/**
	 * 地区项目
	 */
	public class AreaItem {
		public AreaItem(int code, String name) {
			this.code = code;
			this.name = name;
		}

		public int code;
		public String name;
		public ArrayList<AreaItem> children = new ArrayList<>();
	}

	/**
	 * 构造函数
	 */
	public CityChoiceDialog(Context context) {
		super(context, R.style.BottomDialog);
		mContext = context;
	}

	/**
	 * 当选择结果回调
	 */
	public Dialog setListener(OnAreaChoicedListener listener) {
		mListener = listener;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLayoutParams.leftMargin = Utility.dip2px(mContext, 10);
		mLayoutParams.rightMargin = Utility.dip2px(mContext, 10);

		mInflater = LayoutInflater.from(mContext);
		mContentView = mInflater.inflate(R.layout.dialog_choice_area, null);
		x.view().inject(this, mContentView);

		mRadioGroup = (RadioGroup) mContentView.findViewById(R.id.tabbar);
		mWaiting = (ProgressBar) mContentView.findViewById(R.id.progressBar);

		Sketch.set_click(mContentView, R.id.close, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// 根据该LayoutParams，将对话框的位置置于底部
		setTitle(null);
		setContentView(mContentView);
		setCancelable(true);// 用户可以点击后退键关闭Dialog
		// 将属性设置给窗体
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		wl.y = Utility.getScreenHeight(mContext);

		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		// Full width and three fifths of the screen height with integer division, e.g. a 1920px
		// screen gives 1152px.
		wl.height = Utility.getScreenHeight(mContext) * 3 / 5;

		// 设置显示动画
		window.setWindowAnimations(R.style.DialogBottomAnimate);
		onWindowAttributesChanged(wl);

		// Overrides the 10dp margins set at the start of onCreate, so tab buttons get 5dp on each
		// side.
		mLayoutParams.leftMargin = mLayoutParams.rightMargin = Utility.dip2px(mContext, 5);
		initListView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loads when nothing is shown yet, so a reused dialog keeps its data and columns, and one
		// whose load failed tries again when shown again.
		if (mAreaColumns.isEmpty()) loadNetData();
	}

	/**
	 * 更新tabbar
	 */
	private void updateTabbar() {
		// Rebuilds the tab bar from scratch, one radio button per column. Each button is labelled
		// with that column's chosen name, or a placeholder while nothing is chosen in it.
		mRadioGroup.removeAllViews();

		int padding = Utility.dip2px(mContext, 5);
		for (int i = 0; i < mAreaColumns.size(); i++) {
			AreaColumn column = mAreaColumns.get(i);

			RadioButton radio = (RadioButton) mInflater.inflate(R.layout.radioitem_area_choice, null);
			if (column.choiced == null) {
				radio.setText("请选择");
			} else {
				radio.setText(column.choiced.name);
			}
			radio.setPadding(padding, padding, padding, padding);
			mRadioGroup.addView(radio);
			radio.setLayoutParams(mLayoutParams);
			radio.setChecked(true);
			if (i == mCurrentColumn) {
				radio.setChecked(true);
			}
			radio.setTag(column);
			// The listener is attached after the setChecked calls, so building the bar does not
			// trigger onCheckedChanged.
			radio.setOnCheckedChangeListener(this);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A RadioGroup switch also fires for the button being unchecked; only the newly checked
		// one acts. Later columns stay until a new pick replaces them.
		if (isChecked) {
			AreaColumn column = (AreaColumn) buttonView.getTag();
			mCurrentColumn = column.index;
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 加载网络城市数据
	 */
	private void loadNetData() {
		mWaiting.setVisibility(View.VISIBLE);
		Api.cities(getContext(), new Api.OnResultListener() {
			@Override
			public void onResult(Object result) {
				try {
					// Maps each code read so far to its item, so later entries can find their
					// parent.
					Map<Integer, AreaItem> cities = new HashMap<Integer, AreaItem>();
					JSONArray jsonArray = (JSONArray) result;

					mAllAreas.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);

						String name = jsonObject.getString("name");
						int code = jsonObject.getInt("id");

						// 添加到集合
						int parentCode = code - code % 10000;
						// The parent code has its last four digits zeroed, e.g. 110105 gives
						// 110000, and the parent must appear earlier in the array; if it has not,
						// the item goes to the top level. A multiple of 10000 maps to itself,
						// which is stored only after this lookup, so it goes to the top level
						// unless an earlier entry had the same code.
						AreaItem parent = cities.get(parentCode);
						AreaItem child = new AreaItem(code, name);
						if (parent != null) {
							parent.children.add(child);
						}else{
							mAllAreas.add(child);
						}
						cities.put(code, child);
					}
					
					// 加载第一层
					loadData();
					mWaiting.setVisibility(View.GONE);
				} catch (Exception ex) {
					ex.printStackTrace();
					ToastEx.makeText(getContext(), "加载城市数据错误！", Toast.LENGTH_SHORT).show();
					dismiss();
				}
			}

			@Override
			public void onError(String message) {
				ToastEx.makeText(getContext(), "加载城市数据错误！", Toast.LENGTH_SHORT).show();
				dismiss();
			}
		});
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// 获取父对象
		AreaItem parent = mCurrentColumn < 0 ? null : mAreaColumns.get(mCurrentColumn).choiced;

		// 构建新的一列
		AreaColumn column = new AreaColumn();
		// The top level is used when nothing is chosen yet; otherwise the chosen item's children.
		// No children maps to null, so the check below treats the pick as final.
		column.items = parent == null ? mAllAreas : (parent.children.size() > 0 ? parent.children : null);

		if (column == null || column.items == null || column.items.size() < 1) {
			onNoData();
			return;
		}

		// 加入集合，设置当前列号
		int nextIndex = mCurrentColumn + 1;
		column.index = nextIndex;
		// Drops columns past the current one. For example, with columns 0 and 1 present and a new
		// pick in column 0, the old column 1 is removed before the new one is added.
		while (mAreaColumns.size() > nextIndex) {
			mAreaColumns.remove(nextIndex);
		}
		mAreaColumns.add(column);

		mWaiting.setVisibility(View.GONE);
		mCurrentColumn = nextIndex;
		mAdapter.notifyDataSetChanged();

		updateTabbar();
	}

	/**
	 * 没有数据时调用
	 */
	private void onNoData() {
		String name = "";

		for (int i = 0; i <= mCurrentColumn; i++) {
			AreaColumn column = mAreaColumns.get(i);
			// The result name joins the chosen names of the columns up to the one picked in, in
			// order, for example province then city.
			name += column.choiced.name;
		}

		// 回调
		if (mListener != null) {
			// The code reported is that of the last picked item.
			mListener.onChoiced(mChoicedArea.code, name);
		}

		dismiss();
	}

	/**
	 * 初始化列表
	 */
	private void initListView() {
		GridView gv = (GridView) mContentView.findViewById(R.id.gridView);
		mAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.listitem_area_choice, null);
				}

				// Items come from whichever column is current; the check mark shows on the item
				// that is the same object as that column's pick.
				AreaItem item = mAreaColumns.get(mCurrentColumn).items.get(position);
				Sketch.set_tv(convertView, R.id.name, item.name);
				Sketch.set_visible(convertView, R.id.checked,
						mAreaColumns.get(mCurrentColumn).choiced == item);

				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return (mAreaColumns.get(mCurrentColumn).items.get(position));
			}

			/**
			 * 获取列表项目数量
			 * 
			 * @return 返回项目数量
			 */
			@Override
			public int getCount() {
				if (mCurrentColumn < 0)
					return 0;
				return mAreaColumns.get(mCurrentColumn).items.size();
			}
		};

		gv.setAdapter(mAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mChoicedArea = (AreaItem) parent.getAdapter().getItem(position);
				// The pick is stored on the current column before loadData. loadData reads it as
				// the parent of the next column or, when it has no children, reports it.
				mAreaColumns.get(mCurrentColumn).choiced = mChoicedArea;
				mAdapter.notifyDataSetChanged();
				loadData();
			}
		});
	}

	/**
	 * 保存地区
	 */
	class AreaColumn {
		/**
		 * items is the list shown for this level, choiced the item picked in it, and index its
		 * position in mAreaColumns.
		 */
		ArrayList<AreaItem> items = new ArrayList<>();
		AreaItem choiced = null;
		int index = -1;
	}
}
