/*
 * Logs a user in with a phone number and a code sent by the server, with both requests keyed to
 * one device id kept in preferences. The send button only asks for a code. The submit button
 * checks both fields and, on success, hands the token and user id to Application.afterLogin. It
 * then opens the main screen when no other screen is left in the task, reports RESULT_OK and
 * finishes. When the server refuses a request, its reason is shown in a toast.
 */
package com.ixvabex.imoce.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.Application;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.MainActivity;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.User;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Login by phone and the code the server sends to it.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Device id sent with both the code request and the login; it is set in onCreate before the
     * buttons are bound.
     */
    private String mUuid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("登录", !isTaskRoot());

        // The code is sent for this device id and checked against it at login.
        mUuid = Utility.readPreference(this, new String[]{"uuid"})[0];
        // A new id is generated only when the stored value is blank, so every later launch reuses
        // the stored one.
        if (StrUtil.isBlank(mUuid)) {
            mUuid = UUID.randomUUID().toString();
            Utility.savePreference(this, new String[]{"uuid"}, new String[]{mUuid});
        }

        Sketch.set_click(this, R.id.login_send, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSend();
            }
        });
        Sketch.set_click(this, R.id.login_submit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
    }

    /**
     * Requires a non-blank, trimmed phone number; the code field is not read here.
     */
    private void doSend() {
        String mobile = Sketch.get_tv(this, R.id.login_mobile).trim();
        if (StrUtil.isBlank(mobile)) {
            ToastEx.makeText(this, "请输入手机号！", Toast.LENGTH_SHORT).show();
            return;
        }
        User.sendCode(mUuid, mobile, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                ToastEx.makeText(LoginActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(LoginActivity.this, reason, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Both trimmed fields must be non-blank before the request goes out. mobile is final because
     * the success callback passes it on to afterLogin.
     */
    private void doLogin() {
        final String mobile = Sketch.get_tv(this, R.id.login_mobile).trim();
        String code = Sketch.get_tv(this, R.id.login_code).trim();
        if (StrUtil.hasBlank(mobile, code)) {
            ToastEx.makeText(this, "请输入手机号和验证码！", Toast.LENGTH_SHORT).show();
            return;
        }
        User.userLogin(mUuid, mobile, code, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                // A reply lacking data, token or userId throws here, which shows a failure toast
                // and leaves the screen open.
                try {
                    JSONObject data = result.getJSONObject("data");
                    Application.afterLogin(LoginActivity.this, mobile, data.getString("token"), data.getString("userId"));
                } catch (Exception ex) {
                    ToastEx.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // After a logout the login screen is all that is left of the app.
                if (isTaskRoot()) {
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                }
                // Lets a caller that started this screen for a result, as shouldShowLogin does
                // with a non-zero request code, see that login succeeded.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(LoginActivity.this, reason, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
