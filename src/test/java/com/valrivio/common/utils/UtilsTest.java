/*
 * Robolectric tests of two helpers: NetCheckReceiver, driven by faked connectivity states and a
 * CONNECTIVITY_ACTION broadcast, and NumberUtil's parsers, which give zero rather than throwing on
 * bad input. change sets both the mobile network's info and the active network before
 * broadcasting. It then runs the main looper, so the receiver has reported before the next change.
 */
package com.valrivio.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's connectivity service, on which change sets the network states.
     */
    private final ShadowConnectivityManager network = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

    /** Sets the active network and the mobile data state (null: no mobile network), then sends the broadcast. */
    private void change(Integer active, Boolean data) {
        // Only an explicit true marks mobile data as connected. False and null both give
        // DISCONNECTED, but with null the mobile entry is removed altogether.
        NetworkInfo.State state = Boolean.TRUE.equals(data) ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        network.setNetworkInfo(TYPE_MOBILE, data == null ? null : ShadowNetworkInfo.newInstance(null, TYPE_MOBILE, 0, true, state));
        network.setActiveNetworkInfo(active == null ? null
                : ShadowNetworkInfo.newInstance(null, active, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tellsTheListenerWhichNetworkIsUp() {
        List<String> told = new ArrayList<>();
        NetCheckReceiver.register(context, new NetCheckReceiver.INetStatusListener() {
            public void onWifiConnected() { told.add("wifi"); }

            public void onDataConnected() { told.add("data"); }

            public void onDisconnected() { told.add("none"); }
        });
        // Wi-Fi active with mobile data off must report wifi, mobile active with data on must
        // report data, and no active network must report none.
        change(ConnectivityManager.TYPE_WIFI, false);
        change(TYPE_MOBILE, true);
        change(null, false);
        change(ConnectivityManager.TYPE_WIFI, null);   // a Wi-Fi-only device
        assertEquals(Arrays.asList("wifi", "data", "none", "wifi"), told);
    }

    @Test
    public void parsesNumbersAndGivesZeroForBadInput() {
        assertEquals(-42, NumberUtil.intValue("-42"));
        // A trailing non-digit fails the whole parse, giving 0 rather than 4.
        assertEquals(0, NumberUtil.intValue("4x"));
        assertEquals(0, NumberUtil.intValue(null));
        assertEquals(2.5f, NumberUtil.floatValue("2.5"), 0f);
        assertEquals(0f, NumberUtil.floatValue(""), 0f);
        assertEquals(3.25, NumberUtil.toDouble("3.25"), 0);
        assertEquals(0, NumberUtil.toDouble("abc"), 0);
        // The value is beyond the int range, so the result shows toLong keeps all of it.
        assertEquals(12345678901L, NumberUtil.toLong("12345678901"));
        // A decimal string is not a long and gives 0, not 1.
        assertEquals(0L, NumberUtil.toLong("1.5"));
    }
}
