/*
 * Tests the driver list, the customer list and the document-number list against queued server
 * replies. Each screen shows a loader while its request runs, then fills linearLayoutResult with
 * one TextView per row. Tests read those rows through ServerTest.texts, click them, and check the
 * started intent, the recorded request or the toast. Waiting is done with idleUntil, because
 * replies come back on OkHttp's thread.
 */
package com.example.logistikacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The driver list, the customer list and the document numbers, and their reply branches. */
public class ListScreensTest extends ServerTest {

    /**
     * Some replies close the screen instead of hiding the loader, so finishing also ends the wait;
     * otherwise a test would time out.
     */
    private <T extends Activity> T load(Class<T> screen, Intent intent, String reply) {
        server.enqueue(new MockResponse().setBody(reply));
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idleUntil(() -> activity.findViewById(R.id.linearLayoutLoader).getVisibility() == View.GONE
                || activity.isFinishing());
        return activity;
    }

    private static ViewGroup rows(Activity activity) {
        return activity.findViewById(R.id.linearLayoutResult);
    }

    @Test
    public void pickingADriverOpensTheLoginScreenWithTheNameAsSent() {
        // The rows show the names in upper case, while the intent below carries each name exactly
        // as the server sent it.
        ChooseDriverActivity activity = load(ChooseDriverActivity.class, new Intent(),
                "{\"status\":true,\"driver_name\":[\"Budi Santoso\",\"Andi\"]}");
        assertEquals(List.of("BUDI SANTOSO", "ANDI"), texts(rows(activity)));

        rows(activity).getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Budi Santoso", next.getStringExtra("driver_name"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyDriverListSaysSo() {
        // An empty array still yields one row, the placeholder text.
        ChooseDriverActivity activity = load(ChooseDriverActivity.class, new Intent(), "{\"status\":true,\"driver_name\":[]}");
        assertEquals(List.of("Data driver kosong"), texts(rows(activity)));
    }

    @Test
    public void aChallengePageOpensTheCaptchaScreenOnTheSite() {
        // A 503 whose body is a challenge page, which isCloudflareCaptcha-style checks match on
        // "Just a moment".
        server.enqueue(new MockResponse().setResponseCode(503).setBody("<title>Just a moment...</title>"));
        ChooseDriverActivity activity = Robolectric.buildActivity(ChooseDriverActivity.class).setup().get();
        idleUntilStarted(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewCaptchaActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        WebViewCaptchaActivity captcha = Robolectric.buildActivity(WebViewCaptchaActivity.class, next).setup().get();
        WebView webView = captcha.findViewById(R.id.webViewCaptcha);
        // The captcha screen loads the site root with JavaScript on, so the challenge can run.
        assertEquals(Constant.URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        captcha.findViewById(R.id.btnContinue).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(captcha).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReplyCutOffMidwayShowsTheConnectionError() {
        // ChooseDriverActivity runs first without a login. logIn at the end of each pass makes the
        // customer and document screens start logged in, since a logged-out start would send them
        // to the login screen.
        for (Class<? extends Activity> screen : List.of(ChooseDriverActivity.class, ChooseCustomerActivity.class, CheckTotalDOActivity.class)) {
            server.enqueue(new MockResponse().setBody("{\"status\":true}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            idleUntil(() -> activity.findViewById(R.id.linearLayoutLoader).getVisibility() == View.GONE);
            // Only the suffix is compared, so the row's leading text is free to differ per screen.
            assertTrue(texts(rows(activity)).get(0).endsWith("(gagal koneksi)"));
            logIn();
        }
    }

    @Test
    public void aPageThatIsNoChallengeShowsTheErrorText() {
        logIn();
        // A 200 reply with an HTML page that matches no challenge text shows the parse-error row
        // and opens no captcha screen.
        ChooseCustomerActivity activity = load(ChooseCustomerActivity.class, new Intent(), "<html>Maintenance</html>");
        assertEquals(List.of("Format data customer tidak valid."), texts(rows(activity)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pickingACustomerOpensTheDashboardWithItsTotal() throws Exception {
        logIn();
        ChooseCustomerActivity activity = load(ChooseCustomerActivity.class, new Intent(),
                "{\"status\":true,\"customer_name\":[\"PT Sinar Jaya||3\",\"Acme||\",\"PENGAMBILAN Gudang||2\"]}");
        assertEquals(List.of("PT Sinar Jaya", "PENGAMBILAN Gudang"), texts(rows(activity)));

        // The customer list posts the stored driver fields from logIn.
        RecordedRequest request = server.takeRequest();
        assertEquals("/delivery_find_customer.php", request.getPath());
        assertEquals("budi", field(request, "driver_name"));
        assertEquals("rahasia", field(request, "driver_password"));
        assertEquals("7", field(request, "driver_id"));

        // The first row passes its name and the part after "||", here "3", on to the dashboard.
        rows(activity).getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("PT Sinar Jaya", next.getStringExtra("customer_name"));
        assertEquals("3", next.getStringExtra("total_do"));
    }

    @Test
    public void documentNumbersOfTheChosenCustomerAreListed() throws Exception {
        logIn();
        Intent intent = new Intent().putExtra("customer_name", "PT Sinar Jaya").putExtra("doc_type", "do");
        CheckTotalDOActivity activity = load(CheckTotalDOActivity.class, intent,
                "{\"status\":true,\"do_number\":[\"DO-1\",\"DO-2\"]}");
        assertEquals(List.of("DO-1", "DO-2"), texts(rows(activity)));

        RecordedRequest request = server.takeRequest();
        assertEquals("/delivery_find_do.php", request.getPath());
        assertEquals("PT Sinar Jaya", field(request, "customer_name"));
        assertEquals("do", field(request, "doc_type"));
        assertEquals("7", field(request, "driver_id"));
    }

    @Test
    public void pickupsWithNoNumbersSayNothingWasFound() {
        logIn();
        Intent intent = new Intent().putExtra("customer_name", "PENGAMBILAN Gudang").putExtra("doc_type", "po");
        CheckTotalDOActivity activity = load(CheckTotalDOActivity.class, intent,
                "{\"status\":false,\"do_number\":\"Tidak ada PO\"}");
        assertEquals("Lihat Nomor PO", ((TextView) activity.findViewById(R.id.textViewTitleDoc)).getText().toString());
        assertEquals(List.of("Tidak ada data ditemukan"), texts(rows(activity)));
        assertEquals("Tidak ada PO", ShadowToast.getTextOfLatestToast());
    }
}
