/*
 * Runs the player activity with a display ID saved before each test and inspects what its WebView
 * loads. Tests cover the built viewer URL, the loading page shown until a network exists, and a
 * popup window that the page opens. They also cover the Back key, which opens the menu at once, or
 * after a correct PIN or the failsafe string when a PIN is saved.
 */
package com.welnenor.riseplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

// The player screen
@RunWith(RobolectricTestRunner.class)
public class WebviewDeviceTest {
    /**
     * The expected start of the viewer URL for the saved ID ABC123; device details follow the
     * final &.
     */
    static final String VIEWER = "http://rvashow.appspot.com/Viewer.html?type=display&player=true&id=ABC123&";

    @Before
    public void saveAnId() {
        App.prefs().edit().putString("welnenor_url", "ABC123").putString("Type", "On").commit();
    }

    private static String loaded() {
        // Reads the last URL loaded into the player's static WebView.
        return shadowOf(WebviewDevice.mWebView).getLastLoadedUrl();
    }

    @Test
    public void loadsTheViewerUrl() {
        WebviewDevice player = App.start(WebviewDevice.class);
        String url = loaded();
        assertTrue(url, url.startsWith(VIEWER));
        // The details ride inside one encoded value: %26 stands for & and %3D for =, so &width=
        // appears as %26width%3D.
        assertTrue(url, url.contains("Android: " + Build.VERSION.RELEASE + "%26"));
        assertTrue(url, url.contains("%26width%3D" + player.getResources().getDisplayMetrics().widthPixels
                + "%26height%3D" + WebviewDevice.hei + "%26"));
        assertTrue(url, url.endsWith("%26ip%3D" + Utils.getIPAddress(true)));
    }

    @Test
    public void showsLoadingUntilTheNetworkComes() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = network.getActiveNetworkInfo();
        // With no active network at start, the player loads the local loading page.
        shadowOf(network).setActiveNetworkInfo(null);
        // loadingShown is static, so it is reset before the start to keep earlier tests from
        // affecting it.
        WebviewDevice.loadingShown = 0;
        App.start(WebviewDevice.class);
        assertEquals("file:///android_asset/Loading.html", loaded());

        shadowOf(network).setActiveNetworkInfo(active);
        // With the network back, advancing the main looper 5 seconds lets the player's posted work
        // switch to the viewer.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertTrue(loaded().startsWith(VIEWER));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void aWindowThatThePageOpensComesUpOverThePlayer() {
        WebviewDevice player = App.start(WebviewDevice.class);
        RelativeLayout layout = player.findViewById(R.id.right);
        WebView main = WebviewDevice.mWebView;
        Message open = Message.obtain(new Handler(Looper.getMainLooper()));
        // onCreateWindow hands the new WebView back through this WebViewTransport in the message's
        // obj.
        open.obj = main.new WebViewTransport();
        assertTrue(main.getWebChromeClient().onCreateWindow(main, false, true, open));
        WebView popup = ((WebView.WebViewTransport) open.obj).getWebView();
        // The popup is added as the top child of the layout that holds the player.
        assertSame(popup, layout.getChildAt(layout.getChildCount() - 1));

        assertTrue(popup.getWebViewClient().shouldOverrideUrlLoading(popup, "http://localhost/next"));
        assertEquals("http://localhost/next", shadowOf(popup).getLastLoadedUrl());

        popup.getWebChromeClient().onCloseWindow(popup);
        assertEquals(-1, layout.indexOfChild(popup));
        // Closing removes and destroys the popup and leaves the player WebView first in the
        // layout.
        assertSame(main, layout.getChildAt(0));
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void backWithoutAPinOpensTheMenu() {
        WebviewDevice player = App.start(WebviewDevice.class);
        player.onBackPressed();
        App.next(WelcomeMenu.class);
    }

    private static AlertDialog askPin(WebviewDevice player, String pin) {
        // With a PIN saved, Back shows a dialog; the PIN is typed in and confirmed, and idling the
        // main looper runs what the click posts.
        player.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.securecheck)).setText(pin);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ask;
    }

    @Test
    public void backWithAPinAsksForIt() {
        App.prefs().edit().putString("securecode", "1234").commit();
        WebviewDevice player = App.start(WebviewDevice.class);
        player.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // Left alone, the PIN dialog closes itself within 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertFalse(ask.isShowing());

        AlertDialog wrong = askPin(player, "9999");
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A wrong PIN opens a fresh dialog with an error line and starts no activity.
        assertNotSame(wrong, again);
        assertEquals("Incorrect Pin", ((TextView) again.findViewById(R.id.errormes)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        askPin(player, "1234");
        App.next(WelcomeMenu.class);
        // The failsafe string resource is also accepted in place of the saved PIN.
        askPin(player, player.getString(R.string.failsafe));
        App.next(WelcomeMenu.class);
    }
}
