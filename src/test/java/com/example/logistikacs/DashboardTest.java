/*
 * Tests DashboardActivity on top of ServerTest's mock server and stored login. Each test opens the
 * dashboard with customer extras and drives its buttons. Server-bound actions are checked by
 * reading the recorded request's form fields and the next started activity. Network replies arrive
 * on another thread, so tests wait with idleUntil or idleUntilStarted before asserting.
 */
package com.example.logistikacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashboard: labels, confirmation, success screen, logout, back and the login guards. */
public class DashboardTest extends ServerTest {

    /**
     * The login is stored first, because the test aLoggedOutStartOpensTheLoginScreen shows a
     * logged-out dashboard closes at once and opens MainActivity.
     */
    private DashboardActivity open(String customerName, String totalDo) {
        logIn();
        Intent intent = new Intent().putExtra("customer_name", customerName).putExtra("total_do", totalDo);
        return Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The confirmation and logout dialogs only act on their positive button. The idle afterwards
     * runs whatever that click posts to the main looper.
     */
    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheDriverCustomerAndTotal() {
        // The driver label shows "BUDI" because logIn stores "budi", so the dashboard shows the
        // stored name in upper case.
        DashboardActivity activity = open("PT Sinar Jaya", "3");
        assertEquals("BUDI", text(activity, R.id.textViewDriverName));
        assertEquals("PT Sinar Jaya", text(activity, R.id.textViewCustomerName));
        assertEquals("3", text(activity, R.id.textViewTotalDO));
        assertEquals("Dikirimkan", text(activity, R.id.textViewTitleSender));
        assertEquals("Total DO", text(activity, R.id.textViewTitleDoc));
    }

    @Test
    public void aPickupCustomerGetsThePoLabelsAndDocType() {
        // This customer name gets the pickup wording, and the total tap below carries the "po"
        // document type.
        DashboardActivity activity = open("PENGAMBILAN Gudang", "2");
        assertEquals("Diambil", text(activity, R.id.textViewTitleSender));
        assertEquals("Total PO", text(activity, R.id.textViewTitleDoc));
        assertEquals("SELESAI PENGAMBILAN", text(activity, R.id.btnConfirm));

        // Tapping the total opens the document-number list with the matching doc_type.
        activity.findViewById(R.id.textViewTotalDO).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckTotalDOActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("po", next.getStringExtra("doc_type"));
    }

    @Test
    public void confirmingWithoutACustomerOnlyWarns() {
        logIn();
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        activity.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Silahkan pilih customer terlebih dahulu", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aConfirmedDeliveryEndsOnAFreshDashboard() throws Exception {
        // The reply is queued before the activity starts, because MockWebServer answers requests
        // in the order replies were enqueued.
        server.enqueue(new MockResponse().setBody("{\"status\":true}"));
        DashboardActivity activity = open("PT Sinar Jaya", "3");
        activity.findViewById(R.id.btnConfirm).performClick();
        answerYes();
        // The request runs on an OkHttp thread, so the test loops the main looper until the
        // success screen has been started.
        idleUntilStarted(activity);

        RecordedRequest request = server.takeRequest();
        assertEquals("/delivery_confirmation.php", request.getPath());
        // Driver name, password and id come from the prefs stored by logIn ("budi", "rahasia",
        // "7"), not from anything on the dashboard.
        assertEquals("budi", field(request, "driver_name"));
        assertEquals("rahasia", field(request, "driver_password"));
        assertEquals("7", field(request, "driver_id"));
        assertEquals("PT Sinar Jaya", field(request, "customer_name"));
        assertEquals("do", field(request, "doc_type"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), next.getComponent().getClassName());

        // The success screen is built from the exact intent the dashboard started.
        SuccessActivity success = Robolectric.buildActivity(SuccessActivity.class, next).setup().get();
        success.findViewById(R.id.btnBackToDashboard).performClick();
        Intent back = shadowOf(success).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), back.getComponent().getClassName());
        // The dashboard opened from the success screen has no customer extra, so it starts with no
        // customer chosen.
        assertNull(back.getStringExtra("customer_name"));
        assertTrue(success.isFinishing());
    }

    @Test
    public void aRefusedOrFailedConfirmationBringsTheButtonBack() throws Exception {
        // The 500 ms header delay keeps the request in flight, so the disabled button can be seen
        // before the reply lands.
        server.enqueue(new MockResponse().setBody("{\"status\":false}").setHeadersDelay(500, TimeUnit.MILLISECONDS));
        DashboardActivity activity = open("PT Sinar Jaya", "3");
        View btnConfirm = activity.findViewById(R.id.btnConfirm);
        View btnConfirmDisabled = activity.findViewById(R.id.btnConfirmDisabled);
        btnConfirm.performClick();
        answerYes();
        // This is checked right after the dialog, while the first reply is still held back.
        assertEquals(View.VISIBLE, btnConfirmDisabled.getVisibility());
        idleUntil(() -> btnConfirm.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, btnConfirmDisabled.getVisibility());

        // The second round has "status":true, but the body is cut off, so the confirmation must
        // still fail and restore the button.
        server.enqueue(new MockResponse().setBody("{\"status\":true}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        btnConfirm.performClick();
        answerYes();
        idleUntil(() -> btnConfirm.getVisibility() == View.VISIBLE);

        // With the server gone, the third attempt cannot connect, which leads to the
        // connection-error toast.
        server.shutdown();
        btnConfirm.performClick();
        answerYes();
        idleUntil(() -> btnConfirm.getVisibility() == View.VISIBLE);
        assertEquals("Koneksi bermasalah. Silahkan coba lagi", ShadowToast.getTextOfLatestToast());
        // None of the three rounds may open the success screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logoutClearsThePrefsAndOpensTheLoginScreen() {
        DashboardActivity activity = open("PT Sinar Jaya", "3");
        activity.findViewById(R.id.btnLogout).performClick();
        answerYes();
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backExitsOnlyWhenPressedTwiceWithinTwoSeconds() {
        DashboardActivity activity = open("PT Sinar Jaya", "3");
        activity.onBackPressed();
        // The looper clock moves past two seconds, so the first press no longer counts and the
        // next one only arms the exit again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // This press comes within the window opened by the one before, so the screen finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLoggedOutStartOpensTheLoginScreen() {
        // No logIn here: each of these three screens must send a logged-out start to the login
        // screen and close itself.
        for (Class<? extends Activity> screen : List.of(DashboardActivity.class, ChooseCustomerActivity.class, CheckTotalDOActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }
}
