/*
 * Tests the one-field edit screen, which saves a profile value under the key it was opened with.
 * The screen takes its title, hint, key, input type and current value from the intent. It checks
 * the input locally, sends it to the test server and finishes with RESULT_OK on success. The tests
 * cover a saved email, local refusals and a server refusal.
 */
package com.ixvabex.imoce.self;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ixvabex.imoce.R;
import com.ixvabex.imoce.Stubs;
import com.ixvabex.imoce.api.Service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    private String phone;

    @Before
    public void start() throws Exception {
        phone = Stubs.newPhone();
        Stubs.login(phone);
    }

    private static UpdateActivity open(String key, int type, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)
                .putExtra("title", "修改").putExtra("hint", "请输入").putExtra("key", key)
                .putExtra("type", type).putExtra("value", value);
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    private static void confirm(UpdateActivity update, String text) {
        ((TextView) update.findViewById(R.id.text)).setText(text);
        update.findViewById(R.id.titlebar_right_btn).performClick();
    }

    @Test
    public void valueIsSavedUnderItsKey() throws Exception {
        UpdateActivity update = open("email", UpdateActivity.UpdateType_Email, "old@example.cn");
        assertEquals("old@example.cn", ((TextView) update.findViewById(R.id.text)).getText().toString());
        assertEquals("修改", ((TextView) update.findViewById(R.id.titlebar_title)).getText().toString());
        // Building the address from the phone number makes it unique per test user.
        String email = "u" + phone + "@example.cn";
        // The address is sent with padding around it, yet the saved value equals it without the
        // spaces.
        confirm(update, " " + email + " ");
        assertTrue(Stubs.waitFor(update::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        Stubs.Reply info = new Stubs.Reply();
        // Reads the value back from the server's user info, which proves it went under the "email"
        // key.
        Service.userInfo(update, info);
        assertEquals(email, info.ok().getJSONObject("data").getString("email"));
    }

    @Test
    public void blankAndBadEmailAreRefused() {
        UpdateActivity qq = open("qq", UpdateActivity.UpdateType_Qq, "");
        confirm(qq, "   ");
        assertEquals("内容不能为空！", ShadowToast.getTextOfLatestToast());
        UpdateActivity email = open("email", UpdateActivity.UpdateType_Email, "");
        // An address with no domain suffix fails the local email check.
        confirm(email, "me@example");
        assertEquals("请输入正确的电子邮箱地址！", ShadowToast.getTextOfLatestToast());
        assertFalse(qq.isFinishing() || email.isFinishing());
    }

    @Test
    public void serverRefusalIsShownAndTheScreenStays() {
        UpdateActivity update = open("nickname", UpdateActivity.UpdateType_Nickname, "");
        // Twenty-one characters, one over the limit the server's message names. The refusal comes
        // back with the reply, hence the wait, whereas local refusals are checked right after the
        // click.
        confirm(update, "一二三四五六七八九十一二三四五六七八九十一");
        assertTrue(Stubs.waitFor(() -> "昵称不能超过20个字".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(update.isFinishing());
    }
}
