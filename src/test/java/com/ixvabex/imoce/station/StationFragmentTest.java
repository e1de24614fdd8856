/*
 * Robolectric tests for the station tab of MainActivity. Each test opens the tab through openTab,
 * which waits for a first page of ten rows. The tests then drive the area and type filters, paging
 * pulls and row taps, and check what the list shows and which requests were made. setUp waits on
 * the servers and sets the location before any activity is built, so the distances and request
 * queries depend on that order. The fields main, root and list are set only by openTab, so a test
 * must call it before using them.
 */
package com.ixvabex.imoce.station;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixvabex.imoce.MainActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.Stubs;
import com.ixvabex.imoce.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StationFragmentTest {

    private MainActivity main;
    private View root;
    private ListView list;

    @Before
    public void setUp() {
        Stubs.awaitServers();
        Ui.locate(30.67359, 104.0657);   // 1500 m north of station 2 (天府广场)
    }

    /**
     * The list view exists only once the tab's fragment is attached, so its lookup is waited for
     * before root and list are read. The ten-row wait means the first page has arrived.
     */
    private void openTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_station).performClick();
        assertTrue(Stubs.waitFor(() -> main.findViewById(R.id.listView) != null));
        root = main.findViewById(R.id.main_content);
        list = (ListView) root.findViewById(R.id.listView);
        assertTrue(Stubs.waitFor(() -> list.getCount() == 10));
    }

    private String name(int row) {
        return Ui.row(list, row, R.id.name);
    }

    @Test
    public void tabListsStationsOfAreaAndTypeNearestFirstAndPages() {
        openTab();
        Ui.pickArea(root, "四川省", "成都市");
        // Both the filter label and a ten-row count are waited on. The count is already ten from
        // the first page, so the label is what shows the area's reply has taken effect.
        assertTrue(Stubs.waitFor(() -> Ui.text(root, R.id.filterArea).equals("成都市") && list.getCount() == 10));
        assertEquals(View.GONE, Ui.filterPanel(root).getVisibility());
        assertEquals("途虎养车(天府广场店)", name(0));
        // The 1500 m set in setUp shows in whole metres, while the next row's 2057 m shows as
        // kilometres to one decimal, 2.1KM.
        assertEquals("1500M", Ui.row(list, 0, R.id.distance));
        assertEquals("蓉城汽车维修厂", name(1));
        assertEquals("2.1KM", Ui.row(list, 1, R.id.distance));   // 2057 m

        // A pull with false adds the next page. The count of 12 means that page held two rows.
        Ui.pull(list, false);
        assertTrue(Stubs.waitFor(() -> list.getCount() == 12));
        assertEquals("龙泉快修驿站", name(11));

        root.findViewById(R.id.filterType).performClick();
        ListView types = (ListView) root.findViewById(R.id.typeList);
        // Choosing position 1 in the type list must both label the filter and hide the panel.
        types.performItemClick(null, 1, 0);
        assertEquals("快修店", Ui.text(root, R.id.filterType));
        assertTrue(Stubs.waitFor(() -> list.getCount() == 5));
        assertEquals(View.GONE, Ui.filterPanel(root).getVisibility());
        assertEquals("途虎养车(天府广场店) 车博士快修(春熙路店) 小李快修(高新店) 速保快修(双流店) 龙泉快修驿站",
                name(0) + " " + name(1) + " " + name(2) + " " + name(3) + " " + name(4));

        // A pull with true refreshes: the list is emptied at once, so it counts 0 before the same
        // five rows come back.
        Ui.pull(list, true);
        assertEquals(0, list.getCount());
        assertTrue(Stubs.waitFor(() -> list.getCount() == 5));

        list.performItemClick(null, 1, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The default of 0 would show if the stationId extra were missing, so 1 proves the tapped
        // row's id was passed.
        assertEquals(1, detail.getIntExtra("stationId", 0));
    }

    @Test
    public void failedPageIsAskedForAgain() throws Exception {
        // The run-unique offset lets Ui.requests count only this run's requests. nanoTime mod
        // 100000 plus 1 lies between 1 and 100000, and times 1e-10 it moves the longitude by at
        // most 1e-5 degrees.
        double lng = 104.0657 + (System.nanoTime() % 100000 + 1) * 1e-10;   // marks this run's requests
        Ui.locate(30.67359, lng);
        openTab();
        // Together these fragments pick out this run's first-page request for the chosen area. The
        // trailing & and space keep them from matching a longer value, such as pageNum=10.
        String[] page1 = {"longitude=" + lng + "&", "areaId=440100&", "pageNum=1 "};
        Ui.pickArea(root, "广东省", "广州市");   // no stations there: the server answers -2
        assertTrue(Stubs.waitFor(() -> root.findViewById(R.id.nothing).getVisibility() == View.VISIBLE
                && Ui.requests(page1) == 1));
        // Loading more after a failed first page must ask for page 1 again, never page 2, because
        // no page was received.
        Ui.pull(list, false);
        assertTrue(Stubs.waitFor(() -> Ui.requests(page1) == 2));
        assertEquals(0, Ui.requests("longitude=" + lng + "&", "pageNum=2 "));
    }
}
