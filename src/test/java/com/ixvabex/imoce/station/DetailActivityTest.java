/*
 * Tests the service-station detail screen for station 1 from the test server: the shown fields,
 * the facility icons, the picture banner, the phone button, and navigation to the address through
 * a map app. setUp waits until the address text is filled, which marks the detail as loaded.
 */
package com.ixvabex.imoce.station;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ixvabex.imoce.R;
import com.ixvabex.imoce.Stubs;
import com.ixvabex.imoce.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    private DetailActivity screen;

    @Before
    public void setUp() {
        Stubs.awaitServers();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("stationId", 1);
        screen = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        assertTrue(Stubs.waitFor(() -> Ui.text(screen.getWindow().getDecorView(), R.id.addr).length() > 0));
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void detailShowsStationAndCallsAndNavigates() throws Exception {
        View root = screen.getWindow().getDecorView();
        assertEquals("车博士快修(春熙路店)", Ui.text(root, R.id.name));
        assertEquals("营业时间：08:30-20:00", Ui.text(root, R.id.opentime));
        assertEquals("成都市锦江区春熙路北段18号", Ui.text(root, R.id.addr));
        // Each facility icon is shown or hidden by the station's data; here the wash icon stays
        // hidden.
        assertEquals(View.VISIBLE, visibility(R.id.wifi));
        assertEquals(View.VISIBLE, visibility(R.id.coffee));
        assertEquals(View.GONE, visibility(R.id.wash));
        ViewGroup banner = (ViewGroup) screen.findViewById(R.id.images);
        assertEquals(3, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());

        Ui.withText(root, "拨打电话").performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer with the number filled in; it places no call.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:028-86661001"), call.getData());

        // Without an installed map app the address row only shows a toast, as the second test
        // checks.
        Ui.installMapApp(screen);
        ((View) screen.findViewById(R.id.addr).getParent()).performClick();
        // The tap goes to the address row, which is the parent of the addr view. Ui.geo reads
        // latitude and longitude from the started intent, and those must be the WGS-84 conversion
        // of the station's GCJ-02 point.
        double[] wgs = Ui.geo(shadowOf(screen).getNextStartedActivity());
        assertEquals(30.6598054, wgs[0], 1e-6);   // GCJ-02 30.6574, 104.0815
        assertEquals(104.0789720, wgs[1], 1e-6);
    }

    @Test
    public void navigateWithoutMapAppSaysSo() {
        ((View) screen.findViewById(R.id.addr).getParent()).performClick();
        // No intent starts when no app can handle the navigation.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("你尚未安装任何导航软件！", ShadowToast.getTextOfLatestToast());
    }
}
