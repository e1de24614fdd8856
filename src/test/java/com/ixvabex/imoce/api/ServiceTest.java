/*
 * Exercises the Service, User and JsonInvoke request helpers against the local stub servers and,
 * for reply parsing, a Canned server. ok runs one call and waits for its success. technician signs
 * up a fresh phone, and it and use hand a session to Application.afterLogin, under which the
 * following calls run. Because of that, the order of technician, use and the Service calls decides
 * which account each request acts for. held keeps only the question ids this test asked, so data
 * other tests leave on the shared server does not change the results.
 */
package com.ixvabex.imoce.api;

import android.content.Context;

import com.ixvabex.imoce.Application;
import com.ixvabex.imoce.Canned;
import com.ixvabex.imoce.Stubs;
import com.ixvabex.imoce.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Calls run against the Robolectric application so no activity is needed.
     */
    static final Context CONTEXT = RuntimeEnvironment.getApplication();
    private static final String IMG = "http://m.server.example/img/";

    interface Call { void run(Stubs.Reply reply) throws Exception; }

    interface ListCall { void run(int page, Context context, JsonInvoke.OnResultListener listener, Object tag); }

    /**
     * Fails the test with the error code and message if the call reports an error or no reply
     * comes.
     */
    static JSONObject ok(Call call) throws Exception {
        Stubs.Reply reply = new Stubs.Reply();
        call.run(reply);
        return reply.ok();
    }

    /**
     * The session JSON must hold phone, token and userId, as technician's sign-up reply does.
     */
    static void use(JSONObject session) throws Exception {
        Application.afterLogin(CONTEXT, session.getString("phone"), session.getString("token"), session.getString("userId"));
    }

    /** A new technician signed up through User.techLogon, certified if asked, and now the session. */
    static JSONObject technician(boolean certified) throws Exception {
        Stubs.awaitServers();
        String phone = Stubs.newPhone();
        ok(r -> User.sendCode("dev", phone, CONTEXT, r));
        JSONObject session = ok(r -> User.techLogon("dev", phone, Stubs.smsCode(phone), CONTEXT, r)).getJSONObject("data");
        use(session);
        // Certification makes the technician one the later answer and list calls accept; it is
        // stored in the session just set.
        if (certified) ok(r -> Service.certify("李师傅", "51010119900101123X", IMG + "card.png", new ArrayList<>(), CONTEXT, r));
        return session;
    }

    /**
     * Each call posts the same question text, so callers tell questions apart by the returned id.
     */
    private static int ask() throws Exception {
        return ok(r -> Service.addQuestion("发动机冷启动时抖动得厉害", new ArrayList<>(), 7, 701, "帕萨特", CONTEXT, r))
                .getJSONObject("data").getInt("id");
    }

    private static int answer(int question) throws Exception {
        // Posts with answer id 0 and reads the new answer's id from the reply.
        return ok(r -> Service.sendMessage(question, 0, "先检查火花塞", CONTEXT, r)).getJSONObject("data").getInt("answerId");
    }

    /** The items on a list's first pages. */
    private static List<JSONObject> items(ListCall call) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        // Reads pages 1 to 3 and stops at the first page that replies with an error, so a list
        // with fewer pages still returns what it had.
        for (int page = 1; page <= 3; page++) {
            Stubs.Reply reply = new Stubs.Reply();
            call.run(page, CONTEXT, reply, null);
            if (reply.await().error != null) break;
            JSONArray data = reply.result.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) items.add(data.getJSONObject(i));
        }
        return items;
    }

    /**
     * Set by technicianListsFollowTheirFilters before held is used; held fails without it.
     */
    private List<Integer> asked;

    /** Which of the asked questions the list holds. */
    private List<Integer> held(ListCall call) throws Exception {
        // retainAll keeps asked's order, so results compare equal to lists built in the order the
        // questions were asked.
        List<Integer> held = new ArrayList<>(asked), ids = new ArrayList<>();
        for (JSONObject item : items(call)) ids.add(item.getInt("id"));
        held.retainAll(ids);
        return held;
    }

    @Test
    public void technicianSignsUpThenLogsIn() throws Exception {
        JSONObject made = technician(false);
        String phone = made.getString("phone");
        ok(r -> User.sendCode("dev", phone, CONTEXT, r));
        JSONObject session = ok(r -> User.techLogin("dev", phone, Stubs.smsCode(phone), CONTEXT, r)).getJSONObject("data");
        assertEquals(made.getString("userId"), session.getString("userId"));
        // Logging in again gives the same account a new token.
        assertNotEquals(made.getString("token"), session.getString("token"));
        use(session);
        // After use(session), userInfo reports the account of the token just logged in.
        assertEquals("01", ok(r -> Service.userInfo(CONTEXT, r)).getJSONObject("data").getString("userType"));
    }

    @Test
    public void certificationIsStoredAndFlagged() throws Exception {
        technician(false);
        // A new technician starts uncertified.
        assertEquals("F", ok(r -> Service.isCertify(CONTEXT, r)).getJSONObject("data").getString("certification"));
        ArrayList<String> skills = new ArrayList<>(Arrays.asList(IMG + "skill_1.png", IMG + "skill_2.png"));
        ok(r -> Service.certify("王建国", "51010119800101123X", IMG + "card_1.png", skills, CONTEXT, r));

        JSONObject detail = ok(r -> Service.userTech(CONTEXT, r)).getJSONObject("data");
        assertEquals("王建国", detail.getString("realname"));
        assertEquals(IMG + "card_1.png", detail.getString("cardImg"));
        assertEquals(IMG + "skill_2.png", detail.getJSONArray("specialImg").getString(1));
        JSONObject flags = ok(r -> Service.isCertify(CONTEXT, r)).getJSONObject("data");
        assertEquals("T", flags.getString("certification"));
        assertEquals("T", flags.getString("skill"));
    }

    @Test
    public void technicianListsFollowTheirFilters() throws Exception {
        JSONObject user = Stubs.login(Stubs.newPhone());
        asked = Arrays.asList(ask(), ask(), ask());
        // open gets answers but none adopted; adopted has this technician's answer adopted; other
        // has the first technician's answer adopted.
        int open = asked.get(0), adopted = asked.get(1), other = asked.get(2);   // other: another's answer adopted
        // The first technician answers other before me exists, so me's answer there is not the
        // adopted one.
        technician(true);
        int otherAnswer = answer(other);
        JSONObject me = technician(true);
        answer(open);
        answer(other);
        int mine = answer(adopted);
        // Adoption is done by the question's owner, so the session switches back to the asking
        // user.
        use(user);
        ok(r -> Service.adoptAnswer(mine, 400, "说得对", CONTEXT, r));
        ok(r -> Service.adoptAnswer(otherAnswer, 300, "解决了", CONTEXT, r));
        use(me);

        // For each list, pending means no answer adopted yet and done means one was, whoever gave
        // it.
        List<Integer> pending = Arrays.asList(open), done = Arrays.asList(adopted, other);
        assertEquals(pending, held(Service::techNewestQuestions));
        assertEquals(done, held(Service::techFinishedQuestions));
        assertEquals(asked, held(Service::techAllQuestions));
        assertEquals(pending, held(Service::techSuggestQuestions));
        assertEquals(asked, held(Service::techTakeinQuestions));
        assertEquals(pending, held(Service::techTakeinPendingQuestions));
        assertEquals(done, held(Service::techTakeinFinishedQuestions));
        // Only the question where me's own answer was adopted counts as adopted for me.
        assertEquals(Arrays.asList(adopted), held(Service::techTakeinAdoptedQuestions));
    }

    @Test
    public void anAnswerIsUnreadUntilMarkedRead() throws Exception {
        JSONObject user = Stubs.login(Stubs.newPhone());
        int question = ask();
        technician(true);
        int answer = answer(question);
        // Passing the existing answer id adds a follow-up to that answer rather than starting a
        // new one.
        ok(r -> Service.sendMessage(question, answer, "顺便看看积碳", CONTEXT, r));
        use(user);

        // The answer and its follow-up make two unread messages for the asker.
        assertEquals(2, ok(r -> Service.hasUnread(CONTEXT, r)).getJSONObject("data").getInt("count"));
        JSONObject chat = ok(r -> Service.unreadMessage(1, CONTEXT, r)).getJSONArray("data").getJSONObject(0);
        assertEquals(answer, chat.getInt("answerId"));
        assertEquals("顺便看看积碳", chat.getString("content"));
        assertEquals(2, chat.getInt("count"));

        ok(r -> Service.setRead(question, answer, CONTEXT, r));
        assertEquals(0, ok(r -> Service.hasUnread(CONTEXT, r)).getJSONObject("data").getInt("count"));
        // Adapts the three-argument unreadMessage to ListCall by dropping the tag; after setRead
        // every page is empty or ends with an error.
        assertEquals(0, items((page, c, l, tag) -> Service.unreadMessage(page, c, l)).size());
    }

    @Test
    public void followedBrandsAreKeptAndRemoved() throws Exception {
        technician(false);
        int vw = ok(r -> Service.addMyBrand(7, "大众", IMG + "brand_7.png", CONTEXT, r)).getJSONObject("data").getInt("id");
        ok(r -> Service.addMyBrand(2, "宝马", IMG + "brand_2.png", CONTEXT, r));
        JSONArray brands = ok(r -> Service.myModels(CONTEXT, r)).getJSONArray("brands");
        assertEquals(2, brands.length());
        assertEquals("大众", brands.getJSONObject(0).getString("brandName"));

        ok(r -> Service.delMyBrand(vw, CONTEXT, r));
        brands = ok(r -> Service.myModels(CONTEXT, r)).getJSONArray("brands");
        assertEquals(1, brands.length());
        assertEquals(2, brands.getJSONObject(0).getInt("brandId"));
    }

    @Test
    public void bannerAndHotQuestions() throws Exception {
        Stubs.awaitServers();
        JSONArray banner = ok(r -> Service.homeBanner(CONTEXT, r)).getJSONArray("data");
        assertEquals(3, banner.length());
        assertEquals("冬季免费检测", banner.getJSONObject(0).getString("title"));

        JSONArray hot = ok(r -> Service.hotQuestions(CONTEXT, r)).getJSONArray("data");
        assertTrue(hot.length() > 0);
        for (int i = 1; i < hot.length(); i++) {   // most answered first
            assertTrue(hot.getJSONObject(i - 1).getInt("answerCount") >= hot.getJSONObject(i).getInt("answerCount"));
        }
    }

    /** "ok" and the reply's data, or the error code and message. */
    private static String invoke(String url) {
        Stubs.Reply reply = new Stubs.Reply();
        JsonInvoke.asyncInvoke(CONTEXT, JsonInvoke.HttpMethod.Get, url, reply);
        reply.await();
        // Turns either outcome into one comparable string, such as "ok [1,2]" or "300 参数错误".
        return reply.error == null ? "ok " + reply.result.opt("data") : reply.error + " " + reply.message;
    }

    @Test
    public void mapsRepliesToErrors() throws Exception {
        String closed;
        try (Canned server = new Canned(
                "/message", "{\"state\":300,\"message\":\"参数错误\"}",
                "/messge", "{\"state\":-3,\"messge\":\"无权限\"}",
                "/bare", "{\"state\":-2}",
                "/badstate", "{\"state\":\"x\"}",
                "/nostate", "{\"data\":[1,2]}",
                "/text", "<html>busy</html>",
                "/500", "{\"state\":200}")) {
            assertEquals("300 参数错误", invoke(server.url("/message")));
            assertEquals("-3 无权限", invoke(server.url("/messge")));
            // With no message field, the reply's message is built from the state value.
            assertEquals("-2 Unknown Server Error:-2", invoke(server.url("/bare")));
            // A state that isn't a number becomes error 0 carrying the JSON exception text.
            assertTrue(invoke(server.url("/badstate")).startsWith("0 org.json.JSONException"));
            // A body with no state at all counts as success and passes its data on.
            assertEquals("ok [1,2]", invoke(server.url("/nostate")));
            assertEquals("-100 网络错误", invoke(server.url("/text")));
            // A 500 status gives the network error even though the body states success.
            assertEquals("-100 网络错误", invoke(server.url("/500")));
            // Kept so the same URL can be called once the server has stopped.
            closed = server.url("/message");
        }
        assertEquals("-100 网络错误", invoke(closed));
    }

    @Test
    public void sendsTheMethodAsked() throws Exception {
        // The nanoTime suffix makes the path unique in the shared log, so exactly one match is
        // expected per method.
        String probe = "/Service/store/detail?id=2&probe=" + System.nanoTime();
        for (JsonInvoke.HttpMethod method : new JsonInvoke.HttpMethod[]{JsonInvoke.HttpMethod.Put, JsonInvoke.HttpMethod.Delete}) {
            Stubs.Reply reply = new Stubs.Reply();
            JsonInvoke.asyncInvoke(CONTEXT, method, "https://api.example" + probe, reply);
            reply.ok();
            // The stub server logs each request as the method in capitals, a space and the path,
            // then a space.
            assertEquals(1, Ui.requests("\"" + method.name().toUpperCase() + " " + probe + " "));
        }
    }

    @Test
    public void keyValuesEncodesPairsAndDropsAnOddKey() {
        // Values are percent-encoded with spaces as %20, null becomes an empty value and numbers
        // are written as text; the trailing key with no value is left out.
        assertEquals("q=a%20b%2Bc%26d%3D%E4%B8%AD&n=&x=5", JsonInvoke.keyValues("q", "a b+c&d=中", "n", null, "x", 5, "odd"));
        // A lone key and no arguments both give an empty string.
        assertEquals("", JsonInvoke.keyValues("odd"));
        assertEquals("", JsonInvoke.keyValues());
    }
}
