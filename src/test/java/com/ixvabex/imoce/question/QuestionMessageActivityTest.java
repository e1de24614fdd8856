/*
 * Tests the chat screen between a question's asker and the technician who answered it, with the
 * messages held on the test server. Each test logs in a fresh user who owns one question, has Ask
 * post an answer and messages, then opens the screen for that answer and waits for an exact row
 * count. New technician messages are made by logging in as the technician, sending, logging the
 * user back in and advancing the main looper's clock to the screen's next poll.
 */
package com.ixvabex.imoce.question;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.imoce.R;
import com.ixvabex.imoce.Stubs;
import com.ixvabex.imoce.api.Service;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionMessageActivityTest {
    private String phone;
    private int question;

    @Before
    public void user() throws Exception {
        phone = Stubs.newPhone();
        Stubs.login(phone);
        question = Ask.question("Wipers leave streaks", 702);
    }

    /**
     * The wait is on an exact count, so a duplicated or a missing row makes it fail.
     */
    private QuestionMessageActivity open(int answerId, int rows) {
        Intent intent = new Intent(Ask.ctx(), QuestionMessageActivity.class)
                .putExtra("questionId", question).putExtra("answerId", answerId);
        QuestionMessageActivity a = Robolectric.buildActivity(QuestionMessageActivity.class, intent).setup().get();
        assertTrue(Stubs.waitFor(() -> list(a).getCount() == rows));
        return a;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.messages);
    }

    /** A text row's message (position -1: the last row). */
    private static String text(Activity a, int position) {
        // A position of -1 becomes the last index, and -2 the one before it.
        if (position < 0) position += list(a).getCount();
        TextView message = Ask.row(list(a), position).findViewById(R.id.message);
        // Returns null for rows that have no message text view, such as image rows.
        return message == null ? null : message.getText().toString();
    }

    /** The technician writes; then the clock reaches the screen's next poll. */
    private void techSaysAndPoll(int answerId, String... messages) throws Exception {
        Ask.techLogin(Ask.TECH);
        for (String m : messages) Ask.send(question, answerId, m);
        Stubs.login(phone);
        // Thirty seconds of main-looper time must cover the screen's poll interval; otherwise no
        // poll runs and the waits that follow time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    private static int unread() throws Exception {
        Stubs.Reply r = new Stubs.Reply();
        Service.hasUnread(Ask.ctx(), r);
        // The "result" field is an integer. It is 1 after the technician's reply and must drop to
        // 0 once the open screen marks the chat as read.
        return r.ok().getInt("result");
    }

    private static void send(Activity a, int rows) {
        a.findViewById(R.id.send).performClick();
        assertTrue(Stubs.waitFor(() -> list(a).getCount() == rows));
    }

    @Test
    public void historyTextFaceAndImageSentNewPolledAndRead() throws Exception {
        // The answer text is the first chat row, so there are three rows after two more messages.
        int answerId = Ask.answer(Ask.TECH, phone, question, "Worn blades");
        Ask.send(question, answerId, "How often?");
        Ask.techLogin(Ask.TECH);
        Ask.send(question, answerId, "Once a year");
        Stubs.login(phone);
        assertEquals(1, unread());

        QuestionMessageActivity a = open(answerId, 3);
        assertEquals("Worn blades", text(a, 0));
        assertEquals("How often?", text(a, 1));
        assertEquals("Once a year", text(a, 2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.input_panel).getVisibility());
        assertTrue("read mark", Stubs.waitFor(() -> unread() == 0));

        ((TextView) a.findViewById(R.id.content)).setText("Thanks");
        send(a, 4);
        // The smile button shows the face grid. Picking item 1 puts that face into the input
        // field.
        a.findViewById(R.id.smile).performClick();
        GridView faces = a.findViewById(R.id.smiles);
        String face = (String) faces.getAdapter().getItem(1);
        faces.performItemClick(Ask.row(faces, 1), 1, 0);
        assertEquals(face, Ask.text(a, R.id.content));
        send(a, 5);
        ViewGroup input = a.findViewById(R.id.input_panel);
        // The last child of the input panel opens the picture dialog. Choosing the album starts a
        // pick, and feeding back its result adds an image row.
        input.getChildAt(input.getChildCount() - 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.album).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertTrue(Stubs.waitFor(() -> list(a).getCount() == 6));

        techSaysAndPoll(answerId, "You're welcome");
        assertTrue("polled", Stubs.waitFor(() -> "You're welcome".equals(text(a, -1))));
        assertEquals(7, list(a).getCount());
        assertEquals("Thanks", text(a, 3));
        assertEquals(face, text(a, 4));
        assertNotNull(Ask.row(list(a), 5).findViewById(R.id.image));
    }

    @Test
    public void olderPagesOnPullAndPollingAfterTheNewest() throws Exception {
        // There are eleven messages, m0 to m10, but only ten rows: the first load takes the newest
        // ten, and pulling down brings m0 in at the top.
        int answerId = Ask.answer(Ask.TECH, phone, question, "m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10");
        QuestionMessageActivity a = open(answerId, 10);
        assertEquals("m1", text(a, 0));
        assertEquals("m10", text(a, 9));
        Ask.pull((PullToRefreshLayout) a.findViewById(R.id.refresh_view), false);
        assertTrue(Stubs.waitFor(() -> list(a).getCount() == 11));
        assertEquals("m0", text(a, 0));

        techSaysAndPoll(answerId, "n1", "n2");
        // The two polled messages land after the eleven loaded rows, at indices 11 and 12. The
        // exact count shows that polling adds nothing already shown.
        assertTrue(Stubs.waitFor(() -> list(a).getCount() == 13));
        assertEquals("n1", text(a, 11));
        techSaysAndPoll(answerId, "n3");
        assertTrue(Stubs.waitFor(() -> "n3".equals(text(a, -1))));
        assertEquals(14, list(a).getCount());
    }
}
