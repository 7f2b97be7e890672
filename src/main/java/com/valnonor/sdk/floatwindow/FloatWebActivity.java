/*
 * Sets a layout looked up by name, makes the back button finish the activity and titles the page
 * from the intent. It then loads the url into a WebView with JavaScript and DOM storage switched
 * on. Links followed inside the page stay in this WebView.
 */
package com.valnonor.sdk.floatwindow;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valnonor.sdk.util.MResource;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a platform page (agreement, user centre, pay page) with a title and a back button. Extras:
 * "url", "title", and "isrefer", which sends the platform's address as the Referer.
 */
public class FloatWebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(this, "layout", "valnonor_float_web"));
        findViewById(MResource.getIdByName(this, "id", "iv_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleView = findViewById(MResource.getIdByName(this, "id", "tv_title"));
        // A missing title extra gives null, which TextView shows as empty text.
        titleView.setText(getIntent().getStringExtra("title"));

        WebView webView = findViewById(MResource.getIdByName(this, "id", "web_view"));
        WebSettings settings = webView.getSettings();
        // Both are off by default in WebView, so pages that rely on scripts or local storage would
        // not work without these two lines.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With no WebViewClient set, followed links would be handed to an outside browser; the
        // plain client keeps them in this view.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // The header map goes with this first request only; pages reached from it do not carry the
        // Referer.
        if (getIntent().getBooleanExtra("isrefer", false)) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", "https://mobile.gamebox.example");
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }
}
