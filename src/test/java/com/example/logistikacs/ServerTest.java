/*
 * Base for the screen tests: each test starts a MockWebServer on the host and port of
 * Constant.URL, so the app's requests reach it unchanged, and shuts it down afterwards. It shares
 * helpers for the "MyPrefs" file the app uses, for storing a login, and for looping the main
 * looper until an asynchronous reply has been handled. It also reads row texts and pulls form
 * fields out of recorded multipart requests.
 */
package com.example.logistikacs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A MockWebServer answering at Constant.URL (set by the pom), and what the screens' tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own server and reply queue.
     */
    protected final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        URI url = URI.create(Constant.URL);
        // Binding to Constant.URL's own host and port keeps the app's hard-wired URL pointing at
        // this server.
        server.start(InetAddress.getByName(url.getHost()), url.getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    protected static void logIn() {
        // commit writes synchronously, so the prefs are in place before the next activity reads
        // them in onCreate.
        prefs().edit().putBoolean("loginStatus", true).putString("driverId", "7")
                .putString("driverName", "budi").putString("driverPassword", "rahasia").commit();
    }

    /** Runs the main looper until the reply's runOnUiThread has done its work. */
    protected static void idleUntil(BooleanSupplier done) {
        // Ten seconds from now; a condition still false by then fails the test instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Idling runs the runnables the OkHttp callback has posted. The 10 ms park then gives
            // that thread time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
    }

    protected static void idleUntilStarted(Activity activity) {
        // peek leaves the intent in place, so the test can still take it with
        // getNextStartedActivity.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    protected static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            String text = ((TextView) group.getChildAt(i)).getText().toString();
            // Empty texts are dropped, so blank rows never appear in the returned list.
            if (!text.isEmpty()) texts.add(text);
        }
        return texts;
    }

    /** The value of one multipart form field of a recorded request. */
    protected static String field(RecordedRequest request, String name) {
        // The pattern skips any further part headers up to the blank line, then takes the value up
        // to the next CRLF. For example, "name=\"driver_id\"\r\nContent-Length: 1\r\n\r\n7\r\n"
        // gives "7". copy() leaves the recorded body unread, so several fields can be read from
        // one request, and a missing field gives null.
        Matcher m = Pattern.compile("name=\"" + name + "\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n").matcher(request.getBody().copy().readUtf8());
        return m.find() ? m.group(1) : null;
    }
}
