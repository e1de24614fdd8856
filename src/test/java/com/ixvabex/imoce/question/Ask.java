/*
 * Static helpers for the question tests. They create questions, log seeded technicians in, build
 * answers from messages and adopt them through the API, waiting on each reply, and they offer
 * small view lookups. techLogin leaves the technician's name and id in static fields. answer()
 * logs the asker back in afterwards, so calls after it run as the asker.
 */
package com.ixvabex.imoce.question;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.ixvabex.imoce.Application;
import com.ixvabex.imoce.Stubs;
import com.ixvabex.imoce.Ui;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.api.User;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** Questions, answers and chats made through the API; view lookups. */
final class Ask {
    // seeded, certified technicians
    static final String TECH = "13800000008", TECH2 = "13800000006";
    /**
     * Overwritten by each techLogin and read by tests after answer() to check who wrote the
     * answer.
     */
    static String techName;
    static int techId;

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static int question(String content, int carId, String... imgs) throws Exception {
        Stubs.Reply r = new Stubs.Reply();
        // The varargs image URLs are copied into a mutable list for the call. Returns the new
        // question's id.
        Service.addQuestion(content, new ArrayList<>(Arrays.asList(imgs)), 0, carId, "", ctx(), r);
        return r.ok().getJSONObject("data").getInt("id");
    }

    static void techLogin(String phone) throws Exception {
        // At most four attempts. An error on i = 0 to 2 retries with a fresh code; on i = 3 the
        // error reaches login.ok().
        for (int i = 0; ; i++) {
            Stubs.Reply sent = new Stubs.Reply(), login = new Stubs.Reply();
            User.sendCode("tC-device", phone, ctx(), sent);
            sent.ok();
            User.techLogin("tC-device", phone, Stubs.smsCode(phone), ctx(), login);
            // another test may have asked a code for this phone at the same moment
            if (login.await().error != null && i < 3) continue;
            JSONObject data = login.ok().getJSONObject("data");
            techName = data.getString("nickName");
            techId = data.getInt("userId");
            Application.afterLogin(ctx(), phone, data.getString("token"), data.getString("userId"));
            return;
        }
    }

    static JSONObject send(int questionId, int answerId, String content) throws Exception {
        Stubs.Reply r = new Stubs.Reply();
        Service.sendMessage(questionId, answerId, content, ctx(), r);
        return r.ok().getJSONObject("data");
    }

    /** A technician answers with these messages; the asker signs in again. */
    static int answer(String tech, String asker, int questionId, String... messages) throws Exception {
        techLogin(tech);
        int answerId = 0;
        // The first message goes with answerId 0 and opens the answer. Each later one uses the id
        // returned by the one before, so all of them join a single answer.
        for (String m : messages) answerId = send(questionId, answerId, m).getInt("answerId");
        Stubs.login(asker);
        return answerId;
    }

    /**
     * rate is in hundredths of a star, as the tests read it back: 450 shows as 4.5 stars, and a
     * 4-star rating is stored as 400.
     */
    static void adopt(int answerId, int rate, String comment) {
        Stubs.Reply r = new Stubs.Reply();
        Service.adoptAnswer(answerId, rate, comment, ctx(), r);
        r.ok();
    }

    /**
     * Builds a new row view with no view to reuse, so it reflects the adapter's current data.
     */
    static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Linear search on each item's "id", returning -1 when absent. Items must be JSONObject, and
     * an item without an id counts as 0.
     */
    static int find(Adapter adapter, int id) {
        for (int i = 0; i < adapter.getCount(); i++)
            if (((JSONObject) adapter.getItem(i)).optInt("id") == id) return i;
        return -1;
    }

    static String text(View root, int id) {
        return Ui.text(root, id);
    }

    static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static int vis(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    /** A pull released on the layout (up: load more, down: refresh). */
    static void pull(PullToRefreshLayout layout, boolean up) throws Exception {
        Field f = PullToRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        PullToRefreshLayout.OnRefreshListener listener = (PullToRefreshLayout.OnRefreshListener) f.get(layout);
        if (up) listener.onLoadMore(layout);
        else listener.onRefresh(layout);
    }
}
