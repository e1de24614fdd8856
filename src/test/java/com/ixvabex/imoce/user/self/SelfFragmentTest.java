/*
 * Robolectric tests of the me tab inside MainActivity. start logs in a new phone and builds
 * MainActivity, and end tears it down so the tab leaves EventBus. Profile changes are made
 * directly through Service.updateUserInfo, and each reply is awaited through Stubs.Reply. The
 * tests then check that the tab shows the nickname, gender icon and avatar, which screens its
 * panels open, that it refreshes after a posted UserEvent, and that an expired session ends in the
 * login screen.
 */
package com.ixvabex.imoce.user.self;

import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.imoce.Application;
import com.ixvabex.imoce.MainActivity;
import com.ixvabex.imoce.Stubs;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.question.MyQuestionActivity;
import com.ixvabex.imoce.self.FeedbackActivity;
import com.ixvabex.imoce.user.LoginActivity;
import com.ixvabex.imoce.user.R;
import com.ixvabex.imoce.user.UserEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelfFragmentTest {

    private String phone;
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        phone = Stubs.newPhone();
        Stubs.login(phone);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
    }

    @After
    public void end() {
        screen.pause().stop().destroy(); // the tab leaves the static EventBus
    }

    /**
     * Reads which drawable resource the gender ImageView was set from, so icons compare as
     * resource ids.
     */
    private int genderIcon() {
        return shadowOf(((ImageView) main.findViewById(R.id.gender)).getDrawable()).getCreatedFromResId();
    }

    private String opens(int panel) {
        try {
            Thread.sleep(300); // xUtils drops a click that comes within 300 ms (real time) of the last one
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        main.findViewById(panel).performClick();
        // Returns the class name of the activity the tap started. If nothing was started, the null
        // intent makes this throw.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Changes one profile field and waits for the server's answer before the test goes on.
     */
    private void update(String key, Object value) {
        Stubs.Reply reply = new Stubs.Reply();
        Service.updateUserInfo(key, value, main, reply);
        reply.ok();
    }

    @Test
    public void meTabShowsTheProfileAndLinksToTheScreens() {
        String nickname = "小明" + phone.substring(7);
        Stubs.Reply reply = new Stubs.Reply();
        // Gender 1 here is what the tab later shows as the female icon.
        Service.updateUserInfo(nickname, 1, 510600, "四川省德阳市", main, reply);
        reply.ok();
        main.findViewById(R.id.tab_self).performClick();
        assertTrue(Stubs.waitFor(() -> nickname.equals(((TextView) main.findViewById(R.id.nickname)).getText().toString())));
        assertEquals(R.drawable.icon_female, genderIcon());
        // the avatar from the server replaces the default one
        assertTrue(Stubs.waitFor(() -> shadowOf(((ImageView) main.findViewById(R.id.avatar)).getDrawable())
                .getCreatedFromResId() != R.drawable.default_avatar));

        // The model panel opens AccountActivity, while the my-models panel is the one that opens
        // ModelActivity.
        assertEquals(AccountActivity.class.getName(), opens(R.id.modelPanel));
        assertEquals(ModelActivity.class.getName(), opens(R.id.myModelsPanel));
        assertEquals(MyQuestionActivity.class.getName(), opens(R.id.myQuestionsPanel));
        assertEquals(FeedbackActivity.class.getName(), opens(R.id.feedbackPanel));
    }

    @Test
    public void genderIconFollowsProfileChanges() {
        main.findViewById(R.id.tab_self).performClick();
        assertTrue(Stubs.waitFor(() -> ((TextView) main.findViewById(R.id.nickname)).getText().length() > 0));
        // Gender 00 should give the male icon and 02 the secret icon. Posting the Info event is
        // what prompts the tab to show the change.
        update("gender", "00");
        EventBus.getDefault().post(new UserEvent(UserEvent.EventReason.Info, null));
        assertTrue(Stubs.waitFor(() -> genderIcon() == R.drawable.icon_male));
        update("gender", "02");
        EventBus.getDefault().post(new UserEvent(UserEvent.EventReason.Info, null));
        assertTrue(Stubs.waitFor(() -> genderIcon() == R.drawable.icon_secret));
    }

    @Test
    public void sessionTheServerNoLongerKnowsEndsInTheLoginScreen() {
        // Replacing the token with an expired- one makes the tab's profile load fail, which must
        // end the login and open LoginActivity.
        Application.afterLogin(main, phone, "expired-" + phone, "1");
        main.findViewById(R.id.tab_self).performClick();
        assertTrue(Stubs.waitFor(() -> !Application.hasLogin(main)));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
