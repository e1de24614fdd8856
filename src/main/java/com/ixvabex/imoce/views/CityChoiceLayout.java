/*
 * Embeds the same column-by-column area drill-down in a layout: it inflates its own content,
 * starts the first load from the constructor and reports picks to a listener. A tap stores the
 * item in the shown column and loads that item's children. A non-empty reply adds the next column
 * and tab, while an empty or failed reply after a pick reports that item. The view stays on screen
 * after reporting, so the user can keep picking, and the all button reports code 0 with a fixed
 * label whenever it is tapped.
 */
package com.ixvabex.imoce.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityChoiceLayout extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    public interface OnAreaChoicedListener {
        void onChoiced(int areaId, String title);
    }

    private OnAreaChoicedListener mListener = null;
    /**
     * Last item tapped in any column. It is null until the first tap, which is how the reply
     * handlers tell the initial load from a drill-down.
     */
    private AreaItem mChoicedArea = null;
    private Context mContext = null;
    private LayoutInflater mInflater = null;
    /**
     * Shared as layout params by every tab radio button, with 10dp side margins.
     */
    private LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

    class AreaItem {
        String name;
        int code;
    }

    class AreaColumn {
        ArrayList<AreaItem> items = new ArrayList<AreaItem>();
        AreaItem choiced = null;
        int index = -1;
    }

    ;
    /**
     * Columns run from the top level down. mCurrentColumn selects the one the grid shows and stays
     * -1 until the first reply, so the adapter starts with zero items.
     */
    private ArrayList<AreaColumn> mAreaColumns = new ArrayList<AreaColumn>();
    private int mCurrentColumn = -1;

    private RadioGroup mRadioGroup = null;
    private ProgressBar mWaiting = null;

    private BaseAdapter mAdapter = null;

    /**
     * Everything is wired here, so the first request starts as soon as the view is constructed.
     * mContext must be assigned before the inflater, initListView and loadData, which all read it.
     */
    public CityChoiceLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.layout_choice_city, this);
        mLayoutParams.leftMargin = Utility.dip2px(context, 10);
        mLayoutParams.rightMargin = Utility.dip2px(context, 10);
        // 初始化界面数据
        mContext = context;
        mRadioGroup = (RadioGroup) findViewById(R.id.tabbar);
        mWaiting = (ProgressBar) findViewById(R.id.progressBar);
        mInflater = LayoutInflater.from(mContext);
        // Bypasses the hierarchy and reports code 0 without touching the loaded columns or the
        // current pick.
        Sketch.set_click(this, R.id.all, new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null)
                    mListener.onChoiced(0, "全部");
            }
        });
        initListView();
        loadData();
    }

    public void setListener(final OnAreaChoicedListener listener) {
        mListener = listener;
    }

    /**
     * The two-argument form is the one used when the view is inflated from XML.
     */
    public CityChoiceLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Rebuilds one radio tab per loaded column, labelled with that column's pick, or with a prompt
     * while it has none.
     */
    private void updateTabbar() {
        mRadioGroup.removeAllViews();
        int padding = Utility.dip2px(mContext, 5);
        for (int i = 0; i < mAreaColumns.size(); i++) {
            AreaColumn column = mAreaColumns.get(i);
            RadioButton radio = (RadioButton) mInflater.inflate(R.layout.radioitem_area_choice, null);
            if (column.choiced == null)
                radio.setText("请选择");
            else
                radio.setText(column.choiced.name);
            radio.setPadding(padding, padding, padding, padding);
            mRadioGroup.addView(radio);

            radio.setLayoutParams(mLayoutParams);
            // Checking each tab as it is added leaves the newest column's tab checked. Attaching
            // the listener afterwards, together with the isChecked guard, keeps the rebuild from
            // switching columns.
            radio.setChecked(true);

            if (i == mCurrentColumn) {
                radio.setChecked(true);
            }
            radio.setTag(column);
            radio.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only shows a column that is already loaded; no request is made, and deeper columns stay
        // until a new pick trims them.
        if (isChecked) {
            AreaColumn column = (AreaColumn) buttonView.getTag();
            mCurrentColumn = column.index;
            mAdapter.notifyDataSetChanged();
        }
    }


    private void loadData() {
        mWaiting.setVisibility(View.VISIBLE);
        // Parent code is the current column's pick, or 0 with column -1 for the top level. A
        // column index of 0 or more therefore requires its choice to be set, which the item click
        // does before calling this.
        Service.areaList(mCurrentColumn >= 0 ? mAreaColumns.get(mCurrentColumn).choiced.code : 0, mCurrentColumn, mContext, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, final Object tag) {
                try {
                    JSONArray body = result.getJSONArray("data");
                    int sz = body.length();
                    // No children means the tapped item is final and is reported. With no pick
                    // yet, an empty top level is shown as an error.
                    if (sz < 1) {
                        if (mChoicedArea != null)
                            onNoData();
                        else {
                            ToastEx.makeText(mContext, "未知错误！", Toast.LENGTH_SHORT).show();
                            mWaiting.setVisibility(View.GONE);
                        }
                        return;
                    }

                    // The tag is taken as the requesting column, so the reply goes one level
                    // deeper; for example, -1 from the first load yields column 0.
                    int col = ((Integer) tag).intValue() + 1;
                    AreaColumn column = new AreaColumn();
                    for (int i = 0; i < sz; ++i) {
                        JSONObject item = body.getJSONObject(i);
                        AreaItem areaItem = new AreaItem();
                        areaItem.name = item.getString("name");
                        areaItem.code = item.getInt("code");
                        column.items.add(areaItem);
                    }
                    column.index = col;

                    // Trims every column at index col or beyond so a repeated pick in an earlier
                    // tab replaces the deeper levels. For example, with four columns and a pick in
                    // column 1, col is 2, two columns go and the new one becomes index 2.
                    while (mAreaColumns.size() > col) {
                        mAreaColumns.remove(col);
                    }
                    mAreaColumns.add(column);
                    mWaiting.setVisibility(View.GONE);
                    mCurrentColumn = col;
                    mAdapter.notifyDataSetChanged();
                    updateTabbar();
                } catch (Exception e) {
                    // Any parse failure only hides the spinner; columns and the current column
                    // stay unchanged.
                    mWaiting.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNG(int errCode, String errMsg) {
                // After a pick, a failed request is treated as reaching a leaf and reports that
                // pick; otherwise the error text is shown.
                if (mChoicedArea != null)
                    onNoData();
                else {
                    ToastEx.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
                    mWaiting.setVisibility(View.GONE);
                }
            }

            private void onNoData() {
                String title = "";
                // Each column up to mCurrentColumn holds a choice, since each was loaded after a
                // pick in the previous one, and an empty or failed reply leaves mCurrentColumn on
                // the column just picked in.
                for (int i = 0; i <= mCurrentColumn; ++i) {
                    AreaColumn column = mAreaColumns.get(i);
                    // Overwrites on each pass, so the title is the picked name of the column the
                    // pick was made in; deeper columns left from an earlier walk are not read.
                    title = column.choiced.name;
                }

                // The view stays visible after reporting, so the spinner must be hidden here, and
                // later taps keep drilling from the current columns.
                mWaiting.setVisibility(View.GONE);
                if (mListener != null)
                    mListener.onChoiced(mChoicedArea.code, title);
            }
        });
    }


    private void initListView() {
        GridView gv = (GridView) findViewById(R.id.gridView);
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Zero until the first column has loaded, so nothing indexes an empty
                // mAreaColumns.
                return mCurrentColumn < 0 ? 0 : mAreaColumns.get(mCurrentColumn).items.size();
            }

            @Override
            public Object getItem(int position) {
                return mAreaColumns.get(mCurrentColumn).items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listitem_area_choice, null);
                }
                try {
                    AreaItem item = mAreaColumns.get(mCurrentColumn).items.get(position);
                    Sketch.set_tv(convertView, R.id.name, item.name);
                    // Marks a cell only when its item is the same object stored as the column's
                    // choice.
                    boolean checked = mAreaColumns.get(mCurrentColumn).choiced == item;
                    Sketch.set_visible(convertView, R.id.checked, checked);
                } catch (Exception e) {

                }

                return convertView;
            }
        };
        gv.setAdapter(mAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the tapped item as the last choice and in the shown column, refreshes the
                // check marks, then loads that item's children.
                mChoicedArea = (AreaItem) parent.getAdapter().getItem(position);
                mAreaColumns.get(mCurrentColumn).choiced = mChoicedArea;
                mAdapter.notifyDataSetChanged();

                loadData();
            }
        });

    }
}
