/*
 * Runs a minimal HTTP server on port 8085 on this one thread. run accepts a socket, lets serve
 * read only the request line, and closes the socket afterwards, so a client reads the answer until
 * the connection ends. The path is either a command, which only sets a static flag, or a file name
 * looked up through cache.cachedFile and sent back after HttpUtils headers.
 */
package com.welnenor.riseplayer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;

// Serves the cached files on port 8085 and takes the restart and reboot commands
public class ServerThread extends Thread {

    /**
     * Set to true by /restart and /reboot; nothing in this class sets them back to false.
     */
    static boolean RESTART;
    static boolean REBOOT;

    @Override
    public void run() {
        try {
            // If the port is already bound, this constructor throws, and the thread only logs the
            // error and ends.
            ServerSocket servsock = new ServerSocket(8085);
            for (;;) {
                // Connections are handled one by one, so the next accept waits until the current
                // answer has been sent.
                Socket sock = servsock.accept();
                try {
                    serve(sock);
                } catch (Exception e) {
                    Log.d("Error", e.toString());
                }
                sock.close();
            }
        } catch (IOException e) {
            Log.d("Error", e.toString());
        }
    }

    private void serve(Socket sock) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
        PrintStream out = new PrintStream(sock.getOutputStream());
        // "GET /name HTTP/1.1"
        String name = URLDecoder.decode(in.readLine().split(" ")[1].substring(1), "UTF-8");
        // name is the path without its leading slash, URL-decoded: "/my%20clip.mp4" gives "my
        // clip.mp4", and a '+' also decodes to a space.
        if (name.equals("restart")) {
            RESTART = true;
            HttpUtils.printHeader_ResponseCode("200 OK", out, true);
        } else if (name.equals("reboot")) {
            REBOOT = true;
            HttpUtils.printHeader_ResponseCode("200 OK", out, true);
        } else {
            File file = cache.cachedFile(name);
            if (file == null || !file.isFile()) {
                HttpUtils.printHeader_ResponseCode("404 Not Found", out, true);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(name);
            HttpUtils.printHeadersCommon(out, type == null ? "application/octet-stream" : type, (int) file.length());
            FileInputStream input = new FileInputStream(file);
            byte data[] = new byte[4048];
            int count;
            while ((count = input.read(data)) != -1) {
                out.write(data, 0, count);
            }
            input.close();
            out.flush();
        }
    }
}
