/*
 * Launcher screen that never shows itself. It reads the saved preferences, starts the file server
 * thread, then hands over to the player or the menu and finishes. The static web value and
 * relaunch PendingIntent stay behind for other code to read after this activity is gone.
 */
package com.welnenor.riseplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class MainActivity extends Activity {
    public static String web;
    public static PendingIntent intent;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relaunches the app after WebviewDevice's restart and reboot
        intent = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(MainActivity.this);
        web = prefs.getString("web", "");
        new cache().cacheit(getCacheDir());
        new ServerThread().start();
        String type = prefs.getString("Type", "");
        String server = prefs.getString("welnenor_url", "");
        // The player opens only when Type is exactly "On" and an ID is saved; "On" with an empty
        // ID still opens the menu.
        if (type.equals("On") && server.length() != 0) {
            startActivity(new Intent(getApplicationContext(), WebviewDevice.class));
        } else {
            startActivity(new Intent(getApplicationContext(), WelcomeMenu.class));
        }
        finish();
    }
}
