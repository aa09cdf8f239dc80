/*
 * Home screen for a logged-in driver. It shows the driver, the chosen customer and a document
 * total, and it posts the delivery or pickup confirmation to the server. onCreate reads the login
 * flag and the driver credentials from the MyPrefs preferences, and sends the user to MainActivity
 * when the flag is unset. The customer name that arrives as an intent extra sets docType, which
 * picks the labels, goes to CheckTotalDOActivity and is sent with the confirmation. While a
 * confirmation is in flight, btnConfirm is hidden and btnConfirmDisabled is shown. That pair of
 * visibilities acts as the flag that blocks both a second submit and logout until a failure path
 * restores it.
 */
package com.example.logistikacs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity {
    private TextView textViewDriverName, textViewCustomerName, textViewTotalDO, textViewTitleSender, textViewTitleDoc;
    private Button btnConfirm, btnLogout, btnConfirmDisabled;
    /**
     * Created along with the activity, so it posts to the main thread. Its only use is clearing
     * the back-press flag after 2000 ms.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the confirmation call most recently enqueued; it is set when the call is sent and
     * reset to null on a connection failure.
     */
    private Call mCall;
    /**
     * True for the 2000 ms after a first back press; a second press inside that window exits.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Holds either "do" or "po". onCreate overwrites this default from the customer name before
     * any click listener can read it.
     */
    private String docType = "do";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        SharedPreferences preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        Boolean loginStatus = preferences.getBoolean("loginStatus", false);
        // A missing key reads as an empty string; the three stored values are captured by the
        // confirm listener and sent as form fields.
        String driverId = preferences.getString("driverId", "");
        String driverName = preferences.getString("driverName", "");
        String driverPassword = preferences.getString("driverPassword", "");

        textViewDriverName = findViewById(R.id.textViewDriverName);
        textViewCustomerName = findViewById(R.id.textViewCustomerName);
        textViewTotalDO = findViewById(R.id.textViewTotalDO);
        textViewTitleSender = findViewById(R.id.textViewTitleSender);
        textViewTitleDoc = findViewById(R.id.textViewTitleDoc);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnLogout = findViewById(R.id.btnLogout);
        btnConfirmDisabled = findViewById(R.id.btnConfirmDisabled);

        // Without the flag this screen is abandoned for MainActivity. All setup sits in the else
        // branch, so none of it runs for a logged-out user.
        if (!loginStatus) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(i);
            finish();
        } else {
            btnLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logout is ignored while btnConfirmDisabled is visible, that is, while a
                    // confirmation request is pending.
                    if (btnConfirmDisabled.getVisibility() == View.GONE) {
                        new AlertDialog.Builder(DashboardActivity.this)
                                .setTitle("Konfirmasi Logout")
                                .setMessage("Apakah Anda yakin ingin logout?")
                                .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Hapus semua data SharedPreferences
                                        SharedPreferences.Editor editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
                                        editor.clear(); // Menghapus semua data
                                        // apply writes in the background. Clearing every key also
                                        // drops loginStatus, so the next start of this screen
                                        // sends the user to MainActivity.
                                        editor.apply();

                                        // Redirect ke halaman login
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        startActivity(intent);
                                        finish(); // Menutup activity saat ini
                                    }
                                })
                                .setNegativeButton("Tidak", null)
                                .show();
                    }
                }
            });

            textViewCustomerName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), ChooseCustomerActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.mo_slide_out_left);
                }
            });

            textViewTotalDO.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String customerName = textViewCustomerName.getText().toString();
                    // The total screen opens only when the customer label is non-empty, and
                    // docType is passed along with the name.
                    if (!customerName.equals("")) {
                        // Kirim customer_name ke CheckTotalDOActivity
                        Intent i = new Intent(getApplicationContext(), CheckTotalDOActivity.class);
                        i.putExtra("customer_name", customerName);
                        i.putExtra("doc_type", docType);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.mo_slide_out_left);
                    }
                }
            });

            textViewDriverName.setText(driverName.toUpperCase());

            Intent receivingDataIntent = getIntent();
            // Both extras may be absent, as when ChooseDriverActivity starts this screen without
            // any; a null or empty value leaves the layout's own text in place.
            String totalDo = receivingDataIntent.getStringExtra("total_do");
            String customerName = receivingDataIntent.getStringExtra("customer_name");

            // Cek jika customer_name mengandung kata "pengambilan" maka docType = "po", else "do"
            if (customerName != null && customerName.toUpperCase().contains("PENGAMBILAN")) {
                // For example, any label holding "pengambilan" in any letter case upper-cases to
                // contain PENGAMBILAN and gives "po"; a null or ordinary name gives "do".
                docType = "po";
            } else {
                docType = "do";
            }

            // Set text view
            if (docType.equals("po")) {
                // The po case switches the sender, document and button labels to the pickup
                // wording.
                textViewTitleSender.setText("Diambil");
                textViewTitleDoc.setText("Total PO");
                btnConfirm.setText("SELESAI PENGAMBILAN");
            } else {
                textViewTitleSender.setText("Dikirimkan");
                textViewTitleDoc.setText("Total DO");
                btnConfirm.setText("SELESAI PENGIRIMAN");
            }

            if (totalDo != null && !totalDo.isEmpty()) {
                textViewTotalDO.setText(totalDo);
            }

            if (customerName != null && !customerName.isEmpty()) {
                textViewCustomerName.setText(customerName);
            }

            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog wording follows docType at the moment of the click.
                    String msgDelivery = "Pengiriman";
                    if (docType.equals("po")) {
                        msgDelivery = "Pengambilan";
                    }
                    // A tap while btnConfirmDisabled is showing does nothing, which prevents a
                    // second submit.
                    if (btnConfirmDisabled.getVisibility() == View.GONE) {
                        String name = textViewCustomerName.getText().toString();
                        // The name is read from the label, not from the extra, so an empty label
                        // stops the request and shows a toast instead.
                        if (name.equals("")) {
                            Toast.makeText(getApplicationContext(), "Silahkan pilih customer terlebih dahulu", Toast.LENGTH_SHORT).show();
                        } else {
                            new AlertDialog.Builder(DashboardActivity.this)
                                    .setTitle("Konfirmasi ".concat(msgDelivery))
                                    .setMessage("Selesaikan " + msgDelivery + " ini ?")
                                    .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Swapping the buttons before the request marks it as
                                            // in flight. Each failure path swaps them back; the
                                            // success path leaves them swapped.
                                            btnConfirm.setVisibility(View.GONE);
                                            btnConfirmDisabled.setVisibility(View.VISIBLE);

                                            // Each confirmation gets a new client with 30-second
                                            // connect and read limits; exceeding either one ends
                                            // in onFailure.
                                            OkHttpClient client = new OkHttpClient.Builder()
                                                    .connectTimeout(30, TimeUnit.SECONDS)
                                                    .readTimeout(30, TimeUnit.SECONDS)
                                                    .build();

                                            // The multipart form carries the stored driver name,
                                            // password and id, the customer label and docType.
                                            MultipartBody requestBody = new MultipartBody.Builder()
                                                    .setType(MultipartBody.FORM)
                                                    .addFormDataPart("driver_name", driverName)
                                                    .addFormDataPart("driver_password", driverPassword)
                                                    .addFormDataPart("driver_id", driverId)
                                                    .addFormDataPart("customer_name", name)
                                                    .addFormDataPart("doc_type", docType)
                                                    .build();

                                            Request request = new Request.Builder()
                                                    .post(requestBody)
                                                    .url(Constant.URL + "delivery_confirmation.php")
                                                    .build();

                                            mCall = client.newCall(request);

                                            mCall.enqueue(new Callback() {
                                                @Override
                                                public void onFailure(Call call, IOException e) {
                                                    // OkHttp calls back on a background thread, so the
                                                    // field reset and the view changes are posted to the
                                                    // main thread.
                                                    runOnUiThread(() -> {
                                                        mCall = null;
                                                        Toast.makeText(getApplicationContext(), "Koneksi bermasalah. Silahkan coba lagi", Toast.LENGTH_SHORT).show();

                                                        btnConfirm.setVisibility(View.VISIBLE);
                                                        btnConfirmDisabled.setVisibility(View.GONE);
                                                    });
                                                }

                                                @Override
                                                public void onResponse(Call call, Response response) throws IOException {
                                                    String responseBodyString;
                                                    try {
                                                        responseBodyString = response.body().string();
                                                    } catch (IOException e) {
                                                        // A reply cut off midway goes the same way as no reply at all.
                                                        onFailure(call, e);
                                                        return;
                                                    }

                                                    // The body has already been read in full; closing
                                                    // the response releases it before the status is
                                                    // checked.
                                                    response.close();
                                                    if (!response.isSuccessful()) {
                                                        // Deteksi apakah responseBodyString mengandung captcha Cloudflare
                                                        boolean isCaptcha = isCloudflareCaptcha(responseBodyString);
                                                        runOnUiThread(() -> {
                                                            if (isCaptcha) {
                                                                Toast.makeText(getApplicationContext(), "Captcha terdeteksi. Silakan verifikasi.", Toast.LENGTH_SHORT).show();
                                                                Intent intent = new Intent(getApplicationContext(), WebViewCaptchaActivity.class);
                                                                startActivity(intent);
                                                                finish();
                                                            } else {
                                                                Toast.makeText(getApplicationContext(), "Gagal konfirmasi. Coba lagi nanti.", Toast.LENGTH_SHORT).show();
                                                                btnConfirm.setVisibility(View.VISIBLE);
                                                                btnConfirmDisabled.setVisibility(View.GONE);
                                                            }
                                                        });
                                                        return;
                                                    }

                                                    // Parsing JSON jika response sukses
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(responseBodyString);
                                                        // A missing status key reads as false. A false
                                                        // status only re-enables the confirm button and
                                                        // shows no message.
                                                        boolean status = jsonObject.optBoolean("status", false);
                                                        runOnUiThread(() -> {
                                                            if (!status) {
                                                                btnConfirm.setVisibility(View.VISIBLE);
                                                                btnConfirmDisabled.setVisibility(View.GONE);
                                                            } else {
                                                                // SuccessActivity is started without finishing this
                                                                // screen, and the buttons stay swapped.
                                                                Intent intent = new Intent(getApplicationContext(), SuccessActivity.class);
                                                                startActivity(intent);
                                                                overridePendingTransition(R.anim.slide_in_right, R.anim.mo_slide_out_left);
                                                            }
                                                        });
                                                    } catch (JSONException e) {
                                                        // Parsing gagal, kemungkinan response HTML captcha
                                                        boolean isCaptcha = isCloudflareCaptcha(responseBodyString);
                                                        runOnUiThread(() -> {
                                                            if (isCaptcha) {
                                                                Intent intent = new Intent(getApplicationContext(), WebViewCaptchaActivity.class);
                                                                startActivity(intent);
                                                                finish();
                                                            } else {
                                                                btnConfirm.setVisibility(View.VISIBLE);
                                                                btnConfirmDisabled.setVisibility(View.GONE);
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    })
                                    .setNegativeButton("Tidak", null)
                                    .show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Null gives false; otherwise any one of the four text tests marks the body as a challenge
     * page. For example, "<title>Checking your browser</title>" passes the last test, because the
     * title tag appears as written and the phrase is matched in any letter case. A JSON error body
     * containing none of these phrases returns false.
     */
    private boolean isCloudflareCaptcha(String html) {
        return html != null && (
                html.contains("cf-challenge") ||
                        html.contains("Just a moment") ||
                        html.toLowerCase().contains("cloudflare") ||
                        (html.contains("<title>") && html.toLowerCase().contains("checking your browser"))
        );
    }

    @Override
    public void onBackPressed() {
        // On a second press within the window, finishAffinity finishes this screen and the ones
        // below it in the task.
        if (doubleBackToExitPressedOnce) {
            finishAffinity(); // Keluar total dari aplikasi
            return;
        }

        // super.onBackPressed is never called, so back never just returns to the previous screen.
        // Trace: a press at 0 s sets the flag and shows a toast; a press at 1.5 s exits; a press
        // at 2.5 s finds the flag reset and only shows the toast again.
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Tekan sekali lagi untuk keluar", Toast.LENGTH_SHORT).show();

        // Each first press posts its own reset after 2000 ms, and earlier reset runnables are not
        // removed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }
}
