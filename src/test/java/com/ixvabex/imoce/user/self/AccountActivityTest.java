/*
 * Robolectric tests of the account screen, each starting with a new phone that is logged in. The
 * main test edits the nickname through UpdateActivity and hands back its result, sets the gender
 * from a dialog, and picks areas from the two-tab area dialog. It then opens a second
 * AccountActivity to show that all three values load again on a fresh screen. The second test
 * swaps in an expired token and expects the screen to close with the re-login toast.
 */
package com.ixvabex.imoce.user.self;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixvabex.imoce.Application;
import com.ixvabex.imoce.Stubs;
import com.ixvabex.imoce.self.UpdateActivity;
import com.ixvabex.imoce.user.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private String phone;

    @Before
    public void start() throws Exception {
        phone = Stubs.newPhone();
        Stubs.login(phone);
    }

    private static AccountActivity open() {
        return Robolectric.buildActivity(AccountActivity.class, new Intent()).setup().get();
    }

    private static boolean shows(Activity screen, int id, String text) {
        return Stubs.waitFor(() -> text.equals(((TextView) screen.findViewById(id)).getText().toString()));
    }

    /**
     * Clicks the value view's parent, the row holding it, rather than the value itself.
     */
    private static void row(Activity screen, int id) {
        ((View) screen.findViewById(id).getParent()).performClick();
    }

    /** Taps the dialog's area of that name once the dialog lists it. */
    private static void pick(GridView grid, String name) {
        // The one-slot array carries the found position out of the lambda. It stays -1 only when
        // the wait fails, and the assertion fails first in that case.
        int[] at = {-1};
        assertTrue(name, Stubs.waitFor(() -> {
            ListAdapter adapter = grid.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each item's view is built from the adapter with no recycled view, so every
                // position can be read whether or not the grid has a child for it.
                View item = adapter.getView(i, null, grid);
                if (name.equals(((TextView) item.findViewById(R.id.name)).getText().toString())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        }));
        grid.performItemClick(null, at[0], 0);
    }

    @Test
    public void nicknameGenderAndAreaAreSavedAndShown() {
        AccountActivity account = open();
        // The default nickname is 车友 plus the phone's digits from index 7. The new one swaps the
        // prefix, so it still differs per phone.
        String before = "车友" + phone.substring(7), after = "新名字" + phone.substring(7);
        assertTrue(shows(account, R.id.nickname, before));

        row(account, R.id.nickname);
        Intent edit = shadowOf(account).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("nickname", edit.getStringExtra("key"));
        assertEquals(before, edit.getStringExtra("value"));
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, edit).setup().get();
        ((TextView) update.findViewById(R.id.text)).setText(after);
        update.findViewById(R.id.titlebar_right_btn).performClick();
        assertTrue(Stubs.waitFor(update::isFinishing));
        // Only the update screen's result code is handed back, with no data, so the new nickname
        // must reach the account screen by another path.
        shadowOf(account).receiveResult(edit, shadowOf(update).getResultCode(), null);
        assertTrue(shows(account, R.id.nickname, after));

        row(account, R.id.gender);
        Dialog genders = ShadowDialog.getLatestDialog();
        genders.findViewById(R.id.female).performClick();
        assertTrue(shows(account, R.id.gender, "女"));
        assertFalse(genders.isShowing());

        row(account, R.id.area);
        Dialog areas = ShadowDialog.getLatestDialog();
        GridView grid = areas.findViewById(R.id.gridView);
        pick(grid, "四川省");
        RadioGroup tabs = areas.findViewById(R.id.tabbar);
        assertTrue(Stubs.waitFor(() -> tabs.getChildCount() == 2));   // its cities came
        tabs.getChildAt(0).performClick();
        pick(grid, "香港特别行政区");   // a place without cities, picked on the first tab
        assertTrue(shows(account, R.id.area, "香港特别行政区"));
        row(account, R.id.area);
        grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
        pick(grid, "四川省");
        // Province and then city in one opening of the dialog give the joined label.
        pick(grid, "德阳市");
        assertTrue(shows(account, R.id.area, "四川省德阳市"));

        // A second screen has only what it loads afresh, so matching values show they were kept.
        AccountActivity again = open();
        assertTrue(shows(again, R.id.nickname, after));
        assertEquals("女", ((TextView) again.findViewById(R.id.gender)).getText().toString());
        assertEquals("四川省德阳市", ((TextView) again.findViewById(R.id.area)).getText().toString());
    }

    @Test
    public void profileThatCannotLoadClosesWithTheReason() {
        // The session is replaced by an expired- token for the same phone, which the profile load
        // fails on.
        Application.afterLogin(Robolectric.setupActivity(Activity.class), phone, "expired-" + phone, "1");
        AccountActivity account = open();
        assertTrue(Stubs.waitFor(account::isFinishing));
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }
}
