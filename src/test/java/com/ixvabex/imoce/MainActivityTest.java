package com.ixvabex.imoce;

import android.content.Intent;
import android.widget.TextView;

import com.ixvabex.imoce.question.HotQuestionActivity;
import com.ixvabex.imoce.user.evaluate.EvaluateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void servers() {
        Stubs.awaitServers();
    }

    @Test
    public void startShowsTabsAndEntriesOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("门店", ((TextView) main.findViewById(R.id.tab_station)).getText().toString());
        main.findViewById(R.id.home_hot).performClick();
        assertEquals(HotQuestionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.home_evaluate).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EvaluateActivity.class.getName(), next.getComponent().getClassName());
    }
}
