/*
 * Opens the full-screen image viewer with three image URLs, passed as a JSON array string, and a
 * start index, then checks the pager and checks that a tap on a page closes the screen.
 */
package com.ixvabex.imoce.question;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.ixvabex.imoce.R;
import com.valrivio.uiparts.imageview.NetImageBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class QuestionImageActivityTest {

    @Test
    public void imagesPagedFromTheTappedOneAndTapCloses() {
        String img = "http://m.server.example/img/";
        Intent intent = new Intent().putExtra("index", 2)
                .putExtra("images", "[\"" + img + "a.png\",\"" + img + "b.png\",\"" + img + "c.png\"]");
        QuestionImageActivity a = Robolectric.buildActivity(QuestionImageActivity.class, intent).setup().get();
        // The banner's first child is its ViewPager. Its page count comes from the "images" extra
        // and its current item from the "index" extra.
        ViewPager pager = (ViewPager) ((NetImageBanner) a.findViewById(R.id.banner)).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertFalse(a.isFinishing());
        pager.getChildAt(0).performClick();
        assertTrue(a.isFinishing());
    }
}
