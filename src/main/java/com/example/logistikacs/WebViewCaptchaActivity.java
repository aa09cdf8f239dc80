package com.example.logistikacs;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened when a reply is a Cloudflare challenge page. The site is shown with JavaScript on so the
 * driver can pass the check, then the button goes on to MainActivity, which forwards a logged-in
 * driver to the dashboard.
 */
public class WebViewCaptchaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_captcha);

        WebView webViewCaptcha = findViewById(R.id.webViewCaptcha);
        webViewCaptcha.getSettings().setJavaScriptEnabled(true);
        // Keeps the challenge's own redirects inside this WebView instead of a browser.
        webViewCaptcha.setWebViewClient(new WebViewClient());
        webViewCaptcha.loadUrl(Constant.URL);

        Button btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(v -> {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        });
    }
}
