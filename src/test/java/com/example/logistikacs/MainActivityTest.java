/*
 * Tests MainActivity's login against ServerTest's mock server and the "MyPrefs" store. The open
 * helper fills the name through the "driver_name" extra, types the password and taps login. Each
 * test then waits for the activity to finish or for a toast before checking the recorded request,
 * the stored prefs and the next started activity.
 */
package com.example.logistikacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ServerTest {

    /**
     * The name goes in through the intent extra because the label is filled by showDriverName, not
     * typed.
     */
    private MainActivity open(String driverName, String password) {
        Intent intent = new Intent().putExtra("driver_name", driverName);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void loginStoresTheDriverAndOpensTheDashboard() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":true,\"driver_id\":\"7\"}"));
        MainActivity activity = open("Budi Santoso", "rahasia");
        // Login finishes the activity only after the prefs are written on the UI thread, so
        // waiting on isFinishing also covers the prefs checks.
        idleUntil(activity::isFinishing);

        RecordedRequest request = server.takeRequest();
        assertEquals("/delivery_login.php", request.getPath());
        assertEquals("Budi Santoso", field(request, "driver_name"));
        assertEquals("rahasia", field(request, "driver_password"));
        assertTrue(prefs().getBoolean("loginStatus", false));
        assertEquals("7", prefs().getString("driverId", null));
        assertEquals("Budi Santoso", prefs().getString("driverName", null));
        assertEquals("rahasia", prefs().getString("driverPassword", null));
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedOrCutOffLoginStoresNothing() {
        server.enqueue(new MockResponse().setBody("{\"status\":false}"));
        MainActivity activity = open("Budi Santoso", "salah");
        // A toast only appears once the reply's runOnUiThread has run.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Nama driver atau password salah", ShadowToast.getTextOfLatestToast());

        // Here the body would have said "status":true, but it is cut off. The read error routes to
        // onFailure instead of storing the login.
        server.enqueue(new MockResponse().setBody("{\"status\":true,\"driver_id\":\"7\"}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        activity.findViewById(R.id.btnLogin).performClick();
        // Waiting for the second toast keeps the first, still-latest toast from passing the check
        // early.
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Koneksi bermasalah. Silahkan coba lagi", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getAll().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyPasswordSendsNothing() {
        // With an empty password, the click stops at validation, and no request reaches the
        // server.
        open("Budi Santoso", "");
        assertEquals("Silahkan pilih driver dan isi password", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void loggedInStartGoesToTheDashboard() {
        // Only the stored flag is needed for the start-up redirect; no extras are passed.
        logIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNameOpensTheDriverListAndThePickComesBack() {
        // The controller is kept so the new intent reaches this same instance, as happens when the
        // driver list returns to a single login screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.textViewDriverName).performClick();
        assertEquals(ChooseDriverActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // newIntent calls onNewIntent, which must replace the intent and refresh the label.
        controller.newIntent(new Intent().putExtra("driver_name", "Andi"));
        assertEquals("Andi", ((TextView) controller.get().findViewById(R.id.textViewDriverName)).getText().toString());
    }
}
