/*
 * Lists the customers the server returns for the logged-in driver and lets the driver pick one,
 * which opens DashboardActivity. onCreate reads the stored driver credentials and redirects to
 * MainActivity when the stored login flag is off. Otherwise it shows the loader and calls
 * fetchCustomerNames, which posts the credentials as a multipart form. The reply is handled on an
 * OkHttp background thread, and every view change is passed to runOnUiThread. Each entry of the
 * returned customer_name array is split into a name and a DO total, and tapping a row sends both
 * to the dashboard. Failures show a red message through showError, while a reply that
 * isCloudflareCaptcha recognises opens WebViewCaptchaActivity instead.
 */
package com.example.logistikacs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseCustomerActivity extends AppCompatActivity {

    /**
     * Read from the "MyPrefs" store in onCreate, each falling back to an empty string, so the form
     * parts are never null.
     */
    private String driverId;
    private String driverPassword;
    private String driverName;
    /**
     * Rows and messages go into linearLayoutResult inside scrollViewResult, and linearLayoutLoader
     * is shown while the request runs.
     */
    private LinearLayout linearLayoutResult;
    private LinearLayout linearLayoutLoader;
    private ScrollView scrollViewResult;
    private ImageView imageViewBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_customer);

        linearLayoutResult = findViewById(R.id.linearLayoutResult);
        linearLayoutLoader = findViewById(R.id.linearLayoutLoader);
        scrollViewResult = findViewById(R.id.scrollViewResult);
        imageViewBack = findViewById(R.id.imageViewBack);

        // Ambil data dari SharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        driverId = sharedPreferences.getString("driverId", "");
        driverPassword = sharedPreferences.getString("driverPassword", "");
        driverName = sharedPreferences.getString("driverName", "");

        // The check comes before the back listener and the request, so a logged-out driver never
        // triggers a network call; the return stops onCreate after finish.
        boolean loginStatus = sharedPreferences.getBoolean("loginStatus", false);
        if (!loginStatus) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
            return;
        }

        imageViewBack.setOnClickListener(v -> onBackPressed());

        // The loader stays visible until one of the response paths, other than a captcha redirect,
        // hides it.
        linearLayoutLoader.setVisibility(View.VISIBLE);

        fetchCustomerNames();
    }

    /**
     * Needs the credential fields that onCreate sets. OkHttp runs the callbacks on a background
     * thread, so views change only inside runOnUiThread.
     */
    private void fetchCustomerNames() {
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("driver_name", driverName)
                .addFormDataPart("driver_password", driverPassword)
                .addFormDataPart("driver_id", driverId)
                .build();

        Request request = new Request.Builder()
                .post(requestBody)
                .url(Constant.URL + "delivery_find_customer.php")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    showError("Tidak ada customer ditemukan (gagal koneksi)");
                    linearLayoutLoader.setVisibility(View.GONE);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody;
                try {
                    // The body is read once, up front, so the same text serves both the JSON
                    // parser and the captcha check.
                    responseBody = response.body().string();
                } catch (IOException e) {
                    // A reply cut off midway goes the same way as no reply at all.
                    onFailure(call, e);
                    return;
                }
                // Codes 200 to 299 are parsed as JSON; any other code goes to the else branch,
                // where the body is tested for a challenge page.
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // A missing or non-boolean status counts as false and leads to the "not
                        // found" message.
                        boolean success = jsonObject.optBoolean("status", false);
                        if (success) {
                            JSONArray customerArray = jsonObject.optJSONArray("customer_name");
                            // A missing or empty list gets its own message. The return leaves
                            // onResponse before any rows are built.
                            if (customerArray == null || customerArray.length() == 0) {
                                runOnUiThread(() -> {
                                    showError("Customer kosong");
                                    linearLayoutLoader.setVisibility(View.GONE);
                                });
                                return;
                            }
                            runOnUiThread(() -> {
                                // Clearing first drops anything shown earlier, such as an old
                                // error message.
                                linearLayoutResult.removeAllViews();
                                for (int i = 0; i < customerArray.length(); i++) {
                                    String customerData = customerArray.optString(i, "");
                                    // Format: [customer_name]||[total_do]
                                    String[] parts = customerData.split("\\|\\|");
                                    // split takes a regular expression, so the bars are escaped.
                                    // For "ABC||5" the parts are "ABC" and "5". "ABC||" yields
                                    // only one part, because split drops trailing empty strings,
                                    // so it is skipped like an entry with no separator, and no row
                                    // appears for it. Any text after a second || is ignored.
                                    if(parts.length < 2) continue;
                                    String customerName = parts[0];
                                    String totalDO = parts[1];

                                    TextView tv = new TextView(ChooseCustomerActivity.this);
                                    tv.setText(customerName);
                                    tv.setTextSize(18);
                                    tv.setTextColor(getResources().getColor(R.color.black));
                                    tv.setPadding(
                                            dpToPx(16),
                                            dpToPx(12),
                                            dpToPx(16),
                                            dpToPx(12)
                                    );
                                    tv.setTypeface(getResources().getFont(R.font.robotomedium));
                                    // The lambda captures this iteration's customerName and
                                    // totalDO, so each row passes its own values. totalDO travels
                                    // as the string that split produced.
                                    tv.setOnClickListener(v -> {
                                        // Pindah ke DashboardActivity dengan bawa data
                                        Intent intent = new Intent(ChooseCustomerActivity.this, DashboardActivity.class);
                                        intent.putExtra("customer_name", customerName);
                                        intent.putExtra("total_do", totalDO);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.mo_slide_in_left, R.anim.slide_out_right);
                                        // Finishing after starting the dashboard removes this list
                                        // from the back stack.
                                        finish();
                                    });
                                    linearLayoutResult.addView(tv);

                                    // Each name row is followed by a 1 dp light grey divider,
                                    // inset 16 dp on both sides.
                                    TextView separator = new TextView(ChooseCustomerActivity.this);
                                    LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            dpToPx(1)
                                    );
                                    separatorParams.setMargins(dpToPx(16), 0, dpToPx(16), 0);
                                    separator.setLayoutParams(separatorParams);
                                    separator.setBackgroundColor(Color.LTGRAY);
                                    linearLayoutResult.addView(separator);
                                }
                                // The list becomes visible only after every entry has been
                                // processed.
                                linearLayoutLoader.setVisibility(View.GONE);
                                scrollViewResult.setVisibility(View.VISIBLE);
                            });
                        } else {
                            runOnUiThread(() -> {
                                showError("Tidak ada customer ditemukan");
                                linearLayoutLoader.setVisibility(View.GONE);
                            });
                        }
                    } catch (Exception e) {
                        // A 2xx body that fails to parse may be a challenge page; it is checked
                        // before the format error is shown.
                        boolean isCaptcha = isCloudflareCaptcha(responseBody);
                        runOnUiThread(() -> {
                            if (isCaptcha) {
                                // finishAffinity finishes this activity and those below it in the
                                // task, so going back from the captcha screen does not return
                                // here.
                                Intent intent = new Intent(getApplicationContext(), WebViewCaptchaActivity.class);
                                startActivity(intent);
                                finishAffinity();
                            } else {
                                showError("Format data customer tidak valid.");
                                linearLayoutLoader.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    boolean isCaptcha = isCloudflareCaptcha(responseBody);
                    runOnUiThread(() -> {
                        if (isCaptcha) {
                            Intent intent = new Intent(getApplicationContext(), WebViewCaptchaActivity.class);
                            startActivity(intent);
                            finishAffinity();
                        } else {
                            // The HTTP code is appended, for example "Status: 403".
                            showError("Gagal mengambil data customer. Status: " + response.code());
                            linearLayoutLoader.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns true if the body contains any of the markers. "cloudflare" matches in any case,
     * while "cf-challenge" and "Just a moment" match only as written. "checking your browser"
     * counts only when a <title> tag is also present. A null body returns false.
     */
    private boolean isCloudflareCaptcha(String responseBody) {
        return responseBody != null && (
                responseBody.contains("cf-challenge") ||
                        responseBody.toLowerCase().contains("cloudflare") ||
                        responseBody.contains("Just a moment") ||
                        (responseBody.contains("<title>") &&
                                responseBody.toLowerCase().contains("checking your browser"))
        );
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 16 dp gives 24 px and 1 dp gives 1.5, rounded
     * to 2 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Appends a red message without clearing the list and makes the scroll view visible. The
     * caller hides the loader, and the 16 padding is raw pixels.
     */
    private void showError(String message) {
        TextView tv = new TextView(this);
        tv.setText(message);
        tv.setTextColor(Color.RED);
        tv.setPadding(16, 16, 16, 16);
        linearLayoutResult.addView(tv);
        scrollViewResult.setVisibility(View.VISIBLE);
    }

    /**
     * Plays the slide-back animation after the default back handling; the toolbar back icon routes
     * here too.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.mo_slide_in_left, R.anim.slide_out_right);
    }
}
