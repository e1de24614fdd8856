/*
 * Edits one user profile field, set up entirely by the launching intent's extras: title, hint,
 * current value, server key, type and a multi-line flag. On submit the text is trimmed and checked
 * for blank. For the email type only, it is also checked for address format. It is then sent with
 * Service.updateUserInfo under the given key. Success posts a UserEvent with reason Info on the
 * default bus, returns RESULT_OK and closes the screen, while failure only shows the reason.
 */
package com.ixvabex.imoce.self;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.user.UserEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UpdateActivity extends BaseActivity {
	
	/**
	 * These are the values of the "type" extra. Only UpdateType_Email adds a check in doRight; the
	 * other types are submitted after the blank check alone.
	 */
	public static final int UpdateType_Email		= 1;
	public static final int UpdateType_Qq			= 2;
	public static final int UpdateType_Nickname		= 3;
	
	private EditText mText			= null;
	private String mUpdateKey		= null;
	private int mUpdateType			= 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self_update);
		
		mText = (EditText)findViewById(R.id.text);
		
		// If the launch carries no extras, getExtras() returns null and the lookup throws. The
		// catch then finishes the screen at once, before any field is shown.
		try {
			String title = getIntent().getExtras().getString("title");
			String hint = getIntent().getExtras().getString("hint");
			String value = getIntent().getStringExtra("value");
			mUpdateKey = getIntent().getExtras().getString("key");
			boolean multiLine = getIntent().getBooleanExtra("multiLine", false);
			
			setTitle(title, true, "确认修改");
			
			mText.setHint(hint);
			mText.setText(value);
			
			mUpdateType = getIntent().getIntExtra("type", 0);
			
			if ( multiLine ) {
				mText.setMaxLines(5);
			}
		} catch ( Exception ex ) {
			ex.printStackTrace();
			finish();
		}
	}
	
	@Override
	public void doRight(View v) {
		String text = mText.getText().toString().trim();
		if ( StrUtil.isBlank(text) ) {
			ToastEx.makeText(this, "内容不能为空！", Toast.LENGTH_SHORT).show();
			return;
		} else if ( mUpdateType == UpdateType_Email ) {
			if ( !Utility.isEmail(text) ) {
				ToastEx.makeText(this, "请输入正确的电子邮箱地址！", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		Service.updateUserInfo(mUpdateKey, text, this, new JsonInvoke.OnResultListener() {

			@Override
			public void onOK(JSONObject result, Object tag) {
				EventBus.getDefault().post(new UserEvent(UserEvent.EventReason.Info, null));
				
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onNG(int errCode, String reason) {
				ToastEx.makeText(UpdateActivity.this, reason, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
