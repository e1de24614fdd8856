/*
 * Checks the technician tab of the main screen: type filter, area filter, sort order, paging,
 * stale replies and the row click. The setup first makes sure enough repair technicians exist for
 * a second page. The test opens MainActivity, switches to the tab, and after each filter change
 * polls until the list shows the expected rows. The final row click must start DetailActivity with
 * that row's id.
 */
package com.ixvabex.imoce.engineer;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixvabex.imoce.MainActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.Stubs;
import com.ixvabex.imoce.Ui;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.api.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineerFragmentTest {

    /**
     * Set in the test and read by names().
     */
    private ListView list;

    /** A second page of repair technicians (20 a page) needs 21 of them: signs up the missing ones. */
    @Before
    public void technicians() throws Exception {
        Stubs.awaitServers();
        Context context = RuntimeEnvironment.getApplication();
        Stubs.Reply all = new Stubs.Reply();
        Service.techList(1, 0, false, 0, context, all);
        // Signs up one technician per missing slot until there are 21. With a total of 18 the loop
        // runs for 18, 19 and 20. With 21 or more it does not run at all.
        for (int n = all.ok().getJSONObject("page").getInt("total"); n <= 20; n++) {
            String phone = Stubs.newPhone();
            Stubs.Reply sent = new Stubs.Reply();
            User.sendCode("test-device", phone, context, sent);
            sent.ok();
            Stubs.Reply logon = new Stubs.Reply();
            // Each new phone is signed up as a technician with the code just sent to it.
            User.techLogon("test-device", phone, Stubs.smsCode(phone), context, logon);
            logon.ok();
        }
    }

    /**
     * Joins the name column of the first rows into one space-separated string. rows must not
     * exceed the list's count.
     */
    private String names(int rows) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows; i++) s.append(Ui.row(list, i, R.id.name)).append(' ');
        return s.toString().trim();
    }

    @Test
    public void tabFiltersByTypeAndAreaSortsAndPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_engineer).performClick();
        // The tab's fragment is added asynchronously, so its list view is polled for.
        assertTrue(Stubs.waitFor(() -> main.findViewById(R.id.listView) != null));
        View root = main.findViewById(R.id.main_content);
        list = (ListView) root.findViewById(R.id.listView);
        assertTrue(Stubs.waitFor(() -> list.getCount() > 0));

        root.findViewById(R.id.filterType).performClick();
        ((ListView) root.findViewById(R.id.typeList)).performItemClick(null, 1, 0);
        assertEquals("汽修技师", Ui.text(root, R.id.filterType));
        // A full first page of 20 rows for the chosen type.
        assertTrue(Stubs.waitFor(() -> list.getCount() == 20));
        assertEquals(View.GONE, Ui.filterPanel(root).getVisibility());
        Ui.pull(list, false);
        // The setup's 21st technician is what makes a second page exist.
        assertTrue(Stubs.waitFor(() -> list.getCount() > 20));

        Ui.pickArea(root, "四川省", "成都市");
        assertTrue(Stubs.waitFor(() -> list.getCount() >= 3 && names(3).equals("王技师 张师傅 李师傅")));  // 210, 152, 98 answers
        assertEquals(View.GONE, Ui.filterPanel(root).getVisibility());
        assertEquals("汽修技师", Ui.row(list, 0, R.id.typeName));
        assertEquals("15年经验", Ui.row(list, 0, R.id.year));

        root.findViewById(R.id.sortType).performClick();
        ((ListView) root.findViewById(R.id.sortList)).performItemClick(null, 1, 0);
        assertTrue(Stubs.waitFor(() -> list.getCount() >= 3 && names(3).equals("张师傅 王技师 李师傅")));  // 4.8, 4.7, 4.55 stars
        assertEquals(View.GONE, Ui.filterPanel(root).getVisibility());

        // a type changed again before the first list came: only the last type's rows are shown
        root.findViewById(R.id.filterType).performClick();
        ((ListView) root.findViewById(R.id.typeList)).performItemClick(null, 2, 0);   // 美容技师
        ((ListView) root.findViewById(R.id.typeList)).performItemClick(null, 1, 0);   // 汽修技师
        Stubs.Reply after = new Stubs.Reply();   // calls run one at a time: this reply comes last
        Service.techDetail(101, RuntimeEnvironment.getApplication(), after);
        after.ok();
        // Reading every row checks that no rows from the other type's request were added.
        assertEquals("张师傅 王技师 李师傅", names(list.getCount()));

        // After the rating sort, row 0 is technician 101.
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(101, detail.getIntExtra("engineerId", 0));
    }
}
