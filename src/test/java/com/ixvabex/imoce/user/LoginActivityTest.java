/*
 * Robolectric tests of the SMS-code login screen. start waits for the servers, opens LoginActivity
 * and logs out, so each test begins with no session. The main test sends a code and logs in, then
 * checks the saved preferences. It restores only those preferences after a logout, to show that a
 * new MainActivity opens the me tab without a login. Last, it logs out through Application and
 * checks the cleared token and the login intent. The other tests cover blank fields and a wrong
 * code, each judged by the latest toast text.
 */
package com.ixvabex.imoce.user;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ixvabex.imoce.Application;
import com.ixvabex.imoce.MainActivity;
import com.ixvabex.imoce.Stubs;
import com.ixvabex.imoce.user.self.SelfFragment;
import com.valrivio.common.utils.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Preference keys in the order readPreference returns them: saved[0] is the mobile and
     * saved[2] the token.
     */
    private static final String[] KEYS = {"mobile", "username", "token", "avatar", "userId"};
    private LoginActivity login;
    /**
     * Set only by the main test, so end tears it down only when present.
     */
    private ActivityController<MainActivity> screen;

    @Before
    public void start() {
        Stubs.awaitServers();
        login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        Stubs.logout(login);
    }

    @After
    public void end() {
        if (screen != null) screen.pause().stop().destroy(); // the me tab leaves the static EventBus
    }

    private void type(int id, String text) {
        ((TextView) login.findViewById(id)).setText(text);
    }

    /**
     * The expected text comes first in equals because there may be no toast yet, in which case the
     * latest toast text is null.
     */
    private static boolean toast(String text) {
        return Stubs.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Fills the phone, taps send and waits for the sent toast. It then returns the code issued for
     * this phone, read back through Stubs.smsCode.
     */
    private String sendCode(String phone) throws Exception {
        type(R.id.login_mobile, phone);
        login.findViewById(R.id.login_send).performClick();
        assertTrue(toast("验证码已发送"));
        return Stubs.smsCode(phone);
    }

    @Test
    public void loginSavesTheSessionTheNextStartUsesItAndLogoutClearsIt() throws Exception {
        String phone = Stubs.newPhone();
        type(R.id.login_code, sendCode(phone));
        login.findViewById(R.id.login_submit).performClick();
        assertTrue(Stubs.waitFor(login::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // after a logout the login screen is the task's root, and goes on to the main screen
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        String[] saved = Utility.readPreference(login, KEYS);
        assertEquals(phone, saved[0]);
        // The token kept in preferences must be the one Application reports as current.
        assertEquals(Application.getUserToken(login), saved[2]);

        // next start: only the saved preferences are left, and the me tab opens without a login
        assertTrue(Stubs.waitFor(() -> !phone.equals(Application.getUsername(login)))); // profile loaded and saved
        // Re-read after the profile load, so the saved username is the server's. Logout then wipes
        // the preferences and they are written back, leaving stored preferences as the only trace
        // of the session.
        saved = Utility.readPreference(login, KEYS);
        Stubs.logout(login);
        Utility.savePreference(login, KEYS, saved);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        main.findViewById(R.id.tab_self).performClick();
        // The tab must be the SelfFragment and show 车友 plus the phone's digits from index 7 on,
        // which is the profile's default nickname.
        assertTrue(Stubs.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SelfFragment
                && ("车友" + phone.substring(7)).equals(((TextView) main.findViewById(R.id.nickname)).getText().toString())));
        // No started activity means the tab did not send the user to the login screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        Application.logout(main);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login intent clears the task, so the login screen becomes the task's root.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(Application.hasLogin(main));
        // After logout the token key reads back as an empty string.
        assertEquals("", Utility.readPreference(main, KEYS)[2]);
    }

    @Test
    public void blankPhoneOrCodeIsRefused() {
        login.findViewById(R.id.login_send).performClick();
        assertTrue(toast("请输入手机号！"));
        type(R.id.login_mobile, Stubs.newPhone());
        // With only the phone filled, submit is refused and the screen stays open.
        login.findViewById(R.id.login_submit).performClick();
        assertTrue(toast("请输入手机号和验证码！"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongCodeShowsTheServerErrorAndKeepsTheScreen() throws Exception {
        String code = sendCode(Stubs.newPhone());
        // Either 000000 or 111111 is chosen, whichever differs from the real code, so the typed
        // code is always wrong.
        type(R.id.login_code, code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.login_submit).performClick();
        assertTrue(toast("验证码错误或已过期"));
        assertFalse(login.isFinishing());
        assertFalse(Application.hasLogin(login));
    }
}
