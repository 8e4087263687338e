package com.welnenor.riseplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Test helper: starts the app as its launcher does, keeps the app's System.exit from ending
// the test JVM, reads what stubs/su was given, and sends requests to the app's servers.
final class App {
    static final List<Integer> exits = new CopyOnWriteArrayList<>();
    static final File SU_LOG = new File("target/su.log");

    static {
        // The app's su must be the stand-in, never the machine's
        if (!System.getenv("PATH").startsWith(new File("stubs").getAbsolutePath()))
            throw new IllegalStateException("stubs/ must come first on PATH: run the tests with mvn");
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    String name = frame.getClassName();
                    if (name.startsWith("com.welnenor.riseplayer.") && !name.startsWith(App.class.getName())) {
                        exits.add(status);
                        throw new SecurityException("exit " + status);
                    }
                }
            }
        });
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    // Starts MainActivity, then the screen that it opens
    static <T extends Activity> T start(Class<T> expected) {
        Robolectric.buildActivity(MainActivity.class).setup();
        return next(expected);
    }

    // Starts the screen that the app opened last
    static <T extends Activity> T next(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static String suLog() {
        try {
            return SU_LOG.exists() ? new String(Files.readAllBytes(SU_LOG.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // The whole answer to "GET path" from the app's server on this port, once it listens
    static String get(int port, String path) throws Exception {
        for (int tries = 0; ; tries++) {
            try (Socket sock = new Socket("127.0.0.1", port)) {
                sock.setSoTimeout(20000);
                OutputStream out = sock.getOutputStream();
                out.write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                InputStream in = sock.getInputStream();
                return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            } catch (java.net.ConnectException e) {
                if (tries == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    // Waits up to 15 s for a watcher thread's work
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
    }
}
