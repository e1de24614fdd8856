/*
 * Tests the question detail screen, whose list has the question as row 0 and one row per answer.
 * Each test signs in a fresh asker and builds questions, answers, chats and adoptions through Ask.
 * It then opens the screen and polls until the expected row count and the question text are in.
 * The tests cover images, adding and changing a supplement, the links from an answer row and chat
 * lines. They also cover the actions hidden once an answer is adopted or when another user looks.
 */
package com.ixvabex.imoce.question;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixvabex.imoce.R;
import com.ixvabex.imoce.Stubs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.view.View.GONE;
import static com.ixvabex.imoce.question.Ask.text;
import static com.ixvabex.imoce.question.Ask.vis;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionDetailActivityTest {
    private static final String IMG = "http://m.server.example/img/";
    private String phone;

    @Before
    public void user() throws Exception {
        phone = Stubs.newPhone();
        Stubs.login(phone);
    }

    private static QuestionDetailActivity open(int questionId, int rows) {
        Intent intent = new Intent(Ask.ctx(), QuestionDetailActivity.class).putExtra("questionId", questionId);
        QuestionDetailActivity a = Robolectric.buildActivity(QuestionDetailActivity.class, intent).setup().get();
        // rows counts the question row plus each answer. The question-text check waits for the
        // head data, not just the row count.
        assertTrue(Stubs.waitFor(() -> list(a).getCount() == rows && !text(row(a, 0), R.id.question).isEmpty()));
        return a;
    }

    private static ListView list(QuestionDetailActivity a) {
        return a.findViewById(R.id.listView);
    }

    private static View row(QuestionDetailActivity a, int position) {
        return Ask.row(list(a), position);
    }

    private static String next(QuestionDetailActivity a, String extra) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Strips everything up to the last dot, so ".question.QuestionImageActivity" becomes
        // "QuestionImageActivity", then appends the extra's value.
        return i.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + i.getExtras().get(extra);
    }

    private static Dialog supplement(QuestionDetailActivity a, int button, String text) {
        ShadowToast.reset();
        // Builds a new head row and clicks its button. The dialog this opens is the latest one
        // shown.
        row(a, 0).findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.content)).setText(text);
        dialog.findViewById(R.id.ok).performClick();
        return dialog;
    }

    @Test
    public void questionImagesSupplementAndLinksForTheAsker() throws Exception {
        int q = Ask.question("Jerky gear changes, gearbox?", 702, IMG + "g1.png", IMG + "g2.png");
        int answerId = Ask.answer(Ask.TECH, phone, q, "Change the gearbox oil");
        QuestionDetailActivity a = open(q, 2);

        View head = row(a, 0);
        assertEquals("Jerky gear changes, gearbox?", text(head, R.id.question));
        assertEquals("速腾", text(head, R.id.model));
        GridView images = head.findViewById(R.id.images);
        assertEquals(2, images.getAdapter().getCount());
        // Tapping the second image opens the image viewer at index 1.
        images.performItemClick(Ask.row(images, 1), 1, 0);
        assertEquals("QuestionImageActivity 1", next(a, "index"));

        supplement(a, R.id.append, "60000 km");
        // Polled with a new head row each time, since a built row does not change when the data
        // does.
        assertTrue(Stubs.waitFor(() -> text(row(a, 0), R.id.appended).equals("60000 km")));
        // Once a supplement exists, the add button is hidden and changes go through the modify
        // button.
        assertEquals(GONE, vis(row(a, 0), R.id.append));
        Dialog modify = supplement(a, R.id.modify, "80000 km");
        // The dialog closing marks the change as saved. A new screen then reads it back from the
        // server.
        assertTrue(Stubs.waitFor(() -> !modify.isShowing()));
        QuestionDetailActivity b = open(q, 2);
        assertEquals(View.VISIBLE, vis(row(b, 0), R.id.append_panel));
        assertEquals("80000 km", text(row(b, 0), R.id.appended));

        View answer = row(b, 1);
        assertEquals("Change the gearbox oil", text(answer, R.id.answer));
        answer.findViewById(R.id.adopt).performClick();
        // The three links of an unadopted answer, checked in order: adopt, chat and the author's
        // profile.
        assertEquals("QuestionAdoptActivity " + answerId, next(b, "answerId"));
        answer.findViewById(R.id.message).performClick();
        assertEquals("QuestionMessageActivity " + answerId, next(b, "answerId"));
        answer.findViewById(R.id.avatar).performClick();
        assertEquals("DetailActivity " + Ask.techId, next(b, "engineerId"));
    }

    @Test
    public void blankSupplementRefused() throws Exception {
        // Only the question row exists because nobody has answered, and a blank supplement is
        // refused.
        supplement(open(Ask.question("Sunroof leaks when it rains", 702), 1), R.id.append, "   ");
        assertEquals("请输入补充内容！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void technicianAnswerAndChatShowToTheAsker() throws Exception {
        int q = Ask.question("Air conditioning blows warm", 403);
        Ask.techLogin(Ask.TECH);
        JSONObject first = Ask.send(q, 0, "Is the compressor running?");
        // The first technician message opens the answer (newAnswer "T"); the next one joins it
        // ("F").
        assertEquals("T", first.getString("newAnswer"));
        int answerId = first.getInt("answerId");
        assertEquals("F", Ask.send(q, answerId, "Then check the pressure").getString("newAnswer"));
        Stubs.login(phone);
        // The asker's reply joins the same answer.
        Ask.send(q, answerId, "It is running");

        View answer = row(open(q, 2), 1);
        // The first message shows as the answer and the next two as chat lines. The third chat
        // panel stays hidden because there are only three messages.
        assertEquals(Ask.techName, text(answer, R.id.username));
        assertEquals("Is the compressor running?", text(answer, R.id.answer));
        assertEquals("Then check the pressure", text(answer, R.id.message1));
        assertEquals("It is running", text(answer, R.id.message2));
        assertEquals(GONE, vis(answer, R.id.message_panel3));
    }

    @Test
    public void adoptedAnswerAndOthersQuestionHideActions() throws Exception {
        int q = Ask.question("How often to change brake pads?", 301);
        int adopted = Ask.answer(Ask.TECH, phone, q, "Every 30000 km");
        Ask.answer(Ask.TECH2, phone, q, "Measure them");
        // Rating 450, which shows as 4.5 stars below.
        Ask.adopt(adopted, 450, "Right");

        // The question row plus the two answers, with the adopted one in row 1.
        QuestionDetailActivity a = open(q, 3);
        View best = row(a, 1), other = row(a, 2);
        assertEquals(View.VISIBLE, vis(best, R.id.adopted));
        assertEquals(4.5f, ((RatingBar) best.findViewById(R.id.rating)).getRating(), 0.01);
        assertEquals("采纳评价：Right", text(best, R.id.valuation));
        assertEquals(GONE, vis(other, R.id.adopted));
        // Once an answer is adopted, neither answer offers adopting or chatting.
        for (View answer : new View[]{best, other}) {
            assertEquals(GONE, vis(answer, R.id.adopt));
            assertEquals(GONE, vis(answer, R.id.message));
        }

        // Another user sees the question without the asker's supplement buttons.
        Stubs.login(Stubs.newPhone());
        View head = row(open(q, 3), 0);
        assertEquals(GONE, vis(head, R.id.append));
        assertEquals(GONE, vis(head, R.id.modify));
    }
}
