/*
 * Builds a full-screen WebView with JavaScript and DOM storage enabled, picks the page address
 * from the intent, and loads it once.
 */
package com.evlavel.smartq;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A web page in its own screen: extra "goUrl" (or the "url" parameter of the link that opened it)
 * under the title in extra "title". Back closes it.
 */
public class SmartQPopupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }

        String url = getIntent().getStringExtra("goUrl");
        Uri data = getIntent().getData();
        // goUrl wins; the link's url parameter is read only when goUrl is absent, and with neither
        // the view stays blank.
        if (url == null && data != null) {
            url = data.getQueryParameter("url");
        }

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
