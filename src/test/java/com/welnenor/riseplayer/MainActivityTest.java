package com.welnenor.riseplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The launcher opens the menu, or the player when start on startup and a display ID are saved
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensTheMenu() {
        App.start(WelcomeMenu.class);
        assertNotNull(MainActivity.intent);
        assertEquals("", MainActivity.web);
    }

    @Test
    public void opensThePlayerOnStartup() {
        App.prefs().edit().putString("Type", "On").putString("welnenor_url", "ABC123")
                .putString("web", "web01").commit();
        App.start(WebviewDevice.class);
        assertEquals("web01", MainActivity.web);
    }
}
