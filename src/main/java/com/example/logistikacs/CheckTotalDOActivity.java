/*
 * Shows the document numbers the server returns for one customer and document type, for a driver
 * who is logged in. onCreate reads the driver's stored credentials and the customer name and
 * document type from the launching Intent. If the stored login flag is off it sends the driver
 * back to MainActivity; otherwise it shows the loader and calls fetchDocumentNumbers. That method
 * posts a multipart form and parses the reply on an OkHttp background thread, handing every view
 * change to runOnUiThread. Each outcome hides the loader and shows either one row per number or a
 * red message through showError, except a page that isCloudflareCaptcha recognises, which opens
 * WebViewCaptchaActivity.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckTotalDOActivity extends AppCompatActivity {

    /**
     * Read from the "MyPrefs" store in onCreate, each falling back to an empty string, so the form
     * parts built from them are never null.
     */
    private String driverId;
    private String driverPassword;
    private String driverName;
    /**
     * Taken from the Intent extras customer_name and doc_type and replaced by an empty string when
     * absent, so the equals check and the form parts below always see non-null values.
     */
    private String customerName;
    private String docType;

    /**
     * Rows and messages are appended to linearLayoutResult inside scrollViewResult, while
     * linearLayoutLoader stays visible for as long as the request runs.
     */
    private LinearLayout linearLayoutResult;
    private LinearLayout linearLayoutLoader;
    private ScrollView scrollViewResult;
    private ImageView imageViewBack;
    private TextView textViewTitleDoc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_total_do);

        linearLayoutResult = findViewById(R.id.linearLayoutResult);
        linearLayoutLoader = findViewById(R.id.linearLayoutLoader);
        scrollViewResult = findViewById(R.id.scrollViewResult);
        imageViewBack = findViewById(R.id.imageViewBack);
        textViewTitleDoc = findViewById(R.id.textViewTitleDoc);

        // Ambil data dari SharedPreferences dan Intent
        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        driverId = sharedPreferences.getString("driverId", "");
        driverPassword = sharedPreferences.getString("driverPassword", "");
        driverName = sharedPreferences.getString("driverName", "");

        customerName = getIntent().getStringExtra("customer_name");
        docType = getIntent().getStringExtra("doc_type");
        if (customerName == null) customerName = "";
        if (docType == null) docType = "";

        // Only the exact lowercase value "po" changes the title; any other type, including an
        // empty one, keeps the title from the layout.
        if (docType.equals("po")) {
            textViewTitleDoc.setText("Lihat Nomor PO");
        }

        // The login check runs before the back listener is set and before the request, so a
        // logged-out driver never triggers a network call; the return stops onCreate right after
        // finish.
        boolean loginStatus = sharedPreferences.getBoolean("loginStatus", false);
        if (!loginStatus) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
            return;
        }

        imageViewBack.setOnClickListener(v -> onBackPressed());

        linearLayoutLoader.setVisibility(View.VISIBLE);

        fetchDocumentNumbers();
    }

    /**
     * Builds the form from the fields set in onCreate, so it must run after them. OkHttp runs the
     * callbacks on a background thread, so views are touched only inside runOnUiThread.
     */
    private void fetchDocumentNumbers() {
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("driver_name", driverName)
                .addFormDataPart("driver_password", driverPassword)
                .addFormDataPart("driver_id", driverId)
                .addFormDataPart("customer_name", customerName)
                .addFormDataPart("doc_type", docType)
                .build();

        Request request = new Request.Builder()
                .post(requestBody)
                .url(Constant.URL + "delivery_find_do.php")
                .build();

        // enqueue returns at once, and OkHttp later calls onFailure or onResponse.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // This path means no complete HTTP response arrived, such as no connection, a
                // timeout or a reply cut off midway, which the bracketed text reports.
                runOnUiThread(() -> {
                    showError("Tidak ada data ditemukan (gagal koneksi)");
                    linearLayoutLoader.setVisibility(View.GONE);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody;
                try {
                    // The body is read once, up front, so the same text can feed both the JSON
                    // parser and the captcha check.
                    responseBody = response.body().string();
                } catch (IOException e) {
                    // A reply cut off midway goes the same way as no reply at all.
                    onFailure(call, e);
                    return;
                }
                // isSuccessful holds for codes 200 to 299. Any other code, such as 403 or 503,
                // goes to the else branch, where the body is tested for a challenge page.
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // A missing or non-boolean status counts as false.
                        boolean success = jsonObject.optBoolean("status", false);

                        // getString throws when do_number is missing, so a reply without it lands
                        // in the catch below, even when its status is false. When the key is
                        // present, its text is what the else branch shows in a Toast.
                        String doNumber = jsonObject.getString("do_number");
                        if (success) {
                            JSONArray numberArray = jsonObject.optJSONArray("do_number");
                            runOnUiThread(() -> {
                                // Clearing first removes anything shown earlier, such as a
                                // previous error message.
                                linearLayoutResult.removeAllViews();
                                // Adds one row per array entry, each followed by a 1 dp grey
                                // divider that is inset 16 dp on both sides.
                                for (int i = 0; i < numberArray.length(); i++) {
                                    String number = numberArray.optString(i, "");
                                    TextView tv = new TextView(CheckTotalDOActivity.this);
                                    tv.setText(number);
                                    tv.setTextSize(18);
                                    tv.setTextColor(getResources().getColor(R.color.black));
                                    // setPadding takes pixels, so dpToPx converts the 16 dp and 12
                                    // dp insets for the screen density.
                                    tv.setPadding(
                                            dpToPx(16),
                                            dpToPx(12),
                                            dpToPx(16),
                                            dpToPx(12)
                                    );
                                    tv.setTypeface(getResources().getFont(R.font.robotomedium));
                                    linearLayoutResult.addView(tv);

                                    TextView separator = new TextView(CheckTotalDOActivity.this);
                                    LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            dpToPx(1)
                                    );
                                    separatorParams.setMargins(dpToPx(16), 0, dpToPx(16), 0);
                                    separator.setLayoutParams(separatorParams);
                                    separator.setBackgroundColor(Color.LTGRAY);
                                    linearLayoutResult.addView(separator);
                                }
                                // The list is revealed only after every row has been added.
                                linearLayoutLoader.setVisibility(View.GONE);
                                scrollViewResult.setVisibility(View.VISIBLE);
                            });
                        } else {
                            runOnUiThread(() -> {
                                showError("Tidak ada data ditemukan");
                                // The toast shows the server's do_number text alongside the fixed
                                // message.
                                Toast.makeText(getApplicationContext(), doNumber, Toast.LENGTH_SHORT).show();
                                linearLayoutLoader.setVisibility(View.GONE);
                            });
                        }
                    } catch (Exception e) {
                        // A 2xx reply that is not the expected JSON may be a challenge page; it is
                        // checked before falling back to the generic error.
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
                                showError("Error. Silahkan ulangi lagi.");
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
                            // The HTTP code is appended to the message, for example "Status code:
                            // 503".
                            showError("Gagal mengambil data. Status code: " + response.code());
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
     * counts only in a body that also has a <title> tag. A null body returns false.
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
     * Rounds to the nearest whole pixel: at density 2.75, 16 dp gives 44 px and 1 dp gives 2.75,
     * rounded to 3 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Appends a red message below whatever the list already holds and makes the scroll view
     * visible. It does not hide the loader, so each caller does that, and its padding is 16 raw
     * pixels rather than dp.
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
     * Plays the slide-back animation after the default back handling; the toolbar back icon also
     * comes through here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.mo_slide_in_left, R.anim.slide_out_right);
    }
}
