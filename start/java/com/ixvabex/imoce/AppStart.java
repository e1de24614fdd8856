/*
 * Runs the app end to end on Robolectric once the stub servers are ready. It resolves the launch
 * intent, builds the main activity, clicks each bottom tab in turn and prints the visible text of
 * its window. When a tab click starts another activity, that intent opens the login screen, which
 * is filled with the phone number and the code the stub recorded; the tab is printed only after
 * login finishes. pause and Stubs.waitFor handle the timing, and collect walks the view tree.
 */
package com.ixvabex.imoce;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvabex.imoce.user.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The start (README, "mvn verify -Pstart"): Robolectric is the Android host. It creates the
 * application of the manifest, launches the launcher activity and prints what each tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Stubs.awaitServers();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // tabs and ids are paired by index, and the loop runs over ids, so both arrays must keep
        // the same order and length.
        String[] tabs = {"首页", "门店", "技师", "我的"};
        int[] ids = {R.id.tab_home, R.id.tab_station, R.id.tab_engineer, R.id.tab_self};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            pause();
            // This is null when the click started no activity; a non-null intent is treated as the
            // redirect to login.
            Intent next = Shadows.shadowOf(main).getNextStartedActivity();
            if (next != null) {
                // The "me" tab needs a session: sign in on the login screen with the code the
                // server "sent".
                Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
                print("login", login.getWindow().getDecorView());
                String phone = "13900000001";
                ((EditText) login.findViewById(R.id.login_mobile)).setText(phone);
                login.findViewById(R.id.login_send).performClick();
                // The code may arrive later than the click, so this polls until the stub holds a
                // code for this exact number.
                Stubs.waitFor(() -> Stubs.smsCode(phone) != null);
                ((EditText) login.findViewById(R.id.login_code)).setText(Stubs.smsCode(phone));
                login.findViewById(R.id.login_submit).performClick();
                // A successful login finishes its activity. Waiting for that, then pausing, gives
                // the main activity time to update before its text is read.
                Stubs.waitFor(login::isFinishing);
                pause();
            }
            print(tabs[i], main.getWindow().getDecorView());
        }
    }

    /**
     * Waits about 1500 ms of wall-clock time by polling through Stubs.waitFor until the deadline
     * has passed.
     */
    private static void pause() {
        long end = System.currentTimeMillis() + 1500;
        Stubs.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static void print(String title, View root) {
        System.out.println("==== " + title + " ====");
        StringBuilder line = new StringBuilder();
        collect(root, line);
        System.out.println(line.toString().trim());
    }

    /**
     * Walks the tree depth-first over visible views only, so a hidden group skips its whole
     * subtree. Each non-empty TextView adds its text and " | ", and a line break ends the output
     * of each AbsListView.
     */
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) out.append(text).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
            if (group instanceof android.widget.AbsListView) out.append("\n");
        }
    }
}
