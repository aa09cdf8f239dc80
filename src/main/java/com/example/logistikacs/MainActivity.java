/*
 * Shows the login screen, unless "MyPrefs" already marks a driver as logged in, in which case it
 * goes straight on to DashboardActivity. The driver name shown comes from the intent that launched
 * the screen or from the latest one. Tapping the name opens ChooseDriverActivity, and the driver
 * picked there comes back through onNewIntent. The login button checks that both fields are
 * filled, then login posts them without blocking the UI thread. The reply either stores the driver
 * and opens the dashboard, shows a toast, or sends the driver to the captcha screen.
 */
package com.example.logistikacs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen and launcher. The driver name comes from ChooseDriverActivity in the "driver_name"
 * extra; a successful login stores the driver in "MyPrefs" and opens DashboardActivity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * These views are looked up once in onCreate and read again by the click listeners and by
     * showDriverName.
     */
    private TextView textViewDriverName;
    private EditText editTextPassword;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        textViewDriverName = findViewById(R.id.textViewDriverName);
        editTextPassword = findViewById(R.id.editTextPassword);
        btnLogin = findViewById(R.id.btnLogin);

        // Nothing is wired before this check, so a logged-in start never builds any listeners.
        SharedPreferences preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        if (preferences.getBoolean("loginStatus", false)) {
            // Sudah login: langsung ke DashboardActivity
            startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
            // finish() only asks for the close, so the return is what keeps the rest of onCreate
            // from running on a screen that is going away.
            finish();
            return;
        }

        // With no "driver_name" extra, the label keeps the text the layout gives it.
        showDriverName();

        // The driver list answers with a new intent, which arrives in onNewIntent instead of
        // creating a second login screen.
        textViewDriverName.setOnClickListener(v -> {
            startActivity(new Intent(getApplicationContext(), ChooseDriverActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.mo_slide_out_left);
        });

        btnLogin.setOnClickListener(v -> {
            // The name is read back from the label, so it is whatever showDriverName last set, or
            // the layout's text if nothing was picked.
            String driverName = textViewDriverName.getText().toString();
            String driverPassword = editTextPassword.getText().toString();
            // When either field is empty, no request is sent at all; the tests check that the
            // server sees zero requests.
            if (driverName.isEmpty() || driverPassword.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Silahkan pilih driver dan isi password", Toast.LENGTH_SHORT).show();
            } else {
                login(driverName, driverPassword);
            }
        });
    }

    /**
     * The manifest keeps a single MainActivity (singleTask), so the pick from ChooseDriverActivity
     * arrives here when the login screen is open already.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent() would keep returning the first launch intent, and the new
        // pick would never be shown.
        setIntent(intent);
        showDriverName();
    }

    private void showDriverName() {
        String driverName = getIntent().getStringExtra("driver_name");
        // A null extra leaves the name already on screen in place instead of blanking it.
        if (driverName != null) {
            textViewDriverName.setText(driverName);
        }
    }

    /**
     * Posts the name and password as multipart form fields. The callbacks run on an OkHttp worker
     * thread, so every view change goes through runOnUiThread.
     */
    private void login(String driverName, String driverPassword) {
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("driver_name", driverName)
                .addFormDataPart("driver_password", driverPassword)
                .build();

        Request request = new Request.Builder()
                .post(requestBody)
                .url(Constant.URL + "delivery_login.php")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Koneksi bermasalah. Silahkan coba lagi", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody;
                try {
                    // This read can throw when the connection drops partway through the body, even
                    // though the headers arrived.
                    responseBody = response.body().string();
                } catch (IOException e) {
                    // A reply cut off midway goes the same way as no reply at all.
                    onFailure(call, e);
                    return;
                }
                response.close();
                // A reply that is not the server's own may be a Cloudflare challenge page.
                boolean captchaDetected = false;
                String error;
                // A non-2xx code is never parsed as JSON. For example, a 503 with a normal body
                // gives "Login gagal. Status: 503", while a 503 challenge body opens the captcha
                // screen instead.
                if (!response.isSuccessful()) {
                    captchaDetected = isCloudflareCaptcha(responseBody);
                    error = "Login gagal. Status: " + response.code();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // optBoolean treats a missing or non-boolean "status" as false, so
                        // {"status":false} and {} both end as the wrong-credentials message.
                        if (jsonObject.optBoolean("status", false)) {
                            // A reply without "driver_id" still logs in and stores an empty id.
                            String driverId = jsonObject.optString("driver_id", "");
                            // The prefs write and the navigation run together on the UI thread, so
                            // the dashboard is only started after the editor has been given the
                            // values.
                            runOnUiThread(() -> {
                                SharedPreferences.Editor editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
                                editor.putBoolean("loginStatus", true);
                                editor.putString("driverId", driverId);
                                editor.putString("driverName", driverName);
                                editor.putString("driverPassword", driverPassword);
                                editor.apply();

                                startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
                                overridePendingTransition(R.anim.slide_in_right, R.anim.mo_slide_out_left);
                                finish();
                            });
                            // This return skips the shared error path below, which would otherwise
                            // also show a toast.
                            return;
                        }
                        error = "Nama driver atau password salah";
                    } catch (JSONException e) {
                        captchaDetected = isCloudflareCaptcha(responseBody);
                        error = "Login gagal. Coba lagi nanti.";
                    }
                }
                // Final copies are taken because the lambda below can only capture effectively
                // final locals, and both variables are assigned in several branches.
                boolean isCaptcha = captchaDetected;
                String message = error;
                runOnUiThread(() -> {
                    if (isCaptcha) {
                        startActivity(new Intent(getApplicationContext(), WebViewCaptchaActivity.class));
                        // finishAffinity closes every screen in this task, so the captcha screen
                        // is left alone, and its continue button starts login afresh.
                        finishAffinity();
                    } else {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Same test as in the other screens: "cf-challenge" and "Just a moment" as written,
     * "cloudflare" in any letter case, and "checking your browser" inside a page with a title.
     */
    private boolean isCloudflareCaptcha(String responseBody) {
        // For example, "<title>Just a moment...</title>" matches on "Just a moment", while
        // "<html>Maintenance</html>" matches none of the four tests, and a null body is false.
        return responseBody != null && (
                responseBody.contains("cf-challenge") ||
                        responseBody.toLowerCase().contains("cloudflare") ||
                        responseBody.contains("Just a moment") ||
                        (responseBody.contains("<title>") &&
                                responseBody.toLowerCase().contains("checking your browser"))
        );
    }
}
