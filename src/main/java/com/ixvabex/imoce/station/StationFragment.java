/*
 * Shows a paged list of stations near the device's location, fetched from Service.stationList and
 * narrowed by an area code and a station type. Two filter buttons share one drop-down panel that
 * holds either the area chooser or the type list. toggleFilterPanel animates that panel open or
 * closed and remembers in mCurrentFilterView which button opened it. A filter change or a
 * pull-down calls loadData, which resets paging, clears mStations, bumps mLoadSeq and asks for
 * page one through loadMore; a pull-up calls loadMore for the next page. Replies append to
 * mStations, which backs mAdapter, and replies tagged with an older mLoadSeq are dropped.
 */
package com.ixvabex.imoce.station;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Drawables;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.pullable.PullableListView;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.Application;
import com.ixvabex.imoce.BaseFragment;
import com.ixvabex.imoce.MainActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.views.CityChoiceLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StationFragment extends BaseFragment<MainActivity> {

    /**
     * Labels for the type list; entry i pairs with StationsTypeIds[i], and mFilterType indexes
     * both, so the two arrays must keep the same length and order.
     */
    private static final String[] StationTypes = {"全部", "快修店", "维修厂", "5S店"};
    /**
     * The type value sent to Service.stationList, picked by mFilterType in loadMore.
     */
    private static final String[] StationsTypeIds = {"", "00", "01", "02"};
    private ListView mTypeListView = null;
    private View mFilterPanel = null;
    private int mContentPanelHeight = 0;
    private Drawable mUpArrow = null;
    private Drawable mDownArrow = null;
    /**
     * Area code passed to the query; it stays 0 until CityChoiceLayout reports a choice, and only
     * a different code triggers a reload.
     */
    private int mAreaId = 0;
    private Button mBtnFilterArea = null;
    private Button mBtnFilterType = null;
    /**
     * The filter button that last opened the panel; toggleFilterPanel compares against it to
     * choose between closing and switching content.
     */
    private View mCurrentFilterView = null;
    private int mFilterType = 0;
    private BaseAdapter mTypeAdapter = null;
    private PullToRefreshLayout mRefreshView = null;
    private PullableListView mListView = null;
    private BaseAdapter mAdapter = null;
    /**
     * Last page requested; loadMore pre-increments it, so the first request after loadData asks
     * for page 1, and onNG decrements it so a failed page is asked for again.
     */
    private int mPageIndex = 0;
    /**
     * Reload generation; each loadMore captures it, and its callbacks return early if loadData has
     * bumped it since, so a late reply for old filters cannot land in the new list.
     */
    private int mLoadSeq = 0;
    private ArrayList<JSONObject> mStations = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragment = inflater.inflate(R.layout.fragment_station, container, false);
        setTitle("门店", false, null, R.drawable.station_gps_icon);

        mTypeListView = (ListView)mFragment.findViewById(R.id.typeList);
        mFilterPanel = mFragment.findViewById(R.id.filter_panel);

        // The single handler dispatches by view id to the area or the type filter.
        Sketch.set_click(mFragment, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.filterArea) onFilterArea(v);
                if(v.getId() == R.id.filterType) onFilterType(v);
            }
        }, R.id.filterArea, R.id.filterType);
        mBtnFilterArea = (Button)mFragment.findViewById(R.id.filterArea);
        mBtnFilterType = (Button)mFragment.findViewById(R.id.filterType);

        initListView();
        initTypeListView();

        // Shown before the first load; both onOK and onNG hide it again.
        LoadIndicator.showLoading(mFragment);
        loadData();

        mDownArrow = Drawables.getDrawable(mActivity, R.drawable.station_down_arrow);
        mUpArrow = Drawables.getDrawable(mActivity, R.drawable.station_up_arrow);
        Sketch.set_click(mFilterPanel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same collapse as in toggleFilterPanel, run when the panel area
                // itself is tapped; the open filter's arrow points down again.
                ((Button)mCurrentFilterView).setCompoundDrawables(null, null, mDownArrow, null);
                // Y scales from 1 to 0 around the top edge (pivotY 0), so the panel shrinks
                // upward; X stays 1, so pivotX has no effect. With fillAfter false the view snaps
                // back to full size when the animation ends, which is why onAnimationEnd must set
                // it GONE.
                ScaleAnimation animation = new ScaleAnimation(1, 1, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 1, ScaleAnimation.RELATIVE_TO_SELF, 0);
                animation.setDuration(300);
                animation.setFillAfter(false);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mFilterPanel.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // Cancels any open or close still running so this animation replaces it.
                mFilterPanel.clearAnimation();
                mFilterPanel.setAnimation(animation);
                animation.start();
            }
        });

        CityChoiceLayout areaLayout = (CityChoiceLayout)mFragment.findViewById(R.id.area_panel);
        areaLayout.setListener(new CityChoiceLayout.OnAreaChoicedListener() {
            @Override
            public void onChoiced(int code, String name) {
                // Picking the area that is already set skips the reload but still closes the
                // panel.
                if(code != mAreaId){
                    mAreaId = code;
                    loadData();
                    Sketch.set_tv(mFragment, R.id.filterArea, name);
                }
                // The area button is the current filter view while the area panel is open, so this
                // takes the closing branch of toggleFilterPanel.
                toggleFilterPanel(mBtnFilterArea);
                mBtnFilterArea.setCompoundDrawables(null, null, mDownArrow, null);
            }
        });

        mContentPanelHeight = Utility.getHeight(mActivity, mFilterPanel);
        return mFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the fragment resets the filter UI to closed: both panel contents hidden,
        // both arrows down, and the panel hidden without animation.
        Sketch.set_visible(mFragment, R.id.area_panel, false);
        Sketch.set_visible(mFragment, R.id.typeList, false);
        mBtnFilterArea.setCompoundDrawables(null, null, mDownArrow, null);
        mBtnFilterType.setCompoundDrawables(null, null, mDownArrow, null);
        if(mFilterPanel.getVisibility() != View.GONE){
            // Stops a pending close first so its end callback does not run after the panel is
            // already hidden.
            mFilterPanel.clearAnimation();
            mFilterPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * The type arrow is reset because the panel may switch straight from type to area while
     * staying open.
     */
    private void onFilterArea(View v) {
        Sketch.set_visible(mFragment, R.id.area_panel, true);
        Sketch.set_visible(mFragment, R.id.typeList, false);
        mBtnFilterType.setCompoundDrawables(null, null, mDownArrow, null);
        toggleFilterPanel(v);
    }

    private void onFilterType(View v) {
        Sketch.set_visible(mFragment, R.id.area_panel, false);
        Sketch.set_visible(mFragment, R.id.typeList, true);
        mBtnFilterArea.setCompoundDrawables(null, null, mDownArrow, null);
        toggleFilterPanel(v);
    }

    /**
     * Three cases: panel visible and v already current closes it; panel hidden opens it for v;
     * panel visible for the other button keeps it visible, makes v current and replays the open
     * animation over the new content. Example: with the type list open, tapping Area makes
     * onFilterArea swap the content, then v differs from mCurrentFilterView, so the panel grows
     * again rather than closing.
     */
    private void toggleFilterPanel(View v){
        if(v == null) return;
        ScaleAnimation animation;
        if(mFilterPanel.getVisibility()==View.VISIBLE && v== mCurrentFilterView){
            ((Button)v).setCompoundDrawables(null, null, mDownArrow, null);
            animation = new ScaleAnimation(1, 1, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 1, ScaleAnimation.RELATIVE_TO_SELF, 0);
            animation.setDuration(300);
            animation.setFillAfter(false);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFilterPanel.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }else{
            mCurrentFilterView = v;
            ((Button)v).setCompoundDrawables(null, null, mUpArrow, null);
            mFilterPanel.setVisibility(View.VISIBLE);
            // Y grows from 0 to 1 from the top edge; visibility is set first so the panel is drawn
            // while it grows.
            animation = new ScaleAnimation(1, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 1, ScaleAnimation.RELATIVE_TO_SELF, 0);
            animation.setDuration(300);
            animation.setFillAfter(false);
        }
        mFilterPanel.clearAnimation();
        mFilterPanel.setAnimation(animation);
        animation.start();
    }

    private void initTypeListView(){
        // getItem returns the position boxed as an Integer, which onItemClick unboxes back into
        // the type index.
        mTypeAdapter = new BaseAdapter() {
            private LayoutInflater mInflater = LayoutInflater.from(mActivity);
            @Override
            public int getCount() {
                return StationTypes.length;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView == null){
                    convertView = mInflater.inflate(R.layout.listitem_type_filter, null);
                }
                Sketch.set_tv(convertView, R.id.name, StationTypes[position]);
                // Only the row at mFilterType gets the checked icon and darker background;
                // notifyDataSetChanged after a pick redraws the rows so the mark moves.
                Sketch.set_iv(convertView, R.id.check, position!=mFilterType? R.drawable.decorate_unchecked : R.drawable.decorate_checked);
                Sketch.set_bg(convertView, position!=mFilterType? R.drawable.selector_ffffff_f2f2f2 : R.drawable.selector_eeeeee_f2f2f2);
                return convertView;
            }
        };
        mTypeListView.setAdapter(mTypeAdapter);
        mTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // After storing the index, the button label is updated, the list redrawn, stations
                // reloaded, and the panel closed, since the type button is the current filter
                // view.
                int index = (Integer)((Adapter)parent.getAdapter()).getItem(position);
                mFilterType = index;
                Sketch.set_tv(mFragment, R.id.filterType, StationTypes[index]);
                mTypeAdapter.notifyDataSetChanged();
                loadData();
                toggleFilterPanel(mBtnFilterType);
                mBtnFilterType.setCompoundDrawables(null, null, mDownArrow, null);
            }
        });
    }

    /**
     * Must run before the first loadData, which uses mAdapter and mRefreshView.
     */
    private void initListView(){
        mRefreshView = (PullToRefreshLayout)mFragment.findViewById(R.id.refreshView);
        mListView = (PullableListView)mFragment.findViewById(R.id.listView);

        mAdapter = new BaseAdapter() {

            private LayoutInflater mInflater = LayoutInflater.from(mActivity);

            @Override
            public int getCount() {
                return mStations.size();
            }

            @Override
            public Object getItem(int position) {
                return mStations.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows come back with the previous station's contents, so each field is
                // set again on every call.
                if(convertView == null){
                    convertView = mInflater.inflate(R.layout.listitem_station_item, null);
                }
                try {
                    JSONObject station = mStations.get(position);
                    Sketch.set_niv(convertView, R.id.avatar, station, "img");
                    Sketch.set_tv(convertView, R.id.name, station, "name");
                    Sketch.set_tv(convertView, R.id.addr, station, "address");
                    // getInt and getDouble throw JSONException when a key is missing or not
                    // numeric; the catch below logs it and returns the row as far as it was
                    // filled.
                    int type = station.getInt("type");
                    // Types 0 and 1 have their own icons; every other value, 2 included, uses the
                    // last icon.
                    switch(type){
                        case 0:
                            Sketch.set_iv(convertView, R.id.type, R.drawable.station_type_rapid);
                            break;
                        case 1:
                            Sketch.set_iv(convertView, R.id.type, R.drawable.station_type_repair);
                            break;
                        default:
                            Sketch.set_iv(convertView, R.id.type, R.drawable.station_type_5s);
                            break;
                    }
                    double meter = station.getDouble("range");
                    String distance;
                    // Values above 1500 show as kilometres with one decimal, others as whole
                    // metres: 2380 gives "2.4KM", 1500 gives "1500M", 850.4 gives "850M".
                    // String.format uses the default locale, so the decimal mark can vary.
                    if(meter>1500)
                        distance = String.format("%.1fKM",  meter/1000);
                    else
                        distance = String.format("%.0fM",  meter);
                    Sketch.set_tv(convertView, R.id.distance,distance);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                return convertView;
            }

        };
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The adapter item is the station JSONObject; if its id is missing the
                    // exception is logged and no activity starts.
                    JSONObject station = (JSONObject) ((Adapter) parent.getAdapter()).getItem(position);
                    Intent intent = new Intent(mActivity, DetailActivity.class);
                    intent.putExtra("stationId", station.getInt("id"));
                    startActivity(intent);
                }catch (Exception ex){
                    ex.printStackTrace();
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
        // Load-more stays off until loadData turns it on for the first request.
        mRefreshView.setAllowLoadmore(false);
    }


    private void loadData(){
        // The page resets and the sequence is bumped before clearing, so in-flight replies for the
        // old list are ignored; notifying the adapter empties the visible list at once.
        mPageIndex = 0;
        ++mLoadSeq;
        mStations.clear();
        mAdapter.notifyDataSetChanged();
        // Re-enabled on every reload; onOK turns it off again once the last page arrives.
        mRefreshView.setAllowLoadmore(true);
        loadMore();
    }

    private void loadMore(){
        // Longitude and latitude come from the location held by Application and go out with the
        // page, area code and type value.
        Application app = (Application) mActivity.getApplication();
        AMapLocation location = app.getLocation();
        final int seq = mLoadSeq;
        Service.stationList(location.getLongitude(), location.getLatitude(), ++mPageIndex, mAreaId, StationsTypeIds[mFilterType], mActivity, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                if (seq != mLoadSeq) return; // a reply for the list before the last reload
                try {
                    JSONObject page = result.getJSONObject("page");
                    int maxPage = page.getInt("maxPage");
                    // Turns off load-more once the last page is in; with maxPage 3, the third
                    // reply leaves mPageIndex at 3, and 3 >= 3 disables it.
                    if (mPageIndex >= maxPage) {
                        mRefreshView.setAllowLoadmore(false);
                    }
                    JSONArray datas = result.getJSONArray("data");
                    for (int i = 0; i < datas.length(); i++) {
                        JSONObject data = datas.getJSONObject(i);
                        mStations.add(data);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                // Runs even when parsing threw, so rows added before the failure stay; exactly one
                // of the empty view and the list is visible.
                Sketch.set_visible(mFragment, R.id.nothing,  mStations.size()==0);
                Sketch.set_visible(mListView,  mStations.size() > 0);
                mAdapter.notifyDataSetChanged();
                // Both finish calls are made because this one callback serves both pull-down
                // refresh and pull-up load-more.
                mRefreshView.loadmoreFinish();
                mRefreshView.refreshFinish();
                LoadIndicator.hideLoading(mFragment);
            }


            @Override
            public void onNG(int errCode, String reason) {
                if (seq != mLoadSeq) return;
                // -2: no data
                if(errCode != JsonInvoke.ENO_NoData) {
                    ToastEx.makeText(mActivity, reason, Toast.LENGTH_SHORT).show();
                }else{
                    Sketch.set_visible(mFragment, R.id.nothing,  mStations.size()==0);
                    Sketch.set_visible(mListView,  mStations.size() > 0);
                }
                // Undoes the increment in loadMore, so the next load-more asks for the same page.
                --mPageIndex;
                mAdapter.notifyDataSetChanged();
                // FAIL passed to the finish calls marks the load as unsuccessful, unlike
                // the calls with no argument in onOK.
                mRefreshView.loadmoreFinish(PullToRefreshLayout.FAIL);
                mRefreshView.refreshFinish(PullToRefreshLayout.FAIL);
                LoadIndicator.hideLoading(mFragment);
            }
        });
    }

    @Override
    public void doRight(View v) {
        // Opens GDMapActivity through Actions.startActivity, passing only the activity and the
        // class.
        Actions.startActivity(mActivity, GDMapActivity.class);
    }
}
