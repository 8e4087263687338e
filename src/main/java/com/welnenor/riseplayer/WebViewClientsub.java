package com.welnenor.riseplayer;

import android.webkit.WebView;
import android.webkit.WebViewClient;

// Keeps the pop-up window's links inside its own WebView
public class WebViewClientsub extends WebViewClient {

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
