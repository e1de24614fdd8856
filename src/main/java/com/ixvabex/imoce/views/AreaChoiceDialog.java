/*
 * Lets the user drill down through a hierarchy of areas in a dialog at the bottom of the screen,
 * one column per level, and reports the final pick to a listener. Each tap in the grid stores the
 * item as its column's choice and calls loadData with that item's code. A non-empty reply becomes
 * the next column and a new tab. An empty reply, or a failed request after a pick, ends the walk
 * through onNoData. mAreaColumns and mCurrentColumn are shared by the adapter, the tab bar and the
 * callbacks, so the grid shows whichever column mCurrentColumn points at.
 */
package com.ixvabex.imoce.views;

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
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.x;

public class AreaChoiceDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {
    /**
     * Receives the code of the last picked item and a title joined from the picks along the walk.
     */
    public interface OnAreaChoicedListener {
        void onChoiced(int areaId, String title);
    }

    private OnAreaChoicedListener mListener = null;
    /**
     * Last item tapped in any column. It stays null until the first tap, and the callbacks use
     * that to tell the initial load from a drill-down request.
     */
    private AreaItem mChoicedArea = null;
    private Context mContext = null;
    private View mContentView = null;
    private LayoutInflater mInflater = null;
    /**
     * One instance is shared as layout params by every tab radio button. Its side margins are set
     * to 10dp early in onCreate and then overwritten to 5dp before any tab is built.
     */
    private LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

    class AreaItem {
        String name;
        int code;
    }

    /**
     * One level of the hierarchy: the items loaded for it, the item picked in it (null until a
     * tap) and its own position in mAreaColumns, which lets a tab switch back to it.
     */
    class AreaColumn {
        ArrayList<AreaItem> items = new ArrayList<AreaItem>();
        AreaItem choiced = null;
        int index = -1;
    }

    ;
    /**
     * Columns run from the top level down. mCurrentColumn is the column shown in the grid; it is
     * -1 until the first reply arrives, which makes the adapter report zero items.
     */
    private ArrayList<AreaColumn> mAreaColumns = new ArrayList<AreaColumn>();
    private int mCurrentColumn = -1;

    private RadioGroup mRadioGroup = null;
    private ProgressBar mWaiting = null;

    private BaseAdapter mAdapter = null;

    public AreaChoiceDialog(Context context) {
        super(context, R.style.BottomDialog);
        mContext = context;
    }

    /**
     * Returns the dialog so the call can be chained onto the constructor before show().
     */
    public Dialog setListener(final OnAreaChoicedListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutParams.leftMargin = Utility.dip2px(mContext, 10);
        mLayoutParams.rightMargin = Utility.dip2px(mContext, 10);
        // 初始化界面数据
        mInflater = LayoutInflater.from(mContext);
        mContentView = mInflater.inflate(R.layout.dialog_choice_area, null);
        x.view().inject(this, mContentView);

        mRadioGroup = (RadioGroup) mContentView.findViewById(R.id.tabbar);
        mWaiting = (ProgressBar) mContentView.findViewById(R.id.progressBar);
        Sketch.set_click(mContentView, R.id.close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        setTitle(null);
        setContentView(mContentView);
        setCancelable(true);
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // Spans the full width with a height of three fifths of the screen; for example, a 1920px
        // screen gives 1152px. The y offset of a whole screen height moves the window down to the
        // bottom edge.
        wl.x = 0;
        wl.y = Utility.getScreenHeight(mContext);
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = Utility.getScreenHeight(mContext) * 3 / 5;
        window.setWindowAnimations(R.style.DialogBottomAnimate);
        onWindowAttributesChanged(wl);

        mLayoutParams.leftMargin = mLayoutParams.rightMargin = Utility.dip2px(mContext, 5);
        // The adapter must exist before loadData, because the reply handler calls
        // notifyDataSetChanged on it.
        initListView();
        loadData();
    }

    /**
     * Rebuilds the tab bar from scratch after each new column. There is one radio button per
     * column, labelled with its pick, or with a prompt while it has none.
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
            // Each tab is checked as it is added, so the group ends with the last one added, the
            // newest column, checked. The listener is attached only afterwards, and the isChecked
            // guard ignores tabs being unchecked, so building the bar causes no column switch.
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
        if (isChecked) {
            AreaColumn column = (AreaColumn) buttonView.getTag();
            mCurrentColumn = column.index;
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * The request uses the code picked in the current column as the parent, or 0 with column -1
     * for the top level. When mCurrentColumn is 0 or more its choice must already be set, as the
     * item click handler ensures.
     */
    private void loadData() {
        mWaiting.setVisibility(View.VISIBLE);
        Service.areaList(mCurrentColumn >= 0 ? mAreaColumns.get(mCurrentColumn).choiced.code : 0, mCurrentColumn, mContext, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, final Object tag) {
                try {
                    JSONArray body = result.getJSONArray("data");
                    int sz = body.length();
                    // An empty list means the picked item has no children, so the pick is final.
                    // Before any pick, an empty top level is shown as an error instead.
                    if (sz < 1) {
                        if (mChoicedArea != null)
                            onNoData();
                        else {
                            ToastEx.makeText(mContext, "未知错误！", Toast.LENGTH_SHORT).show();
                            mWaiting.setVisibility(View.GONE);
                        }
                        return;
                    }

                    // The tag is read as the column the request came from, so the reply fills the
                    // next one. For example, the first load with -1 fills column 0, and a pick in
                    // column 1 fills column 2.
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

                    // Drops columns at or past col before adding, so picking again in an earlier
                    // tab discards stale deeper levels. For example, with columns 0 to 2 and a new
                    // pick in column 0, col is 1, two columns are removed and the new one lands at
                    // index 1.
                    while (mAreaColumns.size() > col) {
                        mAreaColumns.remove(col);
                    }
                    mAreaColumns.add(column);
                    mWaiting.setVisibility(View.GONE);
                    mCurrentColumn = col;
                    mAdapter.notifyDataSetChanged();
                    updateTabbar();
                } catch (Exception e) {
                    // A malformed reply only hides the spinner and leaves the columns as they
                    // were.
                    mWaiting.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNG(int errCode, String errMsg) {
                if (mChoicedArea != null)
                    onNoData();
                else {
                    ToastEx.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
                    mWaiting.setVisibility(View.GONE);
                }
            }

            // Concatenates the picked names of the columns up to the one the pick was made in, e.g.
            // province then city, into the title; deeper columns from an earlier walk are left out.
            private void onNoData() {
                String title = "";
                // mCurrentColumn still points at the column of the last pick, since an empty or
                // failed reply never moves it. Every column up to it has a choice, because each
                // was loaded only after a pick in the one before.
                for (int i = 0; i <= mCurrentColumn; ++i) {
                    AreaColumn column = mAreaColumns.get(i);
                    title += column.choiced.name;
                }

                if (mListener != null)
                    mListener.onChoiced(mChoicedArea.code, title);
                dismiss();
            }
        });
    }


    private void initListView() {
        GridView gv = (GridView) mContentView.findViewById(R.id.gridView);
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Reports zero until the first column arrives, so the grid never reads an empty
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

                AreaItem item = mAreaColumns.get(mCurrentColumn).items.get(position);
                Sketch.set_tv(convertView, R.id.name, item.name);
                // The check mark is decided by identity, so only the very object stored as the
                // column's choice is marked.
                boolean checked = mAreaColumns.get(mCurrentColumn).choiced == item;
                Sketch.set_visible(convertView, R.id.checked, checked);

                return convertView;
            }
        };
        gv.setAdapter(mAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Records the pick both as the overall last choice and in the shown column, then
                // requests that item's children.
                mChoicedArea = (AreaItem) parent.getAdapter().getItem(position);
                mAreaColumns.get(mCurrentColumn).choiced = mChoicedArea;
                mAdapter.notifyDataSetChanged();

                loadData();
            }
        });

    }
}
