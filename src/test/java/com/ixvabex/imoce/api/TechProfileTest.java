/*
 * Logs the seeded technician in through the SMS-code flow and stores the session. It then changes
 * the profile's type and area, and its store, through the two updateUserInfo overloads and reads
 * both back through userInfo. The finally block puts the seeded area and store back, so later
 * tests still see the technician as seeded.
 */
package com.ixvabex.imoce.api;

import android.content.Context;

import com.ixvabex.imoce.Application;
import com.ixvabex.imoce.Stubs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TechProfileTest {

    private static final String TECH_PHONE = "13800000007"; // seeded technician 107: 美容技师, 成都, store 6

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void typeAreaAndStoreAreSavedAndReadBack() throws Exception {
        Stubs.awaitServers();
        Stubs.Reply sent = new Stubs.Reply(), login = new Stubs.Reply();
        User.sendCode("tech-device", TECH_PHONE, context, sent);
        // Waits for the code request to finish before Stubs.smsCode is asked for this phone's
        // code.
        sent.ok();
        User.techLogin("tech-device", TECH_PHONE, Stubs.smsCode(TECH_PHONE), context, login);
        JSONObject session = login.ok().getJSONObject("data");
        Application.afterLogin(context, TECH_PHONE, session.getString("token"), session.getString("userId"));
        try {
            Stubs.Reply type = new Stubs.Reply(), store = new Stubs.Reply(), info = new Stubs.Reply();
            // Type 2 with an area: read back below as the two-character type "02", with this
            // areaId and areaName.
            Service.updateUserInfo(2, 510600, "四川省德阳市", context, type);
            type.ok();
            Service.updateUserInfo(1, "车博士快修(春熙路店)", "成都市锦江区春熙路北段18号", context, store);
            store.ok();
            Service.userInfo(context, info);
            JSONObject data = info.ok().getJSONObject("data");
            assertEquals("02", data.getString("type"));
            assertEquals(510600, data.getInt("areaId"));
            assertEquals("四川省德阳市", data.getString("areaName"));
            assertEquals(1, data.getInt("storeId"));
        } finally {
            Stubs.Reply back = new Stubs.Reply(), store = new Stubs.Reply();
            // Both restore calls start before either is awaited, and their replies are only
            // awaited, not checked with ok().
            Service.updateUserInfo(1, 510100, "四川省成都市", context, back);
            Service.updateUserInfo(6, "小李快修(高新店)", "成都市高新区天府大道中段500号", context, store);
            back.await();
            store.await();
        }
    }
}
