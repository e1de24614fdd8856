/*
 * Drives MainActivity under Robolectric, clicking its tabs and home entries and reading the next
 * started intent from the activity's shadow. The second test keeps its ActivityController so end
 * can take the activity through pause, stop and destroy. Login goes through Stubs against the
 * local servers. The order of clicks and logins matters, because the test expects the last entry
 * that asked for login to resume once.
 */
package com.ixvabex.imoce;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixvabex.imoce.question.HotQuestionActivity;
import com.ixvabex.imoce.question.QuestionWriteActivity;
import com.ixvabex.imoce.user.LoginActivity;
import com.ixvabex.imoce.user.evaluate.EvaluateActivity;
import com.ixvabex.imoce.user.self.SelfFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Only set by tests that must tear the activity down afterwards; null otherwise.
     */
    private ActivityController<MainActivity> screen;

    @Before
    public void servers() {
        Stubs.awaitServers();
    }

    @After
    public void end() {
        if (screen != null) screen.pause().stop().destroy(); // the me tab leaves the static EventBus
    }

    @Test
    public void startShowsTabsAndEntriesOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("门店", ((TextView) main.findViewById(R.id.tab_station)).getText().toString());
        main.findViewById(R.id.home_hot).performClick();
        // getNextStartedActivity consumes the intent, so each check sees only the activity started
        // by the click just before it.
        assertEquals(HotQuestionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.home_evaluate).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EvaluateActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void meTabAndQuestionEntriesAskForLoginFirstAndGoOnOnceAfterIt() throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        // Drops any session an earlier test left, so both entries below must ask for login.
        Stubs.logout(main);
        main.findViewById(R.id.tab_self).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // This second request for login replaces the me tab as the entry waiting for login.
        main.findViewById(R.id.home_ask).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the entry that asked last goes on after the login, and only once
        Stubs.login(Stubs.newPhone());
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(QuestionWriteActivity.class.getName(), ask.getComponent().getClassName());
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(ask.getBooleanExtra("forTrade", true));
        Stubs.login(Stubs.newPhone());
        // A second login starts nothing: the waiting entry has already gone on.
        assertNull(shadowOf(main).getNextStartedActivity());

        // logged in, they open at once
        main.findViewById(R.id.home_trade).performClick();
        Intent trade = shadowOf(main).getNextStartedActivity();
        assertEquals(QuestionWriteActivity.class.getName(), trade.getComponent().getClassName());
        // The default is false here, so the extra must be present and true for the trade entry.
        assertTrue(trade.getBooleanExtra("forTrade", false));
        main.findViewById(R.id.tab_self).performClick();
        // The tab switch lands through a fragment transaction, so the test runs the looper until
        // the fragment appears.
        assertTrue(Stubs.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SelfFragment));
        assertTrue(main.findViewById(R.id.tab_self).isSelected());
        // With the me tab shown, the home panel is hidden altogether, not just covered.
        assertEquals(View.GONE, main.findViewById(R.id.home_panel).getVisibility());
    }
}
