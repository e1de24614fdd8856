package com.ixvabex.imoce;

import android.app.Activity;

import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.User;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helpers: wait for the stand-in servers of stubs/server, for replies on the main looper, and
 * sign in through the login calls with the code the server writes to its log.
 */
public final class Stubs {

    /**
     * The path is relative to the working directory. The stub servers write lines here: "SMS phone
     * code" for each code and lines starting "HTTP" for requests.
     */
    public static final String LOG = "target/stub-server/server.log";
    /**
     * Seeded from the clock so each run starts at a different number; within a run no number
     * repeats.
     */
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 100000));

    /** A phone number no other test has used in this run. */
    public static String newPhone() {
        // "139" plus eight digits makes 11 digits; 42 gives 13900000042.
        return String.format("139%08d", PHONES.incrementAndGet());
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    public static boolean waitFor(Callable<Boolean> condition) {
        try {
            // 800 rounds with a 25 ms sleep give the 20 s bound, plus the time the looper and the
            // condition take.
            for (int i = 0; i < 800; i++) {
                // Replies are posted to the main looper, which only runs its queued work when
                // idled here.
                ShadowLooper.idleMainLooper();
                if (Boolean.TRUE.equals(condition.call())) return true;
                Thread.sleep(25);
            }
            return false;
        } catch (Exception e) {
            // A checked exception from the condition becomes unchecked, so the test fails with it.
            throw new RuntimeException(e);
        }
    }

    /** Waits until the servers listen. */
    public static void awaitServers() {
        // Up to 200 tries 50 ms apart, about 10 s; ports 80 and 443 must both accept.
        for (int i = 0; i < 200; i++) {
            // A successful connect is the whole check, and both sockets close at once.
            try (Socket s = new Socket("127.0.0.1", 80); Socket t = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception e) {
                try { Thread.sleep(50); } catch (InterruptedException ignored) { }
            }
        }
        throw new IllegalStateException("stub servers not running");
    }

    /** The result of one asynchronous call: the reply, or the error code and message. */
    public static class Reply implements JsonInvoke.OnResultListener {
        public JSONObject result;
        public Integer error;
        public String message;

        @Override
        public void onOK(JSONObject result, Object tag) {
            this.result = result;
        }

        @Override
        public void onNG(int eno, String emsg) {
            error = eno;
            message = emsg;
        }

        public Reply await() {
            // Either callback ends the wait; with no reply the test fails after about 20 s.
            if (!waitFor(() -> result != null || error != null)) throw new AssertionError("no reply");
            return this;
        }

        public JSONObject ok() {
            await();
            // An onNG reply fails the test and shows its code and message.
            if (error != null) throw new AssertionError("error " + error + ": " + message);
            return result;
        }
    }

    /** The last code the server "sent" to this phone. */
    public static String smsCode(String phone) throws Exception {
        String code = null;
        List<String> lines = Files.readAllLines(Paths.get(LOG));
        for (String line : lines) {
            // Only lines of exactly three words "SMS phone code" count. The last one wins, so a
            // code sent again replaces the old one.
            String[] parts = line.trim().split(" ");
            if (parts.length == 3 && parts[0].equals("SMS") && parts[1].equals(phone)) code = parts[2];
        }
        // This is null when the log holds no code for the phone.
        return code;
    }

    /** Signs a user in as the login screen does; returns the reply's data (token, userId). */
    public static JSONObject login(String phone) throws Exception {
        awaitServers();
        android.content.Context context = RuntimeEnvironment.getApplication();
        Reply sent = new Reply();
        // The code must be sent before it can be read from the log.
        User.sendCode("test-device", phone, context, sent);
        sent.ok();
        Reply login = new Reply();
        User.userLogin("test-device", phone, smsCode(phone), context, login);
        JSONObject data = login.ok().getJSONObject("data");
        // Saves the returned session in the app, as the login screen does after these calls.
        Application.afterLogin(context, phone, data.getString("token"), data.getString("userId"));
        return data;
    }

    /** Ends any session kept in the application's static state by an earlier test. */
    public static void logout(Activity activity) {
        Application.clean(activity);
    }
}
