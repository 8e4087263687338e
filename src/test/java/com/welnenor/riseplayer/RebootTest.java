/*
 * Starts the player with a saved display ID and start on startup, asks the 8085 server for
 * /reboot, and checks the side effects: exit code 0, a reboot command first in the su log, and an
 * alarm that relaunches the app.
 */
package com.welnenor.riseplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// ServerThread's /reboot: the player reboots through su and relaunches the app
@RunWith(RobolectricTestRunner.class)
public class RebootTest {

    @Test
    public void rebootGoesToSuAndRelaunches() throws Exception {
        App.SU_LOG.delete();
        App.prefs().edit().putString("welnenor_url", "ABC123").putString("Type", "On").commit();
        WebviewDevice player = App.start(WebviewDevice.class);

        assertTrue(App.get(8085, "/reboot").startsWith("HTTP/1.1 200 OK\r\n"));
        // The exit can come after the answer, so the checks wait until one is recorded.
        App.await(() -> !App.exits.isEmpty());
        assertEquals(Integer.valueOf(0), App.exits.get(0));
        assertTrue(App.suLog().startsWith("reboot\n"));
        AlarmManager alarms = (AlarmManager) player.getSystemService(Context.ALARM_SERVICE);
        // The alarm's operation must be the very PendingIntent that MainActivity keeps, not an
        // equal copy.
        assertSame(MainActivity.intent, shadowOf(alarms).getNextScheduledAlarm().operation);
    }
}
