/*
 * Runs the app's main screen, where index 0 is the home panel already in the layout and indexes 1
 * to 3 are fragments that selectTab creates on first use and afterwards only shows or hides inside
 * main_content. One click listener serves the four tabs and the four home entries. The "me" tab
 * and both question entries act only from the onLogin callback of Application.ensureLogin. The
 * question entries open the writing screen with a forTrade flag that tells the plain ask entry
 * from the trade one.
 */
package com.ixvabex.imoce;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.ixvabex.imoce.engineer.EngineerFragment;
import com.ixvabex.imoce.question.HotQuestionActivity;
import com.ixvabex.imoce.question.QuestionWriteActivity;
import com.ixvabex.imoce.station.StationFragment;
import com.ixvabex.imoce.user.evaluate.EvaluateActivity;
import com.ixvabex.imoce.user.self.SelfFragment;

/**
 * The start: a home panel with the question and valuation entries, and the station, technician
 * and "me" tabs. The fragments carry their own title bars.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Order matters: a tab's position here is the index passed to selectTab and its slot in
     * mFragments.
     */
    private static final int[] TABS = {R.id.tab_home, R.id.tab_station, R.id.tab_engineer, R.id.tab_self};

    /**
     * Slot 0 always stays null because the home tab has no fragment. The other slots fill lazily
     * and are then kept, so a tab's fragment survives switching away from it.
     */
    private Fragment[] mFragments = new Fragment[TABS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutInflater().inflate(R.layout.activity_main, null));

        // Binds this listener to each listed id found under the content view. Ids missing from the
        // layout are skipped.
        Sketch.set_click(findViewById(android.R.id.content), this, TABS);
        Sketch.set_click(findViewById(android.R.id.content), this,
                R.id.home_ask, R.id.home_trade, R.id.home_hot, R.id.home_evaluate);
        selectTab(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_home:
                selectTab(0);
                break;
            case R.id.tab_station:
                selectTab(1);
                break;
            case R.id.tab_engineer:
                selectTab(2);
                break;
            case R.id.tab_self:
                // The tab switches only from inside the login callback.
                Application.ensureLogin(this, new Application.OnLoginListener() {
                    @Override
                    public void onLogin(String token) {
                        selectTab(3);
                    }
                });
                break;
            case R.id.home_ask:
                ask(false);
                break;
            case R.id.home_trade:
                ask(true);
                break;
            case R.id.home_hot:
                Actions.startActivity(this, HotQuestionActivity.class);
                break;
            case R.id.home_evaluate:
                Actions.startActivity(this, EvaluateActivity.class);
                break;
        }
    }

    private void ask(final boolean forTrade) {
        Application.ensureLogin(this, new Application.OnLoginListener() {
            @Override
            public void onLogin(String token) {
                Intent intent = new Intent(MainActivity.this, QuestionWriteActivity.class);
                intent.putExtra("forTrade", forTrade);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds one transaction that adds the fragment on its first visit, shows the chosen one and
     * hides every other existing one. It marks only the chosen tab as selected and shows the home
     * panel only for index 0. Example: the first selectTab(2) adds an EngineerFragment, and it
     * also hides a station fragment if one exists.
     */
    private void selectTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Index 0 is skipped because the home panel lives in the layout, not in a fragment.
        if (index > 0 && mFragments[index] == null) {
            // Maps 1 to the station fragment, 2 to the engineer fragment, and anything else (3) to
            // the self fragment.
            mFragments[index] = index == 1 ? new StationFragment() : index == 2 ? new EngineerFragment() : new SelfFragment();
            transaction.add(R.id.main_content, mFragments[index]);
        }
        for (int i = 0; i < TABS.length; i++) {
            findViewById(TABS[i]).setSelected(i == index);
            if (mFragments[i] != null) {
                if (i == index) transaction.show(mFragments[i]);
                else transaction.hide(mFragments[i]);
            }
        }
        Sketch.set_visible(findViewById(R.id.home_panel), index == 0);
        // Unlike commit(), this does not throw when called after the activity has saved its state;
        // the change may then be lost on restore.
        transaction.commitAllowingStateLoss();
    }
}
