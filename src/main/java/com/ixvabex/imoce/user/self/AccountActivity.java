/*
 * Shows and edits the signed-in user's profile. On load it fetches user info through Service and
 * fills the nickname, avatar, gender and area views. The gender and area pickers each send one
 * field to the server and change only their own label once the server answers OK. Each edit shows
 * a wait dialog that both result callbacks close. A successful gender change also posts a
 * UserEvent on the default EventBus so subscribers reload user info, and mNickName, filled by
 * loadData, is the starting value handed to the nickname editor.
 */
package com.ixvabex.imoce.user.self;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.JsonUtil;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.self.UpdateActivity;
import com.ixvabex.imoce.user.R;
import com.ixvabex.imoce.user.UserEvent;
import com.ixvabex.imoce.utils.Utils;
import com.ixvabex.imoce.views.AreaChoiceDialog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.xutils.x;

public class AccountActivity extends com.ixvabex.imoce.self.AccountActivity{
    /**
     * Built on the first area tap and kept, so later taps reopen the same dialog with the same
     * listener.
     */
    private Dialog mAreaChoiceDialog = null;
    /**
     * Stays null until loadData succeeds; a nickname tap before that passes null as the editor's
     * initial value.
     */
    private String mNickName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_self_account);
        // Binds this activity's annotated views and handlers; it must follow setContentView so the
        // views already exist.
        x.view().inject(this);

        setTitle("个人资料",true);
        Utils.setupStatusBar(this);
    }

    public void doNickname(View v) {
        Intent intent = new Intent(this, UpdateActivity.class);
        intent.putExtra("title", "修改昵称");
        intent.putExtra("hint", "请输入新昵称");
        // The key names the field being edited, and the value pre-fills the editor with the loaded
        // nickname.
        intent.putExtra("key", "nickname");
        intent.putExtra("value", mNickName);
        startActivityForResult(intent, 101);
    }

    public void doGender(View v) {
        Dialog dialog = Utils.createDialog(this, R.layout.dialog_choice_gender, null,
                new int[]{R.id.male, R.id.female, R.id.secret},
                new Utils.OnDialogItemClickedListener() {
                    @Override
                    public void onClick(Dialog dialog, View contentView, View clickedView) {
                        // Button ids map to gender codes 0 male, 1 female and 2 secret, the same
                        // codes loadData reads back.
                        switch (clickedView.getId()) {
                            case R.id.male:
                                modifyGender(0, dialog);
                                break;
                            case R.id.female:
                                modifyGender(1, dialog);
                                break;
                            case R.id.secret:
                                modifyGender(2, dialog);
                                break;
                        }
                    }
                },
                Utility.screenWidth(this) - Utility.dip2px(this, 40));
        dialog.setCancelable(true);
        dialog.show();
    }

    public void doArea(View v) {
        if(mAreaChoiceDialog == null) {
            mAreaChoiceDialog = new AreaChoiceDialog(this).setListener(new AreaChoiceDialog.OnAreaChoicedListener() {
                @Override
                public void onChoiced(final int areaId, final String areaName) {
                    modifyArea(areaId, areaName);
                }
            });
        }
        mAreaChoiceDialog.show();
    }

    private void modifyArea(final int areaId, final String areaName) {
        final Dialog waiting = Utility.showWait(this);
        // The area label changes only in onOK; on failure it keeps the old area and the server's
        // reason is toasted.
        Service.updateUserInfo(areaId, areaName, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                Sketch.set_tv(AccountActivity.this, R.id.area, areaName);
                waiting.dismiss();
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(AccountActivity.this, reason, Toast.LENGTH_SHORT).show();
                waiting.dismiss();
            }
        });
    }

    private void modifyGender(final int gender, final Dialog popup) {
        final Dialog waiting = Utility.showWait(this);
        // Zero-padded to two digits, so 0, 1 and 2 are sent as "00", "01" and "02".
        String value = String.format("%02d", gender);
        Service.updateUserInfo("gender", value, this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                String sgender;
                switch (gender) {
                    case 0:
                        sgender = "男";
                        break;
                    case 1:
                        sgender = "女";
                        break;
                    // Any code other than 0 or 1, in practice the secret choice 2, is shown as 保密.
                    default:
                        sgender = "保密";
                }
                Sketch.set_tv(AccountActivity.this, R.id.gender, sgender);

                // The null payload carries no data, so subscribers such as SelfFragment must fetch
                // user info again themselves.
                EventBus.getDefault().post(new UserEvent(UserEvent.EventReason.Info, null));

                // The gender dialog closes only on success; in onNG it stays open and only the
                // wait dialog goes away.
                popup.dismiss();
                waiting.dismiss();
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(AccountActivity.this, reason, Toast.LENGTH_SHORT).show();
                waiting.dismiss();
            }
        });
    }

    @Override
    protected void loadData() {
        // Fills the profile views from the server, and a successful call is what sets mNickName.
        Service.userInfo(this, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject result, Object tag) {
                try {
                    JSONObject data = result.getJSONObject("data");

                    mNickName = data.getString("nickName");
                    Sketch.set_tv(AccountActivity.this, R.id.nickname, mNickName);
                    Sketch.set_civ(AccountActivity.this, R.id.avatar, data.getString("icon"), R.drawable.default_avatar);

                    String gender;
                    // A missing gender falls back to -1 and, like any code other than 0 or 1,
                    // shows 保密.
                    switch (JsonUtil.intValue(data, "gender", -1)) {
                        case 0:
                            gender = "男";
                            break;
                        case 1:
                            gender = "女";
                            break;
                        default:
                            gender = "保密";
                            break;
                    }
                    Sketch.set_tv(AccountActivity.this, R.id.gender, gender);
                    // A missing areaName shows as an empty label instead of throwing and aborting
                    // the rest of the parse.
                    Sketch.set_tv(AccountActivity.this, R.id.area, JsonUtil.textValue(data, "areaName", ""));
                } catch (Exception ex) {
                    // A missing data object or required key lands here after earlier views may
                    // already be set; loading is still hidden below.
                    ex.printStackTrace();
                }

                LoadIndicator.hideLoading(AccountActivity.this);
            }

            @Override
            public void onNG(int errCode, String reason) {
                ToastEx.makeText(AccountActivity.this, reason, Toast.LENGTH_SHORT).show();
                // Without profile data the screen is closed instead of being left blank.
                AccountActivity.this.finish();
            }
        });
    }
}
