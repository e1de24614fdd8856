/*
 * Collects a star rating and a written review for one answer, identified by the "answerId" extra,
 * and sends them with Service.adoptAnswer. doSubmit checks both inputs, shows a wait dialog and
 * submits. On success it sets RESULT_OK and closes; on failure it shows the server's message and
 * leaves the form open for another try.
 */
package com.ixvabex.imoce.question;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;

import org.json.JSONObject;

public class QuestionAdoptActivity extends BaseActivity {
    /**
     * Read from the launching intent; a Bundle without "answerId" yields 0.
     */
    private int mAnswerId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_question_adopt);

        try {
            // With no extras getExtras() returns null, the call throws, and the screen closes.
            mAnswerId = getIntent().getExtras().getInt("answerId");
        } catch(Exception e)    {
            e.printStackTrace();
            finish();
        }

        setTitle("采纳答案", true);
    }

    /**
     * Has the public void (View) signature that android:onClick handlers use.
     */
    public void doSubmit(View button) {
        float rating = ((RatingBar)findViewById(R.id.rating)).getRating();
        String content = Sketch.get_tv(this, R.id.content).trim();

        // Checks run in order, so at most one toast appears; a rating under 0.1, such as zero
        // stars, counts as no rating.
        if (rating < 0.1)
            ToastEx.makeText(this, "请评分!", Toast.LENGTH_SHORT).show();
        else if (StrUtil.isBlank(content))
            ToastEx.makeText(this, "请输入评价内容!", Toast.LENGTH_SHORT).show();
        else    {
            // The dialog is dismissed in both callbacks.
            final Dialog waiting = Utility.showWait(this);
            // The rating is scaled by 100 and truncated, so 3.5 stars is sent as 350 and 4 stars
            // as 400.
            Service.adoptAnswer(
                    mAnswerId,
                    (int)(100 * rating),
                    content,
                    this,
                    new JsonInvoke.OnResultListener() {
                        @Override
                        public void onOK(JSONObject object, Object tag) {
                            ToastEx.makeText(QuestionAdoptActivity.this, "提交评价成功！", Toast.LENGTH_SHORT).show();
                            // Set before finish so the calling screen receives RESULT_OK.
                            setResult(RESULT_OK);
                            waiting.dismiss();
                            finish();
                        }

                        @Override
                        public void onNG(int errCode, String errMsg) {
                            ToastEx.makeText(QuestionAdoptActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                            waiting.dismiss();
                        }
                    });
        }
    }
}
