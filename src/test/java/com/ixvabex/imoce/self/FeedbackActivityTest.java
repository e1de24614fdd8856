/*
 * Tests the feedback screen against the test server: sent text closes the screen with a thank-you
 * toast, and blank text is refused on the spot. Delivery is checked against the line the server
 * writes to Stubs.LOG.
 */
package com.ixvabex.imoce.self;

import android.content.Intent;
import android.widget.TextView;

import com.ixvabex.imoce.R;
import com.ixvabex.imoce.Stubs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private String userId;
    private FeedbackActivity feedback;

    @Before
    public void start() throws Exception {
        userId = Stubs.login(Stubs.newPhone()).getString("userId");
        feedback = Robolectric.buildActivity(FeedbackActivity.class, new Intent()).setup().get();
    }

    private void send(String text) {
        ((TextView) feedback.findViewById(R.id.content)).setText(text);
        feedback.findViewById(R.id.titlebar_right_btn).performClick();
    }

    @Test
    public void textIsSent() throws Exception {
        // nanoTime makes the text unique to this run, so the line matched below cannot come from
        // an earlier run.
        String text = "刹车有异响 " + System.nanoTime() + "\n仪表盘故障灯亮";
        send("  " + text + "  ");
        assertTrue(Stubs.waitFor(feedback::isFinishing));
        assertEquals("感谢您的宝贵意见！", ShadowToast.getTextOfLatestToast());
        // the app can't read feedback back: the server logs what it received
        String line = "FEEDBACK " + userId + " " + text.replace('\n', ' ');
        assertTrue(Files.readAllLines(Paths.get(Stubs.LOG)).contains(line));
    }

    @Test
    public void blankTextIsRefused() {
        send(" \n ");
        assertEquals("请输入反馈内容！", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
    }
}
