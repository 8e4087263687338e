/*
 * Drives the two servers that MainActivity starts, through App.get on ports 9494 and 8085. A JDK
 * HttpServer on a free loopback port serves the fixed MEDIA bytes for every /media/ name, while
 * dropping makes a one-shot socket that cuts a download short. Tests check that /videowid and
 * /?url= copy media into cache.cache and answer its 8085 address, that 8085 serves those files by
 * decoded name, and that bad or broken requests leave no file and no dead server.
 */
package com.welnenor.riseplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// The cache server on 9494 and the file server on 8085, started by MainActivity;
// the media come from a server on loopback that the test starts
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /**
     * Filled with i*7 cast to a byte, so a shifted or short copy fails the compare; byte 40 holds
     * 280, which wraps to 24.
     */
    static final byte[] MEDIA = new byte[5000];
    static HttpServer media;

    @BeforeClass
    public static void serveMedia() throws Exception {
        for (int i = 0; i < MEDIA.length; i++)
            MEDIA[i] = (byte) (i * 7);
        // Port 0 lets the system pick a free port, which media() reads back.
        media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/media/", exchange -> {
            exchange.sendResponseHeaders(200, MEDIA.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(MEDIA);
            }
        });
        media.start();
    }

    @AfterClass
    public static void stopMedia() {
        media.stop(0);
    }

    @Before
    public void startTheApp() {
        App.start(WelcomeMenu.class);
    }

    private static String media(String name) {
        return "http://127.0.0.1:" + media.getAddress().getPort() + "/media/" + name;
    }

    // A media URL whose server sends part of the file, then drops the connection
    private static String dropping(String name) throws IOException {
        // With a backlog of one, this socket serves only the single request that accept takes.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket listening = server; Socket sock = listening.accept()) {
                sock.getInputStream().read(new byte[1000]);
                OutputStream out = sock.getOutputStream();
                // The header promises all 5000 bytes, but only the first 2000 follow.
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + MEDIA.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(MEDIA, 0, 2000);
                out.flush();
                Thread.sleep(300);
                // Linger on with a timeout of 0 makes the close abortive, a reset instead of a
                // normal end of stream, so the client sees a failed transfer.
                sock.setSoLinger(true, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/media/" + name;
    }

    private static String body(String answer) {
        // Everything after the first blank line; the 4 skips the CRLF CRLF pair.
        return answer.substring(answer.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void ping() throws Exception {
        assertTrue(App.get(9494, "/ping").startsWith("HTTP/1.1 200 OK\r\n"));
        String jsonp = App.get(9494, "/ping?callback=cb");
        assertTrue(jsonp, jsonp.contains("\r\nContent-Type: text/javascript; charset=UTF-8\r\n"));
        assertEquals("cb()", body(jsonp));

        // Only this device reaches it
        String lan = Utils.getIPAddress(true);
        // The device's LAN address must refuse the connection, so the cache server may listen only
        // on loopback.
        try (Socket sock = new Socket(lan, 9494)) {
            fail("port 9494 answers on " + lan);
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void failedRequestsLeaveTheServerUpAndNoPartialFile() throws Exception {
        // Without a url parameter the reply is empty, and the /ping that follows proves the server
        // still answers.
        assertEquals("", App.get(9494, "/videowid"));
        assertTrue(App.get(9494, "/ping").startsWith("HTTP/1.1 200 OK\r\n"));

        // A download cut after 2000 of its 5000 bytes must not leave a file under the media's
        // name, for either request form.
        App.get(9494, "/videowid?url=" + dropping("cut.mp4"));
        assertFalse(new File(cache.cache, "cut.mp4").exists());
        App.get(9494, "/?url=" + dropping("cut.mp3"));
        assertFalse(new File(cache.cache, "cut.mp3").exists());
    }

    @Test
    public void videowidCachesTheFileAndAnswersItsLocalUrl() throws Exception {
        String answer = App.get(9494, "/videowid?url=" + media("clip.mp4"));
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
        assertEquals("http://localhost:8085/clip.mp4", body(answer).trim());
        File cached = new File(cache.cache, "clip.mp4");
        assertArrayEquals(MEDIA, Files.readAllBytes(cached.toPath()));

        // Same size: answered from the cache, not downloaded again
        cached.setLastModified(1000000L);
        // The file's time was set to a fixed old stamp; a second download would rewrite the file
        // and change it.
        assertEquals("http://localhost:8085/clip.mp4", body(App.get(9494, "/videowid?url=" + media("clip.mp4"))).trim());
        assertEquals(1000000L, cached.lastModified());
    }

    @Test
    public void urlRedirectsToTheCachedFile() throws Exception {
        String answer = App.get(9494, "/?url=" + media("song.mp3"));
        assertTrue(answer, answer.startsWith("HTTP/1.1 302 found\r\n"));
        assertTrue(answer, answer.contains("\r\nLocation: http://localhost:8085/song.mp3\r\n"));
        assertTrue(new File(cache.cache, "song.mp3").exists());

        // A path other than / before ?url= gets the same redirect.
        answer = App.get(9494, "/cb?url=" + media("song.mp3"));
        assertTrue(answer, answer.startsWith("HTTP/1.1 302 found\r\n"));
        assertTrue(answer, answer.contains("\r\nLocation: http://localhost:8085/song.mp3\r\n"));
    }

    @Test
    public void fileServerAnswersCachedFilesByName() throws Exception {
        Files.write(new File(cache.cache, "my clip.mp4").toPath(), MEDIA);
        // The space in the name is sent percent-encoded, so the server must decode it to find the
        // file.
        String answer = App.get(8085, "/my%20clip.mp4");
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(answer, answer.contains("\r\nContent-Length: " + MEDIA.length + "\r\n"));
        // ISO-8859-1 maps each byte to one char, so the expected text keeps all 5000 values
        // unchanged.
        assertEquals(new String(MEDIA, StandardCharsets.ISO_8859_1), body(answer));

        assertTrue(App.get(8085, "/missing.mp4").startsWith("HTTP/1.1 404 Not Found\r\n"));
    }
}
