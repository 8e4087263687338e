/*
 * Drives the welcome menu's buttons and the dialogs they open, through the open, type, box and
 * press helpers, and checks saved preferences, shown text, toasts and the su log. Settings save
 * the display ID and the start-up choice and, for rooted portrait, rewrite a copy of build.prop
 * through su commands before a restart prompt. The security dialog saves or clears a PIN, Start
 * needs a saved ID, and with the navigation hidden, Exit runs a system UI command.
 */
package com.welnenor.riseplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

// The welcome menu and its dialogs
@RunWith(RobolectricTestRunner.class)
public class WelcomeMenuTest {

    @Before
    public void clearSuLog() {
        // The su log and WelcomeMenu.secerror outlive a test, so both are reset first.
        App.SU_LOG.delete();
        WelcomeMenu.secerror = false;
    }

    private static AlertDialog open(WelcomeMenu menu, int button) {
        menu.findViewById(button).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs what the click posted, such as the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    private static CheckBox box(AlertDialog dialog, int id) {
        return (CheckBox) dialog.findViewById(id);
    }

    @Test
    public void showsTheSavedCompany() {
        App.prefs().edit().putString("Company", "Acme Signs").commit();
        WelcomeMenu menu = App.start(WelcomeMenu.class);
        assertEquals("Acme Signs", ((TextView) menu.findViewById(R.id.welcome)).getText().toString());
    }

    @Test
    public void settingsSaveTheIdAndRotateRootedPortrait() throws Exception {
        WelcomeMenu menu = App.start(WelcomeMenu.class);
        // The copy of build.prop that su would make
        File temp = new File(menu.getFilesDir(), "build.prop.temp");
        // Rotation starts at 270 and must end at 180, while ro.build.id must come through the
        // rewrite untouched.
        Files.write(temp.toPath(), "ro.build.id=TEST\nro.sf.hwrotation=270\n".getBytes(StandardCharsets.ISO_8859_1));
        AlertDialog settings = open(menu, R.id.start);
        String size = ((TextView) settings.findViewById(R.id.resolutiontxt)).getText().toString();
        // The resolution text begins with the display width, then " x ".
        assertTrue(size, size.startsWith(menu.getResources().getDisplayMetrics().widthPixels + " x "));
        // Typed in lower case and saved as ABC123.
        type(settings, R.id.editServer, "abc123");
        // Start on startup, when ticked, is saved as Type On.
        box(settings, R.id.startup).setChecked(true);
        box(settings, R.id.portroot).setChecked(true);
        box(settings, R.id.disnavcheck).setChecked(true);
        assertFalse(box(settings, R.id.landtab).isChecked());
        press(settings, AlertDialog.BUTTON_POSITIVE);

        assertEquals("ABC123", App.prefs().getString("welnenor_url", ""));
        assertEquals("On", App.prefs().getString("Type", ""));
        Properties buildProp = new Properties();
        try (FileInputStream in = new FileInputStream(temp)) {
            buildProp.load(in);
        }
        assertEquals("180", buildProp.getProperty("ro.sf.hwrotation"));
        assertEquals("TEST", buildProp.getProperty("ro.build.id"));
        File backup = new File(menu.getFilesDir(), "build.prop.bak");
        // Before installing, su backs up the system build.prop, hands the temp copy to this app's
        // uid with mode 600, then copies it over the system file.
        assertTrue(App.suLog().contains("cp -f /system/build.prop " + backup + "\n"));
        assertTrue(App.suLog().contains("chown " + android.os.Process.myUid() + " " + temp + "\nchmod 600 " + temp + "\n"));
        assertTrue(App.suLog().contains("busybox cp -f " + temp + " /system/build.prop\n"));
        assertTrue(App.suLog().contains("service call activity 42 s16 com.android.systemui\n"));

        // The restart prompt: No restores the saved build.prop
        press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(App.suLog().contains("busybox cp -f " + backup + " /system/build.prop\n"));
        // No command path may lie on external storage.
        assertFalse(App.suLog().contains(Environment.getExternalStorageDirectory().getPath()));
    }

    @Test
    public void aBuildPropCopyThatCannotBeReadIsNotInstalled() {
        // No temp copy is written here, so neither the portrait nor the landscape save may install
        // anything to build.prop.
        WelcomeMenu menu = App.start(WelcomeMenu.class);
        AlertDialog settings = open(menu, R.id.start);
        box(settings, R.id.portroot).setChecked(true);
        press(settings, AlertDialog.BUTTON_POSITIVE);
        settings = open(menu, R.id.start);
        box(settings, R.id.landtab).setChecked(true);
        press(settings, AlertDialog.BUTTON_POSITIVE);
        assertFalse(App.suLog(), App.suLog().contains("/system/build.prop\n"));
    }

    @Test
    public void restartPromptYesReboots() throws InterruptedException {
        WelcomeMenu menu = App.start(WelcomeMenu.class);
        AlertDialog settings = open(menu, R.id.start);
        box(settings, R.id.portmini).setChecked(true);
        press(settings, AlertDialog.BUTTON_POSITIVE);
        // In the restart prompt, the negative button is Yes.
        press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // The reboot can be logged after the click returns, so the test waits for it.
        App.await(() -> App.suLog().endsWith("reboot\n"));
        assertTrue(App.suLog().endsWith("reboot\n"));
    }

    @Test
    public void companySavedAndShown() {
        WelcomeMenu menu = App.start(WelcomeMenu.class);
        AlertDialog company = open(menu, R.id.infocomp);
        // The name is saved under Company and shown at once in the welcome text.
        type(company, R.id.company, "Acme Signs");
        press(company, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Acme Signs", App.prefs().getString("Company", ""));
        assertEquals("Acme Signs", ((TextView) menu.findViewById(R.id.welcome)).getText().toString());
    }

    @Test
    public void pinMustMatchAndCanBeCleared() {
        WelcomeMenu menu = App.start(WelcomeMenu.class);
        AlertDialog security = open(menu, R.id.secure);
        box(security, R.id.secureenable).setChecked(true);
        type(security, R.id.securetext, "1234");
        // 1234 and 1243 differ, so nothing is saved and the dialog reopens with the error line.
        type(security, R.id.securetext2, "1243");
        press(security, AlertDialog.BUTTON_POSITIVE);

        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(security, again);
        assertEquals("* The Numbers Don't Match or Length is not Correct!",
                ((TextView) again.findViewById(R.id.errormes)).getText().toString());
        assertEquals("", App.prefs().getString("securecode", ""));
        // The retry happens in the reopened dialog, and matching entries save the PIN.
        type(again, R.id.securetext, "1234");
        type(again, R.id.securetext2, "1234");
        press(again, AlertDialog.BUTTON_POSITIVE);
        assertEquals("1234", App.prefs().getString("securecode", ""));

        // Unticked clears the PIN
        AlertDialog clear = open(menu, R.id.secure);
        // Reopening shows the box ticked because a PIN is saved.
        assertTrue(box(clear, R.id.secureenable).isChecked());
        box(clear, R.id.secureenable).setChecked(false);
        press(clear, AlertDialog.BUTTON_POSITIVE);
        assertEquals("", App.prefs().getString("securecode", ""));
    }

    @Test
    public void startPresentationNeedsAnId() {
        WelcomeMenu menu = App.start(WelcomeMenu.class);
        // With no saved ID, Start only shows a toast.
        menu.findViewById(R.id.presstart).performClick();
        assertEquals("ID is not correct. Please Check ID under player settings.", ShadowToast.getTextOfLatestToast());

        App.prefs().edit().putString("welnenor_url", "ABC123").commit();
        menu.findViewById(R.id.presstart).performClick();
        // With an ID saved, Start opens the player and finishes the menu.
        App.next(WebviewDevice.class);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void exitRestartsTheHiddenSystemUi() {
        // With disnav set to hide, Exit restarts the system UI service through su.
        App.prefs().edit().putString("disnav", "hide").commit();
        WelcomeMenu menu = App.start(WelcomeMenu.class);
        try {
            menu.findViewById(R.id.exitme).performClick();
            fail("the app did not exit");
        } catch (SecurityException e) {
            // Exit ends the process, which in this test run surfaces as a SecurityException
            // carrying exit code 2.
            assertEquals("exit 2", e.getMessage());
        }
        // The su log must hold that one command and nothing else.
        assertEquals("LD_LIBRARY_PATH=/vendor/lib:/system/lib am startservice -n com.android.systemui/.SystemUIService\n",
                App.suLog());
    }
}
