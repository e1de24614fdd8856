/*
 * Shows a paged, pull-to-refresh list of questions fetched with Service.allQuestions. onCreate
 * builds the list, shows a loading indicator and calls loadData. Pulling down calls loadData and
 * pulling up calls loadMore. mPageIndex and mQuestions are shared between the adapter and the
 * response callbacks: each page that arrives is appended, page 1 clears the list first, and
 * reaching maxPage turns load-more off. A failed request moves the page counter back, or closes
 * the screen when no rows were ever loaded, and tapping a row opens QuestionDetailActivity with
 * that row's id.
 */
package com.ixvabex.imoce.question;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.pullable.PullableListView;
import com.valrivio.uiparts.textview.LinkedTextView;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotQuestionActivity extends BaseActivity {
    private PullToRefreshLayout mRefreshView = null;
    private PullableListView mListView = null;
    private BaseAdapter mAdapter = null;
    /**
     * Last page number requested, 0 before any request, so the next loadMore asks for page 1.
     */
    private int mPageIndex = 0;
    /**
     * Rows from every page loaded so far, in arrival order; the adapter reads this list directly,
     * and changes show only after notifyDataSetChanged.
     */
    private ArrayList<JSONObject> mQuestions = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_question_hot);
        setTitle("热门问题", true);

        initListView();

        LoadIndicator.showLoading(this);
        loadData();
    }

    private void initListView() {
        mRefreshView = (PullToRefreshLayout) findViewById(R.id.refreshView);
        mListView = (PullableListView) findViewById(R.id.listView);

        mAdapter = new BaseAdapter() {
            // Created once per adapter and reused for every row that is inflated.
            private LayoutInflater mInflater = LayoutInflater.from(HotQuestionActivity.this);

            @Override
            public int getCount() {
                return mQuestions.size();
            }

            @Override
            public Object getItem(int position) {
                return mQuestions.get(position);
            }

            @Override
            public long getItemId(int i) {
                // Every row reports id 0; the click handler uses the position and the JSON "id"
                // instead.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as is, so every field below is overwritten on each
                // call.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listitem_question_item, null);
                }

                // A missing key or wrong type throws a JSONException that is caught here, so the
                // remaining fields of that row keep whatever they held before.
                try {
                    JSONObject dataItem = mQuestions.get(position);
                    Sketch.set_tv(convertView, R.id.username, dataItem, "userName");
                    Sketch.set_civ(convertView, R.id.avatar, dataItem, "icon");
                    Sketch.set_tv(convertView, R.id.model, dataItem, "carName");
                    Sketch.set_tv(convertView, R.id.question, dataItem, "content");
                    Sketch.set_tv(convertView, R.id.count, dataItem, "answerCount");
                    // "time" must be a number readable as a long; it is passed to Utils.formatDate
                    // before being shown.
                    Sketch.set_tv(convertView, R.id.time, Utils.formatDate(dataItem.getLong("time")));

                    // "F" means no answer has been accepted yet
                    boolean adopted = !dataItem.getString("accept").equals("F");
                    // Set on every call, for both true and false, so a recycled row that showed an
                    // accepted answer does not keep the panel.
                    Sketch.set_visible(convertView, adopted, R.id.adopted_panel);
                    if (adopted) {
                        JSONObject acceptContent = dataItem.getJSONObject("acceptContent");
                        Sketch.set_tv(convertView, R.id.answerUser, acceptContent, "userName");
                        Sketch.set_civ(convertView, R.id.answerAvatar, acceptContent, "img");

                        // The placeholder check needs more than five characters, so "[iMg]http..."
                        // becomes "[图片]" while a bare "[iMg]" of length 5 is shown as it is.
                        String content = acceptContent.getString("content");
                        // image answers are shown as a short placeholder
                        if (content.length() > 5 && content.substring(0, 5).equals("[iMg]"))
                            content = "[图片]";

                        LinkedTextView textView = (LinkedTextView) convertView.findViewById(R.id.answer);
                        textView.setFormattedText(content);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return convertView;
            }
        };
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The adapter returns the JSONObject from mQuestions at position i.
                    JSONObject dataItem = (JSONObject) adapterView.getAdapter().getItem(i);

                    Intent intent = new Intent(HotQuestionActivity.this, QuestionDetailActivity.class);
                    // Passes false under the key "myQuesiton"; MyQuestionActivity passes true
                    // under the same key.
                    intent.putExtra("myQuesiton", false);
                    // If the row has no int "id" the exception is caught and no screen opens.
                    intent.putExtra("questionId", dataItem.getInt("id"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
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
    }

    /**
     * Full reload: resets the page counter to 0 so that loadMore's pre-increment requests page 1;
     * the rows are replaced when page 1 arrives, so a failed reload keeps them. Load-more is
     * re-enabled here because reaching the last page turns it off.
     */
    private void loadData() {
        mPageIndex = 0;
        mRefreshView.setAllowLoadmore(true);

        loadMore();
    }

    private void loadMore() {
        // Pre-incremented so the callback sees the page that was requested; after two pages have
        // loaded, mPageIndex is 2 and a pull-up asks for page 3.
        Service.allQuestions(
                ++mPageIndex,
                this,
                new JsonInvoke.OnResultListener() {
                    @Override
                    public void onOK(JSONObject object, Object tag) {
                        try {
                            // With maxPage 3, the response to page 3 turns load-more off; if
                            // "page" is missing, the exception skips both the clear and the append
                            // below.
                            int maxPage = object.getJSONObject("page").getInt("maxPage");
                            if (mPageIndex >= maxPage) mRefreshView.setAllowLoadmore(false);

                            // Clearing only when page 1 arrives swaps the rows in one step, so the
                            // list is never empty while a reload is in flight.
                            if (mPageIndex == 1) mQuestions.clear();
                            JSONArray jarray = object.getJSONArray("data");
                            for (int i = 0; i < jarray.length(); i++) {
                                JSONObject dataItem = jarray.getJSONObject(i);
                                mQuestions.add(dataItem);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Runs even when parsing failed, so the pull gestures always end and the
                        // loading indicator is hidden.
                        mAdapter.notifyDataSetChanged();
                        // Both finish calls are made because the callback cannot tell whether a
                        // pull-down or a pull-up started the request.
                        mRefreshView.loadmoreFinish();
                        mRefreshView.refreshFinish();

                        LoadIndicator.hideLoading(HotQuestionActivity.this);
                    }

                    @Override
                    public void onNG(int errCode, String errMsg) {
                        ToastEx.makeText(HotQuestionActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                        // With no rows there is nothing to fall back on, so the screen closes
                        // after the toast.
                        if (mQuestions.size() < 1)
                            finish();
                        else {
                            // Moves the counter back so the next pull-up retries the same page; if
                            // page 3 fails, mPageIndex returns to 2 and the next request is page 3
                            // again.
                            mPageIndex -= 1;
                            mAdapter.notifyDataSetChanged();
                            // FAIL is passed to finish calls only on this failure path,
                            // while onOK uses the no-argument form.
                            mRefreshView.loadmoreFinish(PullToRefreshLayout.FAIL);
                            mRefreshView.refreshFinish(PullToRefreshLayout.FAIL);
                        }
                    }
                });
    }
}
