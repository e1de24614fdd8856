/*
 * Shows the signed-in user's avatar, nickname and gender icon on the self tab and opens the
 * account, feedback, car model and question screens from its panels. It loads user info through
 * Application when the view is created and again whenever any UserEvent arrives on the default
 * EventBus, for as long as the view exists. When no user is logged in it only hides the loading
 * indicator.
 */
package com.ixvabex.imoce.user.self;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.JsonUtil;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.StrUtil;
import com.ixvabex.imoce.Application;
import com.ixvabex.imoce.BaseFragment;
import com.ixvabex.imoce.MainActivity;
import com.ixvabex.imoce.question.MyQuestionActivity;
import com.ixvabex.imoce.self.FeedbackActivity;
import com.ixvabex.imoce.user.R;
import com.ixvabex.imoce.user.UserEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.x;

public class SelfFragment extends BaseFragment<MainActivity>{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragment = inflater.inflate(R.layout.fragment_self, container, false);
        // Binds the @Event methods below to views inside mFragment, so taps on the panels reach
        // them.
        x.view().inject(this, mFragment);

        // Registered before the first load starts, so a UserEvent posted while that load runs
        // still triggers another reload.
        EventBus.getDefault().register(this);

        LoadIndicator.showLoading(mFragment);
        loadData();

        return mFragment;
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onCreateView: a tab whose screen is gone must not reload.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * With EventBus 3 the annotation's thread mode, not the method name, picks the thread; the
     * default mode runs this on the posting thread. Every non-null UserEvent, whatever its reason,
     * triggers a full reload.
     */
    @Subscribe
    public void onEventMainThread(UserEvent event) {
        if(event != null) {
            loadData();
        }
    }

    private void loadData() {
        if(Application.hasLogin(mActivity)) {
            Application.loadUserInfo(mActivity, new Application.OnUserInfoListener() {
                @Override
                public void onUserInfo(JSONObject userinfo) {
                    try {
                        Sketch.set_civ(mFragment, R.id.avatar, JsonUtil.textValue(userinfo, "icon"), R.drawable.default_avatar);
                        Sketch.set_tv(mFragment, R.id.nickname, userinfo, "nickName");

                        // Codes 0 and 1 pick the male and female icons and any other value gets
                        // the secret icon; a missing gender key throws here, and the catch leaves
                        // the old icon.
                        int gender = StrUtil.toInt(userinfo.getString("gender"));
                        if(gender == 0) {
                            Sketch.set_iv(mFragment, R.id.gender, R.drawable.icon_male);
                        }
                        else if(gender == 1) {
                            Sketch.set_iv(mFragment, R.id.gender, R.drawable.icon_female);
                        }
                        else {
                            Sketch.set_iv(mFragment, R.id.gender, R.drawable.icon_secret);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Runs even after a caught error, so the indicator is hidden once user info
                    // arrives.
                    LoadIndicator.hideLoading(mFragment);
                }

                @Override
                public void onNoLogin() {
                    // Called when loading finds no usable login; the local login state is cleared
                    // through logout.
                    Application.logout(mActivity);
                }
            });
        }
        else {
            LoadIndicator.hideLoading(mFragment);
        }
    }

    /**
     * The modelPanel view opens the account screen, while the car model list is reached from
     * myModelsPanel.
     */
    @Event(R.id.modelPanel)
    private void onAccount(View v) {
        Actions.startActivity(mActivity, AccountActivity.class);
    }

    @Event(R.id.feedbackPanel)
    private void onFeedback(View v) {
        Actions.startActivity(mActivity, FeedbackActivity.class);
    }
    @Event(R.id.myModelsPanel)
    private void onModels(View v) {
        Actions.startActivity(mActivity, ModelActivity.class);
    }
    @Event(R.id.myQuestionsPanel)
    private void onQuestions(View v) {
        Actions.startActivity(mActivity, MyQuestionActivity.class);
    }
}
