/*
 * Builds a full-screen start menu whose buttons open dialogs for player settings, the company name
 * and a numeric security code, or launch the web player screen or quit the app. Every choice is
 * stored as a string in the default SharedPreferences, and most branches recognise a stored value
 * only by its length, so the exact strings this class writes matter. Plain landscape and portrait
 * choices only set the activity orientation. The two root-based portrait modes instead run
 * backupBuildProp, edit ro.sf.hwrotation in a private temp copy, and push it back with
 * copyToSystem, after which portlandchange builds restartDialog for the save handler to show. Root
 * shell commands go through su, and their failures are only logged or toasted.
 */
package com.welnenor.riseplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class WelcomeMenu extends Activity {
    /**
     * Holds the activity itself so the anonymous click listeners can pass a Context to the dialog
     * methods without qualifying WelcomeMenu.this.
     */
    Context context = this;
    EditText serverInput;
    EditText companyInput;
    /**
     * Created by portlandchange and shown by the settings Save handler; it stays null until
     * portlandchange has run, so show() must come after that call.
     */
    AlertDialog restartDialog;
    AlertDialog compDialog;
    AlertDialog securityDialog;
    TextView welcomeText;
    /**
     * Set by portrait() and landscape() just before copyToSystem, which concatenates it into its
     * shell command; copyToSystem relies on it being assigned first.
     */
    File tempBuildProp;
    /**
     * Static so it survives from one security dialog to the next: a failed validation sets it, and
     * the reopened dialog reads it to show the error and pre-check the box.
     */
    static boolean secerror;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen plus keep-screen-on lets the menu run as an unattended display without the
        // status bar or sleep interrupting it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_welcome_menu);
        welcomeText = findViewById(R.id.welcome);
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(WelcomeMenu.this);
        // An empty string is the default for both keys, so a first launch keeps the layout's own
        // welcome text and orientation.
        final String company = prefs.getString("Company", "");
        final String landtab = prefs.getString("landtab", "");
        if(company.length() != 0){
            welcomeText.setText(company);
        }
        // Length 8 matches the value "portrait" that the settings Save handler writes to landtab;
        // "landscape" (9) or "none" (4) leave the orientation unchanged here.
        if (landtab.length() == 8){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ImageButton settings = findViewById(R.id.start);
        // Each button only delegates to one method below; all the dialog and preference logic
        // lives in those methods.
        settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playerSettings(context);
            }
        });
        ImageButton securepress = findViewById(R.id.secure);
        securepress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                securepress(context);
            }
        });
        ImageButton companyinfo = findViewById(R.id.infocomp);
        companyinfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                companyinfo(context);
            }
        });
        ImageButton start = findViewById(R.id.presstart);
        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startpres();
            }
        });
        ImageButton exit = findViewById(R.id.exitme);
        exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exit();
            }
        });
    }

    @SuppressLint("InflateParams")
    public void playerSettings(final Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(WelcomeMenu.this);
        final SharedPreferences.Editor editor = prefs.edit();
        // The navigation bar height is looked up by its framework resource name; if the resource
        // is absent, the identifier is 0 and the extra height stays 0.
        int navBarHeight = 0;
        int navBarHeightResource = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (navBarHeightResource > 0){
            navBarHeight = getResources().getDimensionPixelSize(navBarHeightResource);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The width of the device
        int width = metrics.widthPixels;
        // Non-standard heights get the navigation bar height added
        int height = metrics.heightPixels;
        // The displayed height excludes the navigation bar, so for other sizes it is added back;
        // for example, 1200 pixels with a 48-pixel bar shows as 1248, while 1080 is shown
        // unchanged.
        if (height != 720 && height != 1080 && height !=1920 && height != 1280) {
            height = height+navBarHeight;
        }else{
            height =  metrics.heightPixels;
        }
        final String side = prefs.getString("Side", "");
        final String landtab = prefs.getString("landtab", "");
        final String web = prefs.getString("web", "");

        // Defaults are written when a key is empty, so the length checks below always see a known
        // value on first run: Side and landtab become "landscape" and web becomes "web01".
        if (side.length() == 0) {
            editor.putString("Side", "landscape");
            editor.apply();
            Log.d("change", "landscape");
        }
        if (landtab.length() == 0) {
            editor.putString("landtab", "landscape");
            editor.apply();
            Log.d("change", "landscape");
        }
        if (web.length() == 0) {
            editor.putString("web", "web01");
            editor.apply();
        }
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.server_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        serverInput = promptView.findViewById(R.id.editServer);
        TextView resolution = promptView.findViewById(R.id.resolutiontxt);
        resolution.setText(width + " x " + height);
        final CheckBox start = promptView.findViewById(R.id.startup);
        final CheckBox landscape = promptView.findViewById(R.id.landtab);
        final CheckBox portrait = promptView.findViewById(R.id.porttab);
        final CheckBox rootit1 = promptView.findViewById(R.id.portmini);
        final CheckBox rootit2 = promptView.findViewById(R.id.portroot);
        final CheckBox disnav = promptView.findViewById(R.id.disnavcheck);
        // These are read again after the defaults because apply() updates the in-memory
        // preferences at once; on a first run, port is already "landscape" here.
        final String port = prefs.getString("landtab", "");
        final String rooted = prefs.getString("Side", "");
        // landtab is tested before Side. When a root mode stored landtab as "none" (length 4), the
        // test falls through to Side, where "portrait" (8) selects rootit1 and "port" (4) selects
        // rootit2.
        if(port.length() == 9){
            landscape.setChecked(true);
        } else if (port.length() == 8){
            portrait.setChecked(true);
            landscape.setChecked(false);
        } else if (rooted.length() == 8){
            rootit1.setChecked(true);
            landscape.setChecked(false);
        } else if (rooted.length() == 4){
            rootit2.setChecked(true);
            landscape.setChecked(false);
        }
        // The four orientation boxes act as a radio group: checking one clears the others, and if
        // the last checked one is cleared, landscape is re-checked, so exactly one stays selected.
        landscape.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton checkboxEnable, boolean isChecked){
                if (landscape.isChecked()){
                    portrait.setChecked(false);
                    rootit1.setChecked(false);
                    rootit2.setChecked(false);
                    // Landscape and portrait are previewed immediately by changing the activity
                    // orientation, before Save is pressed.
                    WelcomeMenu.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                if(portrait.isChecked()== false && rootit1.isChecked()== false
                        && rootit2.isChecked()== false && landscape.isChecked()== false) {
                    landscape.setChecked(true);
                }
            }
        });
        portrait.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton checkboxEnable, boolean isChecked){
                if (portrait.isChecked()){
                    landscape.setChecked(false);
                    rootit1.setChecked(false);
                    rootit2.setChecked(false);
                    WelcomeMenu.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    Log.d("change","port");
                }
                if(rootit1.isChecked() == false && portrait.isChecked() == false
                        && landscape.isChecked() == false && rootit2.isChecked() == false) {
                    landscape.setChecked(true);
                }
            }
        });
        // The two root modes change nothing while the dialog is open; they only take effect
        // through the build.prop edit made on Save.
        rootit1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton checkboxEnable, boolean isChecked){
                if (rootit1.isChecked()){
                    portrait.setChecked(false);
                    landscape.setChecked(false);
                    rootit2.setChecked(false);
                }
                if(rootit1.isChecked() == false && portrait.isChecked() == false
                        && landscape.isChecked() == false && rootit2.isChecked() == false) {
                    landscape.setChecked(true);
                }
            }
        });
        rootit2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton checkboxEnable, boolean isChecked){
                if (rootit2.isChecked()){
                    portrait.setChecked(false);
                    landscape.setChecked(false);
                    rootit1.setChecked(false);
                }
                if(rootit1.isChecked() == false && portrait.isChecked() == false
                        && landscape.isChecked() == false && rootit2.isChecked() == false) {
                    landscape.setChecked(true);
                }
            }
        });


        final String type = prefs.getString("Type", "");
        // A length of 2 matches the "On" that Save writes for the startup box; "Off" (3) leaves it
        // unchecked.
        if (type.length() == 2) {
            start.setChecked(true);
        }
        final String disnavcheck = prefs.getString("disnav","");
        // A length of 4 matches "hide", which is written when the navigation bar was hidden;
        // "showit" (6) or empty leaves the box unchecked.
        if (disnavcheck.length() == 4) {
            disnav.setChecked(true);
        }

        final String server = prefs.getString("welnenor_url", "");
        serverInput.setText(server);

        // The dialog is not cancelable, so it can only be closed through Save or Cancel.
        alertDialogBuilder.setCancelable(false)
                .setTitle(R.string.server_prompt1)
                .setPositiveButton(
                        "Save",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            // The server ID is upper-cased and saved only when it is non-empty and
                            // differs from the stored value; an empty field keeps the old ID
                            // rather than clearing it.
                            String token = serverInput.getText().toString().toUpperCase();
                            if (token.length() != 0 && !token.equals(server)) {
                                editor.putString("welnenor_url",token);
                                editor.putString("welcome", "On");
                                editor.apply();
                            }
                            // Type is written on every save, even when the box was not touched.
                            if (start.isChecked()) {
                                editor.putString("Type", "On");
                                editor.apply();
                            } else {
                                editor.putString("Type", "Off");
                                editor.apply();
                            } if (landscape.isChecked()){
                                String side = prefs.getString("Side", "");
                                if (side.length() == 4 || side.length() == 8) {
                                    editor.putString("Change", "Yes");
                                    editor.putString("Side", "landscape");
                                    editor.apply();
                                    landscape();
                                }
                                editor.putString("landtab", "landscape");
                                editor.apply();
                                WelcomeMenu.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }if (portrait.isChecked()){
                                Log.d("change","port");
                                editor.putString("landtab", "portrait");
                                // Clearing Side marks that no root mode is active, so a later
                                // landscape save skips the build.prop rewrite.
                                editor.putString("Side","");
                                editor.apply();
                                WelcomeMenu.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }if (rootit1.isChecked()){
                                // Side must be applied before portrait() runs, because portrait()
                                // reads it to choose the rotation: "portrait" gives 0 and "port"
                                // gives 180.
                                editor.putString("Change", "Yes");
                                editor.putString("landtab", "none");
                                editor.putString("Side", "portrait");
                                editor.apply();
                                portrait();
                            }if (rootit2.isChecked()){
                                editor.putString("Change", "Yes");
                                editor.putString("landtab", "none");
                                editor.putString("Side", "port");
                                editor.apply();
                                portrait();
                            }if (disnav.isChecked()){
                                // "hide" is recorded only when the stored value is empty or
                                // "showit" (6), but the su command runs on every save while the
                                // box is checked.
                                String disnavcheck = prefs.getString("disnav", "");
                                if (disnavcheck.length() == 0 || disnavcheck.length() == 6) {
                                    editor.putString("disnav","hide");
                                    editor.apply();
                                }
                                // Hide the system UI (requires root)
                                try{
                                    Process p = Runtime.getRuntime().exec(new String[] {"su", "-c", "service call activity 42 s16 com.android.systemui"});
                                    p.waitFor();
                                }
                                catch(Exception err){
                                    Log.d("Error",err.toString());

                                } }else if (!disnav.isChecked()) {
                                String disnavcheck = prefs.getString("disnav", "");
                                // Only a stored "hide" restarts the system UI service; "showit" is
                                // then recorded, so the length-6 check above accepts it the next
                                // time the box is checked.
                                if (disnavcheck.length() == 4) {
                                    // Restart the system UI (requires root)
                                    try{
                                        Process p = Runtime.getRuntime().exec(new String[] {"su", "-c", "LD_LIBRARY_PATH=/vendor/lib:/system/lib am startservice -n com.android.systemui/.SystemUIService"});
                                        p.waitFor();
                                        editor.putString("disnav", "showit");
                                        editor.apply();
                                    }
                                    catch(Exception err){
                                        Log.d("Error",err.toString());
                                    }
                                }
                            }
                            // "Yes" has length 3. portlandchange resets Change to "No" and builds
                            // restartDialog, so it must run before restartDialog.show().
                            final String change = prefs.getString("Change", "");
                            if(change.length() == 3) {
                                portlandchange(context);
                                restartDialog.show();
                            }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Feeds commands to a root shell through its stdin. It remounts /system read-write, keeps a
     * copy of build.prop in the files directory for restore(), and makes a temp copy owned by the
     * app's uid with mode 600, so Properties can read and rewrite it without root. The final exit
     * lets waitFor() return.
     */
    public void backupBuildProp() {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("mount -o rw,remount -t yaffs2 /dev/block/mtdblock0 /system" + "\n");
            os.writeBytes("cp -f /system/build.prop " + getFilesDir().getAbsolutePath() + "/build.prop.bak" + "\n");
            String tempPath = buildPropTempFile().getAbsolutePath();
            os.writeBytes("cp -f /system/build.prop " + tempPath + "\n");
            os.writeBytes("chown " + android.os.Process.myUid() + " " + tempPath + "\n");
            os.writeBytes("chmod 600 " + tempPath + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            process.destroy();

        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
    }

    /**
     * Returns the same path on every call, so backupBuildProp, portrait and landscape all work on
     * one temp file.
     */
    private File buildPropTempFile() {
        return new File(getFilesDir(), "build.prop.temp");
    }

    /**
     * Rewrites the temp copy with a portrait hwrotation and installs it. If the temp file cannot
     * be read, it returns before copyToSystem, so /system is left untouched.
     */
    public void portrait(){
        backupBuildProp();
        tempBuildProp = buildPropTempFile();
        Properties editable = new Properties();
        try {
            FileInputStream propFile = new FileInputStream(tempBuildProp);
            editable.load(propFile);
            propFile.close();
        } catch (Exception e) {
            Log.d("Error", e.toString());
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String rooted = prefs.getString("Side","");
        // A Side of length 4 means "port" and gives 180; any other value, including "portrait",
        // gives 0.
        if (rooted.length()==4) {
            editable.setProperty("ro.sf.hwrotation", "180");
        } else {
            editable.setProperty("ro.sf.hwrotation", "0");
        }
        try {
            FileOutputStream propFileOut = new FileOutputStream(tempBuildProp);
            // Properties.store rewrites the whole file in its own key=value format, so the
            // original comments and line order are not kept.
            editable.store(propFileOut, null);
            propFileOut.close();
            copyToSystem();
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
    }
    /**
     * Same steps as portrait(), but the rotation is always 270 regardless of Side.
     */
    public void landscape() {
        backupBuildProp();
        tempBuildProp = buildPropTempFile();
        Properties editable = new Properties();
        try {
            FileInputStream propFile = new FileInputStream(tempBuildProp);
            editable.load(propFile);
            propFile.close();
        } catch (IOException e) {
            Log.d("Error", e.toString());
            return;
        }
        editable.setProperty("ro.sf.hwrotation", "270");
        try {
            FileOutputStream propFileOut = new FileOutputStream(tempBuildProp);
            editable.store(propFileOut, null);
            propFileOut.close();
            copyToSystem();
        } catch (IOException e) {
            Log.d("Error", e.toString());
        }
    }

    /**
     * Moves the live build.prop to build.prop.bak inside /system, then copies the edited temp file
     * over it and sets mode 755; tempBuildProp is turned into its path by string concatenation.
     */
    public void copyToSystem () {

        Process process = null;
        DataOutputStream os = null;

        // Replace /system/build.prop with the edited temp copy (requires root)
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("mount -o remount,rw -t yaffs2 /dev/block/mtdblock0 /system"+"\n");
            os.writeBytes("mv -f /system/build.prop /system/build.prop.bak"+"\n");
            os.writeBytes("busybox cp -f "+tempBuildProp+" /system/build.prop"+"\n");
            os.writeBytes("chmod 755 /system/build.prop"+"\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (Exception e) {
            Log.d("Error", e.toString());
        } finally {
            try {
                if(os!=null) {
                    os.close();
                }
                process.destroy();
            } catch (Exception e) {
                Log.d("Error", e.toString());
            }
        }
    }
    /**
     * Called when a build.prop change is declined. It flips Side, so a root mode (length 8 or 4)
     * becomes "landscape" and anything else becomes "portrait", then copies the backup taken by
     * the last backupBuildProp call back into /system.
     */
    public void restore () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        String rooted = prefs.getString("Side", "");
        if (rooted.length() == 8 || rooted.length() == 4) {
            editor.putString("Side", "landscape");
            editor.apply();
        } else {
            editor.putString("Side", "portrait");
            editor.apply();
        }
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("mount -o remount,rw -t yaffs2 /dev/block/mtdblock0 /system" + "\n");
            os.writeBytes("busybox cp -f " + getFilesDir().getAbsolutePath() + "/build.prop.bak /system/build.prop" + "\n");
            os.writeBytes("chmod 755 /system/build.prop" + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            process.destroy();
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
    }


    @SuppressLint("InflateParams")
    public void portlandchange(final Context context){
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Change", "No");
        editor.apply();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater.inflate(R.layout.restart_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setMessage("**Yes will restart device and app.** "+"\n"+"**No will restore your default orientation.** ");
        alertDialogBuilder.setCancelable(false)
                .setTitle(R.string.restart_prompt)
                .setPositiveButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                restore();
                                dialog.cancel();
                            }
                        })
                .setNegativeButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // restart=yes is stored before the reboot command so it is already
                                // persisted when the device goes down.
                                editor.putString("restart", "yes");
                                editor.apply();
                                Process proc;
                                OutputStream os;
                                try {
                                    proc = Runtime.getRuntime().exec("su");
                                    os = proc.getOutputStream();
                                    // The reboot command is written to the root shell without
                                    // waiting for the process; the dialog is cancelled right
                                    // after.
                                    os.write("reboot\n\r".getBytes());
                                    os.flush();
                                } catch (Exception e) {
                                    Log.d("Error", e.toString());
                                }
                                dialog.cancel();
                            }
                        });
        restartDialog = alertDialogBuilder.create();
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    @SuppressWarnings("deprecation")
    public void companyinfo(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(WelcomeMenu.this);
        final SharedPreferences.Editor editor = prefs.edit();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater.inflate(R.layout.company, null);
        companyInput = promptView.findViewById(R.id.company);
        final String company = prefs.getString("Company", "");
        companyInput.setText(company);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false)
                .setTitle(R.string.compinfo)
                .setPositiveButton("Save",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String compnew = companyInput.getText().toString();
                                editor.putString("Company", compnew);
                                editor.apply();
                                welcomeText.setText(compnew);
                                dialog.cancel();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        compDialog = alertDialogBuilder.create();
        compDialog.show();
    }
    public void startpres(){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(WelcomeMenu.this);
        String server = prefs.getString("welnenor_url", "");
        final String web = prefs.getString("web", "");
        // The web choice is copied into MainActivity's static web field before the player screen
        // starts.
        MainActivity.web = web;
        // Without a server ID, a toast is shown and the menu stays open; otherwise WebviewDevice
        // starts and finish() removes this menu from the back stack.
        if(server.length() == 0){
            Toast.makeText(getApplicationContext(),"ID is not correct. Please Check ID under player settings.", Toast.LENGTH_LONG).show();
        }
        else {
            Intent intent = new Intent(getApplicationContext(), WebviewDevice.class);
            startActivity(intent);
            finish();
        }
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    public void securepress(final Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(WelcomeMenu.this);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater.inflate(R.layout.security, null);
        final CheckBox secure = promptView.findViewById(R.id.secureenable);
        final EditText securenumber = promptView.findViewById(R.id.securetext);
        final EditText securenumber2 = promptView.findViewById(R.id.securetext2);
        final TextView errormes = promptView.findViewById(R.id.errormes);
        if(secerror){
            secure.setChecked(true);
            errormes.setText("* The Numbers Don't Match or Length is not Correct!");
        }
        final String secureNo = prefs.getString("securecode", "");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptView);
        // A stored code only pre-checks the box; the fields stay empty, so saving while checked
        // always requires typing the code twice again.
        if(secureNo.length() != 0){
            secure.setChecked(true);
        }
        alertDialogBuilder.setCancelable(false)
                .setTitle("Security")
                .setPositiveButton("Save",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (secure.isChecked()) {
                                    String code = securenumber.getText().toString();
                                    String repeatedCode = securenumber2.getText().toString();
                                    // Both entries must be 4 to 10 characters long and equal. For
                                    // example, "1234"/"1234" is saved, while "123"/"123" and
                                    // "12345"/"12346" both reopen the dialog with the error.
                                    if(code.length() >= 4 && code.length() <= 10
                                            && repeatedCode.length() >= 4 && repeatedCode.length() <= 10
                                            && code.equals(repeatedCode)){
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("securecode", code);
                                        editor.apply();
                                        errormes.setText("");
                                        secerror = false;
                                        dialog.cancel();
                                    }
                                    else{
                                        secerror = true;
                                        securepress(context);
                                    }
                                } else {
                                    // Unchecking the box stores an empty code; commit() writes it
                                    // synchronously before the dialog closes.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("securecode", "");
                                    editor.commit();
                                    secerror = false;
                                    dialog.cancel();
                                }

                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel clears the error flag, so the next time the dialog opens
                                // it starts without the error text.
                                secerror = false;
                                dialog.cancel();
                            }
                        });
        securityDialog = alertDialogBuilder.create();
        securityDialog.show();
    }
    /**
     * Ends the whole process. If the navigation bar was hidden ("hide", length 4), the system UI
     * service is restarted first so the bar returns, and any failure is shown as a toast.
     */
    public void exit() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(WelcomeMenu.this);
        final String disnavcheck = prefs.getString("disnav","");
        if (disnavcheck.length() == 4) {
            try{
                Process p = Runtime.getRuntime().exec(new String[] {"su", "-c", "LD_LIBRARY_PATH=/vendor/lib:/system/lib am startservice -n com.android.systemui/.SystemUIService"});
                p.waitFor();
            }
            catch(Exception err){
                Toast.makeText(getApplicationContext(), err.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        System.exit(2);
    }


    @Override
    public void onBackPressed() {
        //no backbutton
    }
}
