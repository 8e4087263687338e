/*
 * Starts the player with a saved display ID, puts a file in its cache directory, asks the 8085
 * server for /restart, then checks for exit code 0, the file gone and a relaunch alarm.
 */
package com.welnenor.riseplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

// ServerThread's /restart: the player clears its cache and relaunches the app
@RunWith(RobolectricTestRunner.class)
public class RestartTest {

    @Test
    public void restartClearsTheCacheAndRelaunches() throws Exception {
        App.prefs().edit().putString("welnenor_url", "ABC123").putString("Type", "On").commit();
        WebviewDevice player = App.start(WebviewDevice.class);
        File cached = new File(player.getCacheDir(), "clip.mp4");
        // Three bytes are enough, since only the file's removal is checked.
        Files.write(cached.toPath(), new byte[] {1, 2, 3});

        assertTrue(App.get(8085, "/restart").startsWith("HTTP/1.1 200 OK\r\n"));
        // The exit may follow the answer, so the checks wait until one is recorded.
        App.await(() -> !App.exits.isEmpty());
        assertEquals(Integer.valueOf(0), App.exits.get(0));
        assertFalse(cached.exists());
        AlarmManager alarms = (AlarmManager) player.getSystemService(Context.ALARM_SERVICE);
        // The alarm's operation must be the very PendingIntent that MainActivity keeps, not an
        // equal copy.
        assertSame(MainActivity.intent, shadowOf(alarms).getNextScheduledAlarm().operation);
    }
}
