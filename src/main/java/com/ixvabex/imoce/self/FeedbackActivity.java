/*
 * Sends the user's free-text feedback to the server. doRight, the title bar's right button, reads
 * and trims the text and rejects blank input. Otherwise it shows a waiting dialog and calls
 * Service.feedback. On success it thanks the user and closes the screen. On failure it shows the
 * server's reason and leaves the screen open so the user can try again.
 */
package com.ixvabex.imoce.self;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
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

public class FeedbackActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self_feedback);
		setTitle("意见反馈", true, "提交");
	}

	@Override
	public void doRight(View v) {
		String content = Sketch.get_tv(this, R.id.content).trim();
		if ( StrUtil.isBlank(content) ) {
			ToastEx.makeText(this, "请输入反馈内容！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Both callbacks dismiss this dialog, so it is cleared whether the request succeeds or
		// fails.
		final Dialog waiting = Utility.showWait(this);
		
		Service.feedback(content, this, new JsonInvoke.OnResultListener() {

			@Override
			public void onOK(JSONObject result, Object tag) {
				ToastEx.makeText(FeedbackActivity.this, "感谢您的宝贵意见！", Toast.LENGTH_SHORT).show();
				waiting.dismiss();
				finish();
			}

			@Override
			public void onNG(int errCode, String reason) {
				ToastEx.makeText(FeedbackActivity.this, reason, Toast.LENGTH_SHORT).show();
				waiting.dismiss();
			}
		});
	}

}
