/*
 * Drives the station picker from a fixed location. setUp waits for the first 10 stations, then
 * each test picks an area through the filter panel. Choosing a station returns its id, name and
 * address with RESULT_OK. An area without stations closes the screen, and when a city was picked
 * it also shows a toast and gives RESULT_CANCELED.
 */
package com.ixvabex.imoce.common;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChoiceStationActivityTest {

    private ChoiceStationActivity screen;
    private View root;
    private ListView list;

    @Before
    public void setUp() {
        Stubs.awaitServers();
        // Set before the activity is built, so its first load already sees this location.
        Ui.locate(30.67359, 104.0657);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChoiceStationActivity.class);
        screen = Robolectric.buildActivity(ChoiceStationActivity.class, intent).setup().get();
        root = screen.getWindow().getDecorView();
        list = (ListView) screen.findViewById(R.id.listView);
        assertTrue(Stubs.waitFor(() -> list.getCount() == 10));
    }

    @Test
    public void choiceOfAnAreasStationIsReturned() {
        Ui.pickArea(root, "四川省", "成都市");
        // The label must show the city and the list must reload to a full first page of 10 before
        // the panel is checked.
        assertTrue(Stubs.waitFor(() -> Ui.text(root, R.id.filterArea).equals("成都市") && list.getCount() == 10));
        // Height 0 means the filter panel has collapsed after the pick.
        assertEquals(0, Ui.filterPanel(root).getHeight());
        Ui.pull(list, false);
        // The area has 12 stations in all, so the next page adds 2 rows.
        assertTrue(Stubs.waitFor(() -> list.getCount() == 12));

        // Row 11 is the last of the 12.
        list.performItemClick(null, 11, 0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(15, result.getIntExtra("stationId", 0));
        assertEquals("龙泉快修驿站", result.getStringExtra("stationName"));
        assertEquals("成都市龙泉驿区驿都大道中路66号", result.getStringExtra("stationAddr"));
    }

    @Test
    public void placeWithoutCitiesPickedOnAnEarlierTabIsTheChoice() {
        Ui.pickArea(root, "四川省");
        RadioGroup tabs = (RadioGroup) root.findViewById(R.id.tabbar);
        // Two tabs: the province and, once its cities arrive, the city tab.
        assertTrue(Stubs.waitFor(() -> tabs.getChildCount() == 2));   // its cities came
        tabs.getChildAt(0).performClick();
        // An area with no city level is chosen at once from the first tab. It has no stations, so
        // the screen finishes while the label keeps its name.
        Ui.tapArea(root, "香港特别行政区");
        assertTrue(Stubs.waitFor(screen::isFinishing));   // no stations there
        assertEquals("香港特别行政区", Ui.text(root, R.id.filterArea));
    }

    @Test
    public void areaWithoutStationsClosesTheScreen() {
        Ui.pickArea(root, "广东省", "广州市");
        assertTrue(Stubs.waitFor(screen::isFinishing));
        assertEquals("没有数据", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
