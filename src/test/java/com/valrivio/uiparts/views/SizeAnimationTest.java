/*
 * Checks, under Robolectric, that a SizeAnimation writes its start value into the view's layout
 * params as soon as it is built, ends exactly at its end value, and changes only the dimension it
 * animates.
 */
package com.valrivio.uiparts.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SizeAnimationTest {

    @Test
    public void animatesWidthOrHeightToItsEnd() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(100, 50));
        // Runs from 0 to 200 over 400 ms, so sampling at 200 ms, half the duration, must give 100.
        SizeAnimation width = new SizeAnimation(view, SizeAnimation.Size.Width, 0, 200, 400);
        assertEquals(0, view.getLayoutParams().width);
        width.setStartTime(0);
        width.getTransformation(200, new Transformation());
        assertEquals(100, view.getLayoutParams().width);
        // 500 ms is past the 400 ms duration, so the width must stay at the end value of 200.
        width.getTransformation(500, new Transformation());
        assertEquals(200, view.getLayoutParams().width);
        assertEquals(50, view.getLayoutParams().height);

        // With no Size argument it animates height, and the width of 200 left by the first
        // animation must stay as it is.
        SizeAnimation height = new SizeAnimation(view, 20, 80, 400);
        assertEquals(20, view.getLayoutParams().height);
        height.setStartTime(0);
        height.getTransformation(400, new Transformation());
        assertEquals(80, view.getLayoutParams().height);
        assertEquals(200, view.getLayoutParams().width);
    }
}
