/*
 * Tests the AMap station map against the test servers, with the device located 1500 m north of
 * station 2. open builds the screen and stores its MapView and map in fields that marker and
 * bringToMiddle need, so open must be called first. Markers carry their station's JSON and are
 * looked up by id among those on screen, and Ui.swipe with zero movement acts as a tap. The tests
 * cover which stations load, the tapped station's panel with navigation and detail, reloading only
 * past the loaded region, and a failed location fix.
 */
package com.ixvabex.imoce.station;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.ixvabex.imoce.Application;
import com.ixvabex.imoce.MainActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.Stubs;
import com.ixvabex.imoce.Ui;
import com.ixvabex.imoce.api.Service;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GDMapActivityTest {

    private MapView view;
    private AMap map;

    @Before
    public void setUp() {
        Stubs.awaitServers();
        Ui.locate(30.67359, 104.0657);   // 1500 m north of station 2 (天府广场)
    }

    private GDMapActivity open(Intent intent) {
        GDMapActivity screen = Robolectric.buildActivity(GDMapActivity.class, intent).setup().get();
        view = (MapView) screen.findViewById(R.id.gmapView);
        map = view.getMap();
        return screen;
    }

    /** The marker of a station inside the visible region, or null. */
    private Marker marker(int station) {
        for (Marker m : map.getMapScreenMarkers()) {
            // Each marker's object is the station JSON it was made from. optInt gives 0 when there
            // is no id, so such a marker never matches a real station.
            if (((JSONObject) m.getObject()).optInt("id") == station) return m;
        }
        return null;
    }

    /** Drags the map so the place comes to the middle of the view. */
    private void bringToMiddle(LatLng place) {
        // Worked example: with the view centre at (540, 960) and the place at (700, 400), the drag
        // is (-160, 560), which moves the place onto the centre.
        Point p = map.getProjection().toScreenLocation(place);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        Ui.swipe(view, x, y, x - p.x, y - p.y);
    }

    @Test
    public void mapShowsStationsInViewAndTappedOneNavigatesAndOpensDetail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_station).performClick();
        // The title button is waited for because it appears only once the station tab is showing.
        assertTrue(Stubs.waitFor(() -> main.findViewById(R.id.titlebar_right_btn) != null));
        main.findViewById(R.id.titlebar_right_btn).performClick();
        GDMapActivity screen = open(shadowOf(main).getNextStartedActivity());
        assertTrue(Stubs.waitFor(() -> marker(1) != null && marker(2) != null && marker(3) != null));
        assertNull(marker(6));    // 高新, 9 km south
        assertNull(marker(10));   // 新都

        Point p = map.getProjection().toScreenLocation(marker(2).getPosition());
        // A zero-length swipe 4 px above the marker's position acts as a tap on the marker.
        Ui.swipe(view, p.x, p.y - 4, 0, 0);
        View panel = screen.findViewById(R.id.detail_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("途虎养车(天府广场店)", Ui.text(panel, R.id.name));
        assertEquals("快修店", Ui.text(panel, R.id.typeName));
        // The distance is measured from the located point, 1500 m away as set in setUp.
        assertEquals("1500M", Ui.text(panel, R.id.distance));

        // GCJ-02 (30.6601, 104.0657) is WGS-84 (30.6625233, 104.0631973): about 360 m away, and
        // that WGS point maps back onto the GCJ one.
        Ui.installMapApp(screen);
        Ui.withText(panel, "导航").performClick();
        double[] wgs = Ui.geo(shadowOf(screen).getNextStartedActivity());
        assertEquals(30.6625233, wgs[0], 1e-6);
        assertEquals(104.0631973, wgs[1], 1e-6);

        panel.performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("stationId", 0));

        Ui.swipe(view, 2, 2, 0, 0);   // a tap beside the markers
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void mapReloadsOnlyWhenMovedOutOfTheLoadedRegion() {
        open(new Intent());
        assertTrue(Stubs.waitFor(() -> marker(2) != null));
        Marker shown = marker(2);
        // A pan of 40 by 30 pixels keeps the view inside the region already loaded.
        Ui.swipe(view, 100, 100, 40, 30);
        // Calls run one at a time: this one's reply comes after that of any reload the pan started.
        Stubs.Reply after = new Stubs.Reply();
        Service.stationDetail(2, RuntimeEnvironment.getApplication(), after);
        after.ok();
        // It must be the same Marker object, not just the same station, which shows the markers
        // were not rebuilt.
        assertSame(shown, marker(2));   // not loaded again

        bringToMiddle(new LatLng(31.127, 104.3979));   // 德阳, 50 km away
        // Station 12 lies outside the first region, so it shows only after a reload.
        assertTrue(Stubs.waitFor(() -> marker(12) != null));
    }

    @Test
    public void failedLocationAnswerLeavesTheMapAndALaterFixCentresIt() {
        AMapLocation failed = new AMapLocation("lbs");   // what the SDK answers without permission
        failed.setErrorCode(12);
        ((Application) RuntimeEnvironment.getApplication()).onLocationChanged(failed);
        open(new Intent());
        assertTrue(Stubs.waitFor(() -> marker(2) != null));
        Marker shown = marker(2);
        ((Application) RuntimeEnvironment.getApplication()).onLocationChanged(failed);
        // After a failed fix the camera stays where it was and the markers are not rebuilt.
        assertEquals(new LatLng(30.6974, 104.058424), map.getCameraPosition().target);
        assertSame(shown, marker(2));

        Ui.locate(30.6601, 104.0657);
        // A valid fix moves the camera to exactly that point.
        assertEquals(new LatLng(30.6601, 104.0657), map.getCameraPosition().target);
    }
}
