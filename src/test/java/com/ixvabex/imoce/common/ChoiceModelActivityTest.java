/*
 * Drives the model picker as a signed-in user who has one saved model. The setup adds that model
 * through the API. open() starts the screen with showMyModel and waits until the brand list has
 * the my-models group on top. The tests jump with the letter side bar, pick a brand and a model
 * and check the result extras, and pick the saved model directly. They also check that the letter
 * overlay window closes with the screen.
 */
package com.ixvabex.imoce.common;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.imoce.R;
import com.ixvabex.imoce.Stubs;
import com.ixvabex.imoce.Ui;
import com.ixvabex.imoce.api.Service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChoiceModelActivityTest {

    @Before
    public void userWithACorolla() throws Exception {
        // A fresh phone for each test, so the my-models group holds the single model added here.
        Stubs.login(Stubs.newPhone());
        Stubs.Reply added = new Stubs.Reply();
        Service.addMyModel(8, "丰田", 802, "卡罗拉", "http://m.server.example/img/brand_8.png", RuntimeEnvironment.getApplication(), added);
        added.ok();
    }

    /**
     * Kept so the test can pause, stop and destroy the activity and then watch the overlay window
     * go.
     */
    private ActivityController<ChoiceModelActivity> screen;

    /** The screen with my models on top, once loaded (10 brands and my 卡罗拉). */
    private ChoiceModelActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChoiceModelActivity.class).putExtra("showMyModel", true);
        screen = Robolectric.buildActivity(ChoiceModelActivity.class, intent).setup();
        ChoiceModelActivity a = screen.get();
        ListView list = a.findViewById(R.id.brand);
        // 11 rows are the saved model plus the 10 brands. The header check makes sure row 0 is the
        // saved model and not a brand.
        assertTrue(Stubs.waitFor(() -> list.getCount() == 11 && "我的车型".equals(text(list, 0, R.id.alpha))));
        return a;
    }

    /** A row's text, or null when that view is hidden. */
    private static String text(ListView list, int position, int id) {
        TextView tv = list.getAdapter().getView(position, null, list).findViewById(id);
        // Builds a new row view from the adapter, so the value reflects current data. Letter and
        // sub-brand headers are hidden on every row but the first of their group, which is why
        // some rows below read null.
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    @Test
    public void listsMyModelsAndBrandsByLetterAndReturnsTheChosenModel() {
        ChoiceModelActivity a = open();
        ListView brands = a.findViewById(R.id.brand);
        assertEquals("卡罗拉", text(brands, 0, R.id.name));
        assertEquals("B", text(brands, 2, R.id.alpha));
        assertEquals(null, text(brands, 3, R.id.alpha));

        View letters = a.findViewById(R.id.letter);      // "B" on the side bar
        long now = SystemClock.uptimeMillis();
        // y falls in the middle of the second of 26 equal bands, the letter B. With a 520 px bar,
        // 520 × 1.5 / 26 = 30, which lies inside the band from 20 to 40.
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, letters.getHeight() * 1.5f / 26, 0));
        // The first brand under B is row 2, so the list scrolls it to the top.
        assertTrue(Stubs.waitFor(() -> brands.getFirstVisiblePosition() == 2));

        brands.performItemClick(null, 4, 0);              // 本田
        ListView models = a.findViewById(R.id.model);
        assertTrue(Stubs.waitFor(() -> models.getCount() == 3));
        assertEquals("广汽本田", text(models, 0, R.id.subbrand));
        assertEquals("东风本田", text(models, 1, R.id.subbrand));
        // Row 2 continues the sub-brand group of row 1, so its header is hidden. The result below
        // still carries that sub-brand's name.
        assertEquals(null, text(models, 2, R.id.subbrand));
        assertEquals("CR-V", text(models, 2, R.id.name));

        models.performItemClick(null, 2, 0);
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(403, result.getIntExtra("modelId", 0));
        assertEquals("CR-V", result.getStringExtra("modelName"));
        assertEquals(4, result.getIntExtra("brandId", 0));
        assertEquals("本田", result.getStringExtra("brandName"));
        assertEquals("东风本田", result.getStringExtra("subBrandName"));
        assertEquals("http://m.server.example/img/brand_4.png", result.getStringExtra("brandImage"));

        assertEquals(1, Ui.textWindows());   // the letter overlay goes with the screen
        screen.pause().stop().destroy();
        // Destroying the activity must remove the overlay window, and waitFor lets that happen
        // asynchronously.
        assertTrue(Stubs.waitFor(() -> Ui.textWindows() == 0));
    }

    @Test
    public void aRowOfMyModelsReturnsAtOnce() {
        ChoiceModelActivity a = open();
        ((ListView) a.findViewById(R.id.brand)).performItemClick(null, 0, 0);
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(802, result.getIntExtra("modelId", 0));
        assertEquals("卡罗拉", result.getStringExtra("modelName"));
        // A saved-model row returns the model fields only, without any brand extras.
        assertFalse(result.hasExtra("brandId"));
    }
}
