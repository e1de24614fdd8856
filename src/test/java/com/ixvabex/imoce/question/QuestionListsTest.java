/*
 * Drives the public and personal question lists against the test server. Each test logs in a fresh
 * phone number, creates questions and adopted answers through Ask, builds the screen and waits for
 * rows to load. Rows are looked up by question id rather than position, because the public list
 * also holds other tests' questions. The helpers tap a row and check the detail intent, or pull
 * the list down to refresh and up for the next page.
 */
package com.ixvabex.imoce.question;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixvabex.imoce.Application;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.Stubs;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.ixvabex.imoce.question.Ask.text;
import static com.ixvabex.imoce.question.Ask.vis;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** HotQuestionActivity and MyQuestionActivity. */
@RunWith(RobolectricTestRunner.class)
public class QuestionListsTest {
    private String phone;

    @Before
    public void user() throws Exception {
        phone = Stubs.newPhone();
        Stubs.login(phone);
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.listView);
    }

    /**
     * Finds the row for the question id and clicks it. The started intent must name the detail
     * screen and carry that same id.
     */
    private static Intent tap(Activity a, int question) {
        int position = Ask.find(list(a).getAdapter(), question);
        list(a).performItemClick(Ask.row(list(a), position), position, 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(QuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(question, detail.getIntExtra("questionId", 0));
        return detail;
    }

    @Test
    public void everyonesQuestionsWithTheirAcceptedAnswer() throws Exception {
        // The second argument of Ask.question is the model id. The adopted row below shows the
        // name of model 401.
        int adopted = Ask.question("Engine ticks on a cold start", 401);
        Ask.adopt(Ask.answer(Ask.TECH, phone, adopted, "Hydraulic lifters, normal"), 500, "ok");
        int pictured = Ask.question("Warning light on the dash", 402);
        // An answer that starts with the image marker is shown in the list as a placeholder text
        // instead of its URL.
        Ask.adopt(Ask.answer(Ask.TECH, phone, pictured, "[iMg]http://m.server.example/img/obd.png"), 400, "ok");
        int open = Ask.question("Fuel use went up suddenly", 801);

        HotQuestionActivity a = Robolectric.buildActivity(HotQuestionActivity.class).setup().get();
        assertTrue(Stubs.waitFor(() -> Ask.find(list(a).getAdapter(), open) >= 0));
        View row = Ask.row(list(a), Ask.find(list(a).getAdapter(), adopted));
        assertEquals(View.VISIBLE, vis(row, R.id.adopted_panel));
        assertEquals(Ask.techName, text(row, R.id.answerUser));
        assertEquals("Hydraulic lifters, normal", text(row, R.id.answer));
        assertEquals("雅阁", text(row, R.id.model));
        assertEquals("[图片]", text(Ask.row(list(a), Ask.find(list(a).getAdapter(), pictured)), R.id.answer));
        row = Ask.row(list(a), Ask.find(list(a).getAdapter(), open));
        assertEquals(View.GONE, vis(row, R.id.adopted_panel));
        assertEquals("Fuel use went up suddenly", text(row, R.id.question));
        // The default given to getBooleanExtra is the opposite of the expected value, so the check
        // fails unless the screen really puts the extra. The public list marks it false.
        assertFalse(tap(a, open).getBooleanExtra("myQuesiton", true));
    }

    @Test
    public void ownQuestionsWithAcceptedAnswer() throws Exception {
        int adopted = Ask.question("Check engine light is on", 402);
        Ask.adopt(Ask.answer(Ask.TECH, phone, adopted, "[iMg]http://m.server.example/img/obd.png"), 400, "ok");
        int open = Ask.question("When to change the tyres?", 201);

        MyQuestionActivity a = Robolectric.buildActivity(MyQuestionActivity.class).setup().get();
        // Exactly two rows, because this list holds only the fresh user's own questions.
        assertTrue(Stubs.waitFor(() -> list(a).getCount() == 2));
        View row = Ask.row(list(a), Ask.find(list(a).getAdapter(), adopted));
        assertEquals(View.VISIBLE, vis(row, R.id.adopted_panel));
        assertEquals(Ask.techName, text(row, R.id.answerUser));
        assertEquals("[图片]", text(row, R.id.answer));
        row = Ask.row(list(a), Ask.find(list(a).getAdapter(), open));
        assertEquals("When to change the tyres?", text(row, R.id.question));
        assertEquals(View.GONE, vis(row, R.id.adopted_panel));
        assertTrue(tap(a, open).getBooleanExtra("myQuesiton", false));

        // a refresh that fails (the session has expired) keeps the rows and the screen
        Application.afterLogin(a, phone, "expired-" + phone, "1");
        // The toast record is cleared so that the wait below sees only a toast raised by this
        // refresh.
        ShadowToast.reset();
        Ask.pull((PullToRefreshLayout) a.findViewById(R.id.refreshView), false);
        assertTrue(Stubs.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertFalse(a.isFinishing());
        assertEquals(2, list(a).getCount());
    }

    /** Pulls up once; true when the next page came, false when its load failed. */
    private static boolean more(Activity a) throws Exception {
        // The wait ends when there are more rows or a toast shows. A next page that brings no rows
        // must therefore show a toast, or the assertion fails.
        int rows = list(a).getCount();
        ShadowToast.reset();
        Ask.pull((PullToRefreshLayout) a.findViewById(R.id.refreshView), true);
        assertTrue(Stubs.waitFor(() -> list(a).getCount() > rows || ShadowToast.getTextOfLatestToast() != null));
        return list(a).getCount() > rows;
    }

    @Test
    public void failedPageIsAskedForAgain() throws Exception {
        // Ten questions fill the first page exactly, so the pull for page 2 finds nothing.
        for (int i = 0; i < 10; i++) Ask.question("My paging question " + i, 401);
        MyQuestionActivity my = Robolectric.buildActivity(MyQuestionActivity.class).setup().get();
        assertTrue(Stubs.waitFor(() -> list(my).getCount() == 10));
        assertFalse("no page 2 yet", more(my));
        Ask.question("My paging question 10", 401);
        // Passes only if the screen asks for page 2 again after the empty answer, instead of
        // moving on to page 3.
        assertTrue("page 2 on the next pull", more(my));
        assertEquals(11, list(my).getCount());

        HotQuestionActivity hot = Robolectric.buildActivity(HotQuestionActivity.class).setup().get();
        assertTrue(Stubs.waitFor(() -> list(hot).getCount() > 0));
        // pages counts the pages that arrived, starting with the first one.
        int pages = 1;
        while (more(hot)) pages++;
        // enough questions for the failed page to have rows now
        for (int i = list(hot).getCount(); i <= 10 * pages; i++) Ask.question("Paging question " + i, 401);
        // Worked example: with 23 rows after three pages, the loop adds a question for each i from
        // 23 to 30, eight in all. The server then holds at least 31, so page 4, the one that
        // failed, now has rows.
        assertTrue("the failed page on the next pull", more(hot));
    }
}
