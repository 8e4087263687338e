package com.welnenor.riseplayer;

import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

// Takes the pop-up window off the player when its page closes it
public class WebChromeClientsub extends WebChromeClient {

    @Override
    public void onCloseWindow(WebView window) {
        ((ViewGroup) window.getParent()).removeView(window);
        window.destroy();
    }
}
