/*
 * Tests the adopt-and-rate screen for an answer to a question the signed-in asker created. A valid
 * rating and comment must finish the screen with RESULT_OK and be stored on the answer. A zero
 * rating or a blank comment must be refused with a toast.
 */
package com.ixvabex.imoce.question;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixvabex.imoce.R;
import com.ixvabex.imoce.Stubs;
import com.ixvabex.imoce.api.Service;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionAdoptActivityTest {
    private String phone;
    private int question;

    @Before
    public void user() throws Exception {
        phone = Stubs.newPhone();
        Stubs.login(phone);
        // Each test has its own asker and question, so the question's only answer is the one made
        // in the test.
        question = Ask.question("How often to change the oil?", 402);
    }

    private QuestionAdoptActivity open(int answerId) {
        Intent intent = new Intent(Ask.ctx(), QuestionAdoptActivity.class)
                .putExtra("questionId", question).putExtra("answerId", answerId);
        return Robolectric.buildActivity(QuestionAdoptActivity.class, intent).setup().get();
    }

    private static void submit(Activity a, float rating, String comment) {
        // Cleared so the latest toast comes from this submit alone.
        ShadowToast.reset();
        ((RatingBar) a.findViewById(R.id.rating)).setRating(rating);
        ((TextView) a.findViewById(R.id.content)).setText(comment);
        ViewGroup form = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The submit button is taken as the last child of the layout's root view, so reordering
        // the layout would click something else.
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    @Test
    public void ratingAndCommentAccepted() throws Exception {
        QuestionAdoptActivity a = open(Ask.answer(Ask.TECH, phone, question, "Every 5000 km"));
        submit(a, 4f, "Clear answer");
        assertTrue(Stubs.waitFor(a::isFinishing));
        assertEquals("提交评价成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Stubs.Reply r = new Stubs.Reply();
        Service.questionAnswers(question, 1, Ask.ctx(), r);
        JSONObject answer = r.ok().getJSONArray("data").getJSONObject(0);
        assertEquals("T", answer.getString("accept"));
        // Four stars are stored in hundredths: 4 × 100 = 400.
        assertEquals(400, answer.getInt("rate"));
        assertEquals("Clear answer", answer.getString("comment"));
    }

    @Test
    public void missingRatingOrCommentRefused() {
        // Any answer id will do, because both submits below are refused and the screen never
        // finishes.
        QuestionAdoptActivity a = open(1);
        submit(a, 0f, "Clear answer");
        assertEquals("请评分!", ShadowToast.getTextOfLatestToast());
        // A comment of spaces only counts as no comment.
        submit(a, 3f, "  ");
        assertEquals("请输入评价内容!", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }
}
