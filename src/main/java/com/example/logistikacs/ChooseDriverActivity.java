/*
 * Shows a tappable list of driver names fetched from the server and hands the chosen name on to
 * MainActivity. onCreate first checks the stored login flag and leaves for DashboardActivity when
 * it is set. Otherwise it shows the loader and calls fetchDriverNames, whose OkHttp callback runs
 * off the main thread and posts every view change through runOnUiThread. Each outcome that keeps
 * this screen open hides the loader and shows the result scroll view. A body that looks like a
 * Cloudflare challenge page instead opens WebViewCaptchaActivity and finishes this activity and
 * those below it in the task.
 */
package com.example.logistikacs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseDriverActivity extends AppCompatActivity {

    /**
     * Receives the driver rows and the error lines, all built at runtime rather than in the
     * layout.
     */
    LinearLayout linearLayoutResult;
    /**
     * Loading indicator; made visible in onCreate before the request and hidden by every callback
     * path that does not leave the screen.
     */
    LinearLayout linearLayoutLoader;
    ScrollView scrollViewResult;
    private ImageView imageViewBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_driver);

        linearLayoutResult = findViewById(R.id.linearLayoutResult);
        linearLayoutLoader = findViewById(R.id.linearLayoutLoader);
        scrollViewResult = findViewById(R.id.scrollViewResult);
        imageViewBack = findViewById(R.id.imageViewBack);

        SharedPreferences preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        Boolean loginStatus = preferences.getBoolean("loginStatus", false);
        if (loginStatus) {
            // Already logged in: go straight to DashboardActivity
            Intent i = new Intent(getApplicationContext(), DashboardActivity.class);
            startActivity(i);
            finish();
            // Returning here skips the listener setup and the driver request, which would
            // otherwise still be sent for an activity that is finishing.
            return;
        }

        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden onBackPressed so the back icon gets the same slide
                // animation as the system back key.
                onBackPressed();
            }
        });

        linearLayoutLoader.setVisibility(View.VISIBLE);

        fetchDriverNames();
    }

    private void fetchDriverNames() {
        // A fresh client with OkHttp's default settings; enqueue runs the request on OkHttp's own
        // threads, so onCreate is not blocked.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(Constant.URL + "delivery_find_driver.php")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    showError("Tidak ada driver ditemukan (gagal koneksi)");
                    linearLayoutLoader.setVisibility(View.GONE);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody;
                try {
                    responseBody = response.body().string();
                } catch (IOException e) {
                    // A reply cut off midway goes the same way as no reply at all.
                    onFailure(call, e);
                    return;
                }
                // The body is read before the status check so both branches can test it for a
                // challenge page.
                if (response.isSuccessful()) {
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        // A missing status key reads as false and lands in the no-driver branch.
                        if (json.optBoolean("status", false)) {
                            JSONArray nameArray = json.optJSONArray("driver_name");
                            if (nameArray != null && nameArray.length() > 0) {
                                runOnUiThread(() -> {
                                    // Earlier rows are cleared before rebuilding. Each loop pass
                                    // holds its name in its own local, so every row's click sends
                                    // that row's entry.
                                    linearLayoutResult.removeAllViews();
                                    for (int i = 0; i < nameArray.length(); i++) {
                                        // A null or missing entry becomes an empty string, so a
                                        // row is still drawn for it.
                                        String name = nameArray.optString(i, "");
                                        TextView nameView = new TextView(ChooseDriverActivity.this);
                                        // Upper-casing is for display only; the click passes the
                                        // name as received.
                                        nameView.setText(name.toUpperCase());
                                        nameView.setTextSize(18);
                                        nameView.setTextColor(getResources().getColor(R.color.black));
                                        nameView.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
                                        nameView.setTypeface(getResources().getFont(R.font.robotomedium));

                                        nameView.setOnClickListener(v -> {
                                            Intent intent = new Intent(ChooseDriverActivity.this, MainActivity.class);
                                            intent.putExtra("driver_name", name);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.mo_slide_in_left, R.anim.slide_out_right);
                                            // Finishing here takes the list off the back stack
                                            // once a driver is chosen.
                                            finish();
                                        });

                                        linearLayoutResult.addView(nameView);

                                        // A 1dp-high TextView with a grey background serves as a
                                        // separator, inset 16dp on each side; one follows every
                                        // row, the last row included.
                                        View divider = new TextView(ChooseDriverActivity.this);
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                dpToPx(1)
                                        );
                                        params.setMargins(dpToPx(16), 0, dpToPx(16), 0);
                                        divider.setLayoutParams(params);
                                        divider.setBackgroundColor(Color.LTGRAY);
                                        linearLayoutResult.addView(divider);
                                    }
                                    linearLayoutLoader.setVisibility(View.GONE);
                                    scrollViewResult.setVisibility(View.VISIBLE);
                                });
                            } else {
                                runOnUiThread(() -> {
                                    showError("Data driver kosong");
                                    linearLayoutLoader.setVisibility(View.GONE);
                                });
                            }
                        } else {
                            runOnUiThread(() -> {
                                showError("Tidak ada driver ditemukan");
                                linearLayoutLoader.setVisibility(View.GONE);
                            });
                        }
                    } catch (Exception e) {
                        boolean captchaDetected = isCloudflareCaptcha(responseBody);
                        runOnUiThread(() -> {
                            if (captchaDetected) {
                                Intent intent = new Intent(ChooseDriverActivity.this, WebViewCaptchaActivity.class);
                                startActivity(intent);
                                finishAffinity(); // Tutup semua activity
                            } else {
                                showError("Gagal parsing data driver.");
                                linearLayoutLoader.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    // A non-2xx reply may still be a challenge page, so the body is tested before
                    // the status code is shown.
                    boolean captchaDetected = isCloudflareCaptcha(responseBody);
                    runOnUiThread(() -> {
                        if (captchaDetected) {
                            // Redirect ke WebViewCaptchaActivity
                            Intent intent = new Intent(ChooseDriverActivity.this, WebViewCaptchaActivity.class);
                            startActivity(intent);
                            finishAffinity(); // Tutup semua activity
                        } else {
                            showError("Gagal memuat data driver. Status: " + response.code());
                            linearLayoutLoader.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    // Deteksi halaman captcha Cloudflare dari isi respons
    private boolean isCloudflareCaptcha(String html) {
        // Null reads as no challenge. Any one of the four tests is enough. For example, a body
        // containing "Just a moment" matches, and so does any body that mentions cloudflare in any
        // letter case. The browser-check phrase counts only when the body also has a title tag
        // written in lower case.
        return html != null && (
                html.contains("cf-challenge") ||
                        html.toLowerCase().contains("cloudflare") ||
                        html.contains("Just a moment") ||
                        (html.contains("<title>") && html.toLowerCase().contains("checking your browser"))
        );
    }

    private int dpToPx(int dp) {
        // Multiplies by the screen density and rounds. At density 2.0, dpToPx(16) gives 32; at
        // 1.5, dpToPx(1) gives round(1.5) = 2.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void showError(String message) {
        // Appends rather than replaces, so repeated errors stack below any existing rows. The
        // padding here is in raw pixels, not dp.
        TextView errorText = new TextView(this);
        errorText.setText(message);
        errorText.setTextColor(Color.RED);
        errorText.setPadding(16, 16, 16, 16);
        linearLayoutResult.addView(errorText);
        scrollViewResult.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the slide animation is applied to the closing
        // transition.
        super.onBackPressed();
        overridePendingTransition(R.anim.mo_slide_in_left, R.anim.slide_out_right);
    }
}
