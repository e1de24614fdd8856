/*
 * Lists the user's own questions in pages of 10, fetched with Service.myQuestions inside a
 * pull-to-refresh list. onCreate builds the list, shows a loading indicator and calls loadData;
 * pulling down reloads from page 1 and pulling up fetches the next page. mPageIndex and mQuestions
 * are shared between the adapter and the response callbacks: page 1 replaces the rows, later pages
 * are appended, and reaching maxPage turns load-more off. On failure the page counter moves back,
 * or the screen closes if nothing was ever loaded, and tapping a row opens QuestionDetailActivity
 * with that row's id.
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

public class MyQuestionActivity extends BaseActivity {
    private PullToRefreshLayout mRefreshView = null;
    private PullableListView mListView = null;
    private BaseAdapter mAdapter = null;
    /**
     * Last page number requested; starts at 0 so the first loadMore asks for page 1.
     */
    private int mPageIndex = 0;
    /**
     * Rows from every page loaded so far; the adapter reads this list directly.
     */
    private ArrayList<JSONObject> mQuestions = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_question_my);
        setTitle("我的提问", true);

        initListView();

        LoadIndicator.showLoading(this);
        loadData();
    }

    private void initListView() {
        mRefreshView = (PullToRefreshLayout) findViewById(R.id.refreshView);
        mListView = (PullableListView) findViewById(R.id.listView);

        mAdapter = new BaseAdapter() {
            private LayoutInflater mInflater = LayoutInflater.from(MyQuestionActivity.this);

            @Override
            public int getCount() {
                return mQuestions.size();
            }

            @Override
            public Object getItem(int position) {
                return mQuestions.get(position);
            }

            // All rows report id 0; clicks look up the question by position and its JSON "id".
            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused, so every field below is rewritten for the new
                // position.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listitem_my_question_item, null);
                }

                // Any missing key or wrong JSON type is caught here, leaving the rest of that row
                // as it was.
                try {
                    JSONObject dataItem = mQuestions.get(position);
                    Sketch.set_tv(convertView, R.id.model, dataItem, "carName");
                    Sketch.set_tv(convertView, R.id.question, dataItem, "content");
                    Sketch.set_tv(convertView, R.id.count, dataItem, "answerCount");
                    // "time" must be readable as a long for Utils.formatDate.
                    Sketch.set_tv(convertView, R.id.time, Utils.formatDate(dataItem.getLong("time")));

                    // "F" means no answer has been accepted yet
                    boolean adopted = !dataItem.getString("accept").equals("F");
                    // Updated for both outcomes so a recycled row does not keep an earlier row's
                    // accepted-answer panel.
                    Sketch.set_visible(convertView, adopted, R.id.adopted_panel);
                    if (adopted) {
                        JSONObject acceptContent = dataItem.getJSONObject("acceptContent");
                        Sketch.set_tv(convertView, R.id.answerUser, acceptContent, "userName");
                        Sketch.set_civ(convertView, R.id.answerAvatar, acceptContent, "img");

                        // Only text longer than five characters that starts with "[iMg]" is
                        // replaced; "[iMg]" on its own, length 5, is shown unchanged.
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
                    JSONObject dataItem = (JSONObject) adapterView.getAdapter().getItem(i);

                    Intent intent = new Intent(MyQuestionActivity.this, QuestionDetailActivity.class);
                    // Passes true under the key "myQuesiton", where HotQuestionActivity passes
                    // false.
                    intent.putExtra("myQuesiton", true);
                    // A row without an int "id" throws, the exception is caught and no screen
                    // opens.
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

        // loadData, called next from onCreate, sets this back to true before the first request is
        // sent.
        mRefreshView.setAllowLoadmore(false);
    }

    /**
     * Full reload: resets the page to 0 so loadMore's pre-increment requests page 1, then
     * re-enables load-more. The rows are replaced when page 1 arrives, so a failed reload keeps them.
     */
    private void loadData() {
        mPageIndex = 0;
        mRefreshView.setAllowLoadmore(true);

        loadMore();
    }

    private void loadMore() {
        // The page number is incremented before the call, so after page 2 has loaded a pull-up
        // requests page 3 with a page size of 10.
        Service.myQuestions(
                ++mPageIndex,
                10,
                this,
                new JsonInvoke.OnResultListener() {
                    @Override
                    public void onOK(JSONObject object, Object tag) {
                        try {
                            // With maxPage 2, page 2 arriving disables load-more; a response
                            // without "page" skips both the clear and the append.
                            int maxPage = object.getJSONObject("page").getInt("maxPage");
                            if (mPageIndex >= maxPage) mRefreshView.setAllowLoadmore(false);

                            // Clearing only when page 1 arrives keeps the old rows on screen until
                            // their replacement is ready.
                            if (mPageIndex == 1) mQuestions.clear();
                            JSONArray jarray = object.getJSONArray("data");
                            for (int i = 0; i < jarray.length(); i++)    {
                                JSONObject dataItem = jarray.getJSONObject(i);
                                mQuestions.add(dataItem);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Reached even after a parse error, so the gestures always finish and the
                        // indicator is hidden.
                        mAdapter.notifyDataSetChanged();
                        mRefreshView.loadmoreFinish();
                        mRefreshView.refreshFinish();

                        LoadIndicator.hideLoading(MyQuestionActivity.this);
                    }

                    @Override
                    public void onNG(int errCode, String errMsg) {
                        ToastEx.makeText(MyQuestionActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                        // With no rows loaded the screen closes instead of staying empty.
                        if (mQuestions.size() < 1)
                            finish();
                        else {
                            // Rolls the counter back so the next pull-up asks for the page that
                            // failed again.
                            mPageIndex -= 1;
                            mAdapter.notifyDataSetChanged();
                            // Both gestures are finished with FAIL because this callback cannot
                            // tell which one started the request.
                            mRefreshView.loadmoreFinish(PullToRefreshLayout.FAIL);
                            mRefreshView.refreshFinish(PullToRefreshLayout.FAIL);
                        }
                    }
                });
    }
}
