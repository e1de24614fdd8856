/*
 * Holds the app-wide setup and the logged-in session: it sets UI and analytics defaults, takes one
 * high-accuracy location fix at startup, and keeps the user's session in static fields backed by
 * shared preferences. Subclasses supply the app mode and the login screen through getAppMode and
 * shouldShowLogin. Session data enters through the public afterLogin or loadPreference, and both
 * end in the private afterLogin. That method saves the five fields, posts a UserEvent, fires any
 * pending OnLoginListener once, refreshes the profile through loadUserInfo and binds the push
 * channel. clean and logout undo this, wiping preferences before clearing the cached token.
 */
package com.ixvabex.imoce;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.SPHelper;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.user.UserEvent;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.xutils.x;

public abstract class Application extends com.valrivio.common.application.Application implements AMapLocationListener {

    public static final int AppMode_User = 0;//平台端
    public static final int AppMode_Mechanic = 1;//维修端
    /**
     * Set by the constructor, so getInstance works only after the framework has created the
     * application object; before that it throws IllegalStateException.
     */
    private static Application instance;

    public abstract int getAppMode();

    public Application() {
        instance = this;
    }

    public static Application getInstance() {
        if (instance == null) throw new IllegalStateException();
        return instance;
    }

    private AMapLocationClient mLocationClient = null;
    private AMapLocation mLocation = null;

    /**
     * Stored in shared preferences rather than in a field, so the value survives process restarts.
     */
    public long getDiffservertime() {
        return SPHelper.getLongValue("KEY_DIFF_SERVER_TIME");
    }

    public void setDiffservertime(long diffservertime) {
        SPHelper.putLongValue("KEY_DIFF_SERVER_TIME", diffservertime);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);

        //配置友盟统计
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);

        setLoadingIcon(R.drawable.loading);
        setLoadAnimation(LoadIndicator.AnimationMode.Rotate);
        setToastGravity(Gravity.CENTER);
        setToastOffsetY(0);
        setFaceSize(Utility.dip2px(this, 18));

        // The option below asks for a single fix (setOnceLocation true); the 5000 ms interval only
        // matters if once-mode is turned off.
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位监听
        mLocationClient.setLocationListener(this);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setInterval(5000);
        option.setOnceLocation(true);
        //设置为高精度定位模式
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位参数
        option.setNeedAddress(true);
        mLocationClient.setLocationOption(option);
        // 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
        // 注意设置合适的定位时间的间隔（最小间隔支持为1000ms），并且在合适时间调用stopLocation()方法来取消定位请求
        // 在定位结束后，在合适的生命周期调用onDestroy()方法
        // 在单次定位情况下，定位无论成功与否，都无需调用stopLocation()方法移除请求，定位sdk内部会移除
        // 启动定位
        mLocationClient.startLocation();

        // Default location object that getLocation returns until onLocationChanged replaces it
        // with a real fix.
        mLocation = new AMapLocation("Chengdu");    //默认地点，成都
    }


    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        //可在其中解析amapLocation获取相应内容。
        mLocation = amapLocation;
        // Every result is stored, including failed ones, so getLocation can hold a fix with a
        // nonzero error code; only error code 0 is broadcast as a LocationEvent.
        if (amapLocation.getErrorCode() == 0) EventBus.getDefault().post(new LocationEvent(amapLocation));
    }

    public AMapLocation getLocation() {
        return mLocation;
    }

    public interface OnLoginListener {
        void onLogin(String token);//登陆成功后回调
    }

    public interface OnUserInfoListener {
        void onUserInfo(JSONObject userInfo); //获取用户信息成功
        void onNoLogin();
    }

    protected abstract void shouldShowLogin(Activity context, boolean clearStack, int requestCode);

    /**
     * Cached session fields; a null mToken makes every getter below retry loadPreference before
     * answering.
     */
    private static String mMobile = null;
    private static String mUsername = null;
    private static String mAvatar = null;
    private static String mToken = null;
    private static String mUserId = null;

    /**
     * Pending callback that the private afterLogin fires once and then clears, so each login
     * completes a waiting ensureLogin at most once.
     */
    private static OnLoginListener mListener = null;

    /**
     * Lazily restores the session from preferences on first use; a token that is blank after
     * loading counts as logged out.
     */
    public static boolean hasLogin(Context context) {
        if (mToken == null) loadPreference(context);
        return StrUtil.isNotBlank(mToken);
    }

    //保证登陆，已登陆时直接回调
    public static void ensureLogin(Activity context, OnLoginListener listener) {
        try {
            if (!StrUtil.isBlank(mToken)) {
                if (listener != null) {
                    listener.onLogin(mToken);
                }
            } else {
                // Parked before loadPreference, because a stored complete session makes
                // loadPreference call afterLogin, which delivers the callback right away.
                mListener = listener;
                loadPreference(context);
                // Still blank after reading preferences, so the subclass shows the login screen
                // without clearing the back stack, with request code 0.
                if (StrUtil.hasBlank(mUsername, mToken, mUserId)) {//确实没有登陆
                    ((Application) context.getApplication()).shouldShowLogin(context, false, 0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //只加载token，不行驶登陆
    public static void loadToken(Context context) {
        try {
            // Dropping any pending listener means restoring the session here never fires a
            // callback left by an earlier ensureLogin.
            mListener = null;
            loadPreference(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void loadUserInfo(final Context context, final OnUserInfoListener listener) {
        //加载用户名和头像  在登陆的时候也会调用
        if (hasLogin(context)) {
            Service.userInfo(context, new JsonInvoke.OnResultListener() {
                @Override
                public void onOK(JSONObject json, Object tag) {
                    try {
                        // Profile fields sit under "data"; a missing key throws and lands in the
                        // catch, which reports onNoLogin.
                        json = json.getJSONObject("data");
                        //用户名别名为昵称，用户名是手机号
                        mUsername = json.getString("nickName");
                        mAvatar = json.getString("icon");
                        // Keeps the current user id when the response has no "id" field.
                        mUserId = json.has("id") ? json.getString("id") : mUserId;

                        // The mobile key is not written here, so the stored mobile number keeps
                        // the value saved at login.
                        Utility.savePreference(context, new String[]{"username", "token", "avatar", "userId"},
                                new String[]{mUsername, mToken, mAvatar, mUserId});

                        if (listener != null) {
                            listener.onUserInfo(json);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();

                        if (listener != null) {
                            listener.onNoLogin();
                        }
                    }
                }

                @Override
                public void onNG(int error, String message) {
                    if (listener != null) {
                        listener.onNoLogin();
                    }
                }
            });
        }
    }

    public static void loadUserInfo(Context context) {
        loadUserInfo(context, null);
    }

    public static void logout(Activity context) {
        clean(context);
        ((Application) context.getApplication()).shouldShowLogin(context, true, 0);
    }

    public static void logout(Activity context, int requestCode) {
        clean(context);
        ((Application) context.getApplication()).shouldShowLogin(context, true, requestCode);
    }

    public static void clean(Activity context) {
        // Unbinding needs both a session and a known push channel id; otherwise only local state
        // is cleared.
        if (!TextUtils.isEmpty(mToken) && !TextUtils.isEmpty(mBDPushChannelId)) {
            Service.unbindDevice(mBDPushChannelId, context(), null);
        }

        // The saved session goes first, so a request thread reading the token in between cannot
        // restore it from preferences.
        Utility.savePreference(context, new String[]{"mobile", "username", "token", "avatar", "userId"},
                new String[]{"", "", "", "", ""});

        // Only token and username are reset in memory; with mToken null the getters go back to
        // preferences, which were just blanked.
        mToken = null;
        mUsername = null;

        EventBus.getDefault().post(new UserEvent(UserEvent.EventReason.User, null));
    }

    private static void loadPreference(Context context) {
        String[] vs = Utility.readPreference(context,
                new String[]{"mobile", "username", "token", "avatar", "userId"});
        // A session is restored only when mobile, username, token and userId are all non-blank;
        // avatar may be empty, and an incomplete set leaves the cached fields unchanged.
        if (!StrUtil.hasBlank(vs[0], vs[1], vs[2], vs[4])) {//数据完整
            mMobile = vs[0];
            mUsername = vs[1];
            mToken = vs[2];
            mAvatar = vs[3];
            mUserId = vs[4];
            Application.afterLogin(context);
        }
    }

    public static final String getUserToken(Context context) {
        if (mToken == null) loadPreference(context);
        return mToken;
    }

    public static final String getUsername(Context context) {
        if (mToken == null) loadPreference(context);
        return mUsername;
    }

    public static final String getAvatar(Context context) {
        if (mToken == null) loadPreference(context);
        return mAvatar;
    }

    public static final String getUserId(Context context) {
        if (mToken == null) loadPreference(context);
        return mUserId;
    }

    public static final String getMobile(Context context) {
        if (mToken == null) loadPreference(context);
        return mMobile;
    }

    /**
     * Writes the cached fields back to preferences, so a restored session is saved again
     * unchanged.
     */
    private static void afterLogin(Context context) {
        Utility.savePreference(context, new String[]{"mobile", "username", "token", "avatar", "userId"},
                new String[]{mMobile, mUsername, mToken, mAvatar, mUserId});
        EventBus.getDefault().post(new UserEvent(UserEvent.EventReason.User, mToken));
        if (mListener != null) {
            mListener.onLogin(mToken);
            mListener = null;
        }

        // Cannot recurse: mToken is already set, so hasLogin inside loadUserInfo does not reach
        // loadPreference, and the profile callback never calls afterLogin.
        Application.loadUserInfo(context);

        // Binds now only if a push channel id arrived earlier through bindDevice; otherwise
        // bindDevice binds when the id arrives later.
        if (!TextUtils.isEmpty(mToken) && !TextUtils.isEmpty(mBDPushChannelId)) {
            Service.bindDevice(mBDPushChannelId, context, null);

        }
    }

    public static void afterLogin(Context context, String mobile, String token, String userId) {
        mMobile = mobile;
        // The username starts as the mobile number until loadUserInfo replaces it with the
        // nickname from the server.
        mUsername = mobile;
        mToken = token;
        mUserId = userId;
        Application.afterLogin(context);
    }

    private static String mBDPushChannelId = null;

    /**
     * Remembers the channel id even when logged out, so the private afterLogin can bind it after a
     * later login.
     */
    public static void bindDevice(Context context, String pushChannelId) {
        mBDPushChannelId = pushChannelId;
        if (hasLogin(context)) {
            Service.bindDevice(mBDPushChannelId, context, null);
        }
    }
}
