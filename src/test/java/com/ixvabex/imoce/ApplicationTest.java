/*
 * Checks how Application keeps, restores and drops a signed-in session in shared preferences, and
 * how device channels are bound to it, against the local stub servers. Each test first waits for
 * the servers and starts from a logged-out MainActivity, and afterwards logs out and clears the
 * bound channel. The tests reach the server only through Stubs.login and Service calls. They check
 * what it received by reading its request log.
 */
package com.ixvabex.imoce;

import android.app.Activity;

import com.ixvabex.imoce.api.Service;
import com.valrivio.common.utils.Utility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    /**
     * Preference keys in the order the session arrays use; the avatar sits at index 3.
     */
    private static final String[] KEYS = {"mobile", "username", "token", "avatar", "userId"};
    private Activity activity;

    @Before
    public void start() {
        // The activity and later logins reach the stub servers, so the tests wait until they
        // listen.
        Stubs.awaitServers();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stubs.logout(activity);
    }

    @After
    public void end() {
        Stubs.logout(activity);
        // Clears the channel so the next test's login does not bind this test's device.
        Application.bindDevice(activity, null);
    }

    @Test
    public void savedSessionIsRestoredOnlyWithAllFieldsButTheAvatar() {
        // The avatar is empty here yet the session restores, showing the avatar is the one
        // optional field.
        String[] saved = {"13900012345", "车友2345", "saved-token", "", "4242"};
        Utility.savePreference(activity, KEYS, saved);
        assertTrue(Application.hasLogin(activity));
        assertEquals("saved-token", Application.getUserToken(activity));
        // Blanks each required field in turn (mobile, username, token, userId); the avatar is
        // filled so the blanked field is the only one missing.
        for (int blank : new int[]{0, 1, 2, 4}) {
            // Logging out first drops the restored session, so hasLogin has to read the
            // preferences again.
            Stubs.logout(activity);
            String[] partial = saved.clone();
            partial[3] = "http://m.server.example/img/avatar.png";
            partial[blank] = "";
            Utility.savePreference(activity, KEYS, partial);
            assertFalse("restored without " + KEYS[blank], Application.hasLogin(activity));
            assertNull(Application.getUserToken(activity));
        }
    }

    @Test
    public void afterLoginSavesTheSessionAndTakesTheNicknameCleanDropsIt() throws Exception {
        String phone = Stubs.newPhone();
        JSONObject data = Stubs.login(phone);
        assertEquals(phone, Application.getUsername(activity));
        assertArrayEquals(new String[]{phone, phone, data.getString("token"), data.getString("userId")},
                Utility.readPreference(activity, new String[]{"mobile", "username", "token", "userId"}));
        // The stub server's nickname is "车友" plus the last four digits; for a phone such as
        // 13900012345, substring(7) gives "2345".
        String nickname = "车友" + phone.substring(7);
        // The nickname arrives after login in a separate reply, so the test runs the main looper
        // until the stored username changes from the phone number.
        assertTrue(Stubs.waitFor(() -> nickname.equals(Utility.readPreference(activity, new String[]{"username"})[0])));
        assertEquals(nickname, Application.getUsername(activity));

        Stubs.logout(activity);
        assertFalse(Application.hasLogin(activity));
        // Logging out empties every key, the avatar included, instead of removing them.
        assertArrayEquals(new String[]{"", "", "", "", ""}, Utility.readPreference(activity, KEYS));
    }

    @Test
    public void deviceIsBoundWhileLoggedInAndUnboundOnLogout() throws Exception {
        String phone = Stubs.newPhone();
        // Channel names carry the phone so they are unique across tests on the shared server.
        String first = "ch1-" + phone, second = "ch2-" + phone;
        Stubs.login(phone);
        Application.bindDevice(activity, first);
        // The binding request is asynchronous; the test polls the server log for it.
        assertTrue(Stubs.waitFor(() -> served("/user/saveDevice?channelId=" + first)));
        assertTrue(devices().contains("\"" + first + "\""));

        Application.logout(activity);
        assertTrue(Stubs.waitFor(() -> served("/user/removeDevice?channelId=" + first)));
        assertFalse(Application.hasLogin(activity));
        // a channel that comes while logged out is bound by the next login
        Application.bindDevice(activity, second);
        Stubs.login(phone);
        assertTrue(Stubs.waitFor(() -> served("/user/saveDevice?channelId=" + second)));
        String devices = devices();
        assertTrue(devices.contains("\"" + second + "\""));
        // Removing on logout and binding the pending channel on the next login leave only the
        // second channel on the account.
        assertFalse(devices.contains("\"" + first + "\""));
    }

    /** The channels bound to the signed-in user, as the server lists them when one more is saved. */
    private String devices() {
        // Saving the "probe" channel returns the full device list, which is the only way this test
        // reads it.
        Stubs.Reply reply = new Stubs.Reply();
        Service.bindDevice("probe", activity, reply);
        return reply.ok().optJSONObject("data").optJSONArray("devices").toString();
    }

    private static boolean served(String request) throws Exception {
        // The server appends each request it serves to this log, so a substring match shows the
        // request was made at some point in the run.
        return new String(Files.readAllBytes(Paths.get(Stubs.LOG)), "UTF-8").contains(request);
    }
}
