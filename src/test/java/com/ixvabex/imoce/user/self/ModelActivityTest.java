/*
 * Robolectric tests of the my-models screen. start logs in a new phone, adds 帕萨特 through
 * Service.addMyModel and waits for the reply, so the list opens with one row, which as the only
 * model is the default. The first test adds a second model through ChoiceModelActivity, moves the
 * default by tapping the check cell and then a row, and deletes a row. The second test hands back
 * the model already kept and expects a refusal.
 */
package com.ixvabex.imoce.user.self;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.imoce.R;
import com.ixvabex.imoce.Stubs;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.common.ChoiceModelActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModelActivityTest {
    private ModelActivity screen;
    private ListView list;

    /** A new user keeping 帕萨特 (so the default), on the screen. */
    @Before
    public void start() throws Exception {
        Stubs.login(Stubs.newPhone());
        Stubs.Reply added = new Stubs.Reply();
        // Brand 7 and model 701 are the ids that refusesAModelAlreadyKept hands back to trigger
        // the duplicate check.
        Service.addMyModel(7, "大众", 701, "帕萨特", "", RuntimeEnvironment.getApplication(), added);
        added.ok();
        screen = Robolectric.buildActivity(ModelActivity.class).setup().get();
        list = screen.findViewById(R.id.listView);
        assertTrue(Stubs.waitFor(() -> list.getCount() == 1));
    }

    /**
     * Builds a fresh row view from the adapter, so each call reads the adapter's current data
     * rather than a drawn child.
     */
    private TextView cell(int position, int id) {
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    /**
     * Taps the title bar's right button and returns the intent it started for a result, to be
     * passed back to receiveResult.
     */
    private Intent chooser() {
        screen.findViewById(R.id.titlebar_right_btn).performClick();
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    @Test
    public void addsTheChosenModelSetsDefaultAndDeletes() {
        Intent choose = chooser();
        ChoiceModelActivity chooser = Robolectric.buildActivity(ChoiceModelActivity.class, choose).setup().get();
        ListView brands = chooser.findViewById(R.id.brand), models = chooser.findViewById(R.id.model);
        assertTrue(Stubs.waitFor(() -> brands.getCount() == 10));
        brands.performItemClick(null, 3, 0);               // 本田
        assertTrue(Stubs.waitFor(() -> models.getCount() == 3));
        models.performItemClick(null, 1, 0);               // 思域
        shadowOf(screen).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        // The new model is appended after the existing one, which keeps the default mark.
        assertTrue(Stubs.waitFor(() -> list.getCount() == 2));
        assertEquals("帕萨特", cell(0, R.id.name).getText().toString());
        assertEquals("默认车型", cell(0, R.id.checkIt).getText().toString());
        assertEquals("思域", cell(1, R.id.name).getText().toString());
        assertEquals("", cell(1, R.id.checkIt).getText().toString());

        // Tapping the check cell of row 1 moves the default mark from row 0 to row 1.
        cell(1, R.id.checkIt).performClick();
        assertTrue(Stubs.waitFor(() -> cell(1, R.id.checkIt).getText().toString().equals("默认车型")));
        assertEquals("", cell(0, R.id.checkIt).getText().toString());
        // Clearing first means the null check below is about this row tap alone.
        shadowOf(screen).clearNextStartedActivities();
        list.performItemClick(null, 0, 0);                 // a tapped row becomes the default too
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(Stubs.waitFor(() -> cell(0, R.id.checkIt).getText().toString().equals("默认车型")));
        assertEquals("", cell(1, R.id.checkIt).getText().toString());
        // Deleting row 0 removes 帕萨特 and leaves the 思域 row.
        cell(0, R.id.deleteIt).performClick();
        assertTrue(Stubs.waitFor(() -> list.getCount() == 1));
        assertEquals("思域", cell(0, R.id.name).getText().toString());
    }

    @Test
    public void refusesAModelAlreadyKept() {
        // Uses the same brand and model ids as the model added in start.
        Intent again = new Intent().putExtra("modelId", 701).putExtra("modelName", "帕萨特").putExtra("brandId", 7);
        shadowOf(screen).receiveResult(chooser(), Activity.RESULT_OK, again);
        // refused at once, with no request sent
        assertEquals("该车型已经存在！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
