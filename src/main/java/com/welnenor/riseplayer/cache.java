/*
 * Runs a small HTTP server on its own thread, listening on loopback port 9494, which reads only
 * the request line of each connection and branches on its prefix into a ping reply or one of three
 * video handlers. Each video handler decodes the `url` query parameter, maps that URL's last path
 * segment to a file in the shared cache folder through cachedFile, and either answers at once with
 * a localhost:8085 address for the stored file or first downloads it with getSaveFile or
 * getTempFile. cacheit must run before any request, because it sets the static folder that
 * cachedFile reads and then starts the thread. Status lines and headers come either from HttpUtils
 * or are printed by hand, with formatDate supplying GMT dates.
 */
package com.welnenor.riseplayer;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A thread that serves one connection at a time: each accepted socket is fully handled, including
 * any download, before the next accept.
 */
public class cache extends Thread {

    /**
     * Cache folder shared by all instances, set by cacheit and read by cachedFile; it must be
     * non-null before the first request reaches cachedFile.
     */
    public static File cache;
    /**
     * CRLF line ending required between HTTP header lines; writing it twice in a row ends the
     * header block.
     */
    static final byte[] EOL = {'\r', '\n'};

    /**
     * Starts the thread after storing the folder, so run never sees an unset cache; Thread.start
     * allows only one call, so a second call on the same object throws.
     */
    public void cacheit(File folder){
        cache = folder;
        start();
    }

    @Override
    public void run() {
        String trimmedInput;
        String line;
        try {
        ServerSocket servsock = new ServerSocket(9494, 50, InetAddress.getByName("127.0.0.1"));
        for (;;) {
            Socket sock = servsock.accept();
            try {
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            PrintStream out = new PrintStream(sock.getOutputStream());

            // A client that closes without sending a line makes readLine return null, and the
            // resulting exception falls to the inner catch, which closes that socket.
            line = in.readLine();
            // For "GET /ping HTTP/1.1", substring(5) drops "GET /" and leaves "ping HTTP/1.1", so
            // the prefix checks below test the path without its leading slash.
            if (line.startsWith("GET"))
            trimmedInput = line.substring(5);
            else 
                    trimmedInput = line;

            String url = "";
            // A HEAD request skips the GET branch, so "HEAD /" is stripped here instead, six
            // characters, leaving the same path form as for GET.
            if (trimmedInput.startsWith("HEAD"))
                    trimmedInput = trimmedInput.substring(6);

                // The four prefixes start with different characters, so at most one flag is true
                // per request; if none matches, nothing is written and the socket is just closed.
                boolean ping = trimmedInput.startsWith("ping");
                boolean videowid = trimmedInput.startsWith("videowid");
                boolean justlinks = trimmedInput.startsWith("?url");
                boolean chromebrowser = trimmedInput.startsWith("cb");

                // Parses the whole request line minus the protocol suffix, so "GET
                // /?url=abc&callback=f HTTP/1.1" yields url=abc and callback=f, values still
                // percent-encoded.
                Map<String, String> params = getQueryMap(line.replace(" HTTP/1.1", ""));

                if (ping == true) {
                    //JSONP callback
                    String jsonp= params.get("callback");

                    // Without a callback the reply is a bare 200; with callback "f" the body is
                    // the JavaScript "f()", with Content-Length set to its length.
                    if (jsonp == null || jsonp.isEmpty()) {
                        HttpUtils.printHeader_ResponseCode("200 OK",out,true);
                    }else{
                        jsonp = jsonp + "()";
                        HttpUtils.printHeadersCommon(out, "text/javascript; charset=UTF-8", jsonp.length());
                        out.print(jsonp);
                                            }

                }

                if (videowid == true){

                    String url5 = params.get("url");

                    if (url5 == null)
                        url5 = "";

                    Log.d("hello", url5);

                    String url6 = URLDecoder.decode(url5, "UTF-8");
                    url6 = url6.trim();
                    url6 = url6.replace(" HTTP/1.1","").replace(" ", "%20");

                    url = URLDecoder.decode(url6, "UTF-8");
                    Uri contentUri = Uri.parse(url);
                    String filename=contentUri.getLastPathSegment();

                    // Address of the same file name on port 8085; this class writes files into the
                    // cache folder but does not serve them.
                    String localUrl =  "http://localhost:8085/" + filename;
                    // Null means the name would resolve outside the cache folder; that case takes
                    // the download branch, where getSaveFile throws and a 502 is sent.
                    File video = cachedFile(filename);

                    if (video != null && video.exists()) {

                        URL u = new URL(url);
                        URLConnection c = u.openConnection();
                        c.connect();
                        // Compares the remote size with the cached file's size; getContentLength
                        // gives -1 when the server sends no length, which never equals a file
                        // length and so always forces a fresh download.
                        long contentLength = c.getContentLength();
                        if (c instanceof HttpURLConnection)
                            ((HttpURLConnection) c).disconnect();

                        if (video.length() != contentLength) {

                            Log.d("hello", "download");

                            // getSaveFile returns null after it has written its own 200 reply, and
                            // an error string otherwise, which turns into a 502 here.
                            if (getSaveFile(url, out, localUrl) != null)
                                HttpUtils.printHeader_ResponseCode("502 Bad Gateway", out, true);

                            out.write(EOL);

                        }else {

                            Log.d("hello", localUrl);

                            // File is complete, so the client gets a 200 whose plain-text body is
                            // the local address.
                            HttpUtils.printHeadersCommon(out, "text/plain; charset=UTF-8", localUrl.length());
                            HttpUtils.printBody(localUrl,out,true);

                            out.write(EOL);
                        }

                    }else {
                        Log.d("hello", "download");
                        // Passes url6, which still carries %20 for spaces, to the download.
                        if (getSaveFile(url6, out, localUrl) != null)
                            HttpUtils.printHeader_ResponseCode("502 Bad Gateway", out, true);

                        out.write(EOL);
                    }
                }

                // Like videowid, but a cached file is answered with a redirect and never checked
                // against the remote size.
                if (justlinks == true) {

                    Log.d("hello", "im video");

                    String url5 = params.get("url");

                    if (url5 == null)
                        url5 = "";

                    Log.d("hello", url5);

                    String url6 = URLDecoder.decode(url5, "UTF-8");
                    url6 = url6.trim();
                    url6 = url6.replace(" HTTP/1.1", "").replace(" ", "%20");

                    url = URLDecoder.decode(url6, "UTF-8");
                    Uri contentUri = Uri.parse(url);
                    String filename = contentUri.getLastPathSegment();

                    String localUrl = "http://localhost:8085/" + filename;

                    //check if file is already cached
                    File video = cachedFile(filename);

                    if (video != null && video.exists()) {

                        Date docDate = new Date(video.lastModified());

                        Date hdate = new Date();

                        // Redirect to the local copy; Access-Control-Expose-Headers lets
                        // cross-origin script read Location, and the no-cache headers keep the
                        // client from reusing this reply.
                        out.print("HTTP/1.1 302 found");
                        out.write(EOL);
                        out.print("Date: " + formatDate(hdate));
                        out.write(EOL);
                        out.print("Server: Rise Cache");
                        out.write(EOL);
                        out.print("Access-Control-Expose-Headers: Location");
                        out.write(EOL);
                        out.print("Access-Control-Allow-Origin: *");
                        out.write(EOL);
                        out.print("Last-Modified: " + formatDate(docDate));
                        out.write(EOL);
                        out.print("Cache-Control: no-cache");
                        out.write(EOL);
                        out.print("Pragma: no-cache");
                        out.write(EOL);
                        out.print("Expires: -1");
                        out.write(EOL);
                        // Content-Length counts the characters of localUrl, which is then printed
                        // as the body after the blank line that ends the headers.
                        out.print("Content-Length: " + localUrl.length());
                        out.write(EOL);
                        out.print("Location: " + localUrl);
                        out.write(EOL);
                        out.write(EOL);
                        out.print(localUrl);

                    } else {
                        // On a miss, getTempFile downloads the file and writes either a 200 or a
                        // 302 itself; a non-null return means it failed and a 502 follows.
                        if (getTempFile(url6, out, localUrl) != null)
                            HttpUtils.printHeader_ResponseCode("502 Bad Gateway", out, true);
                    }
                }

                if (chromebrowser == true) {

                    Log.d("hello", "im cb");

                    String url5 = params.get("url");

                    if (url5 == null)
                        url5 = "";

                    String url6 = URLDecoder.decode(url5, "UTF-8");
                    url6 = url6.trim();
                    url6 = url6.replace(" HTTP/1.1", "").replace(" ", "%20");

                    url = URLDecoder.decode(url6, "UTF-8");
                    Uri contentUri = Uri.parse(url);
                    String filename = contentUri.getLastPathSegment();

                    String localUrl = "http://localhost:8085/" + filename;
                    // Address that sends the client back to this server's ?url handler with the
                    // same once-decoded URL.
                    String cacheUrl = "http://localhost:9494/?url=" + url6;

                    //check if file is already cached
                    File video = cachedFile(filename);

                    if (video != null && video.exists()) {

                        Date docDate = new Date(video.lastModified());

                        Date hdate = new Date();

                        // Since && binds before ||, this reads (web length 0 and SDK below
                        // Lollipop) or (web length 5 and SDK below Lollipop); only then the reply
                        // is a 200 pointing at cacheUrl, otherwise a 302 to localUrl.
                        if (MainActivity.web.length() == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || MainActivity.web.length() == 5 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                            Log.d("test", "test number 1");

                            out.print("HTTP/1.1 200 OK");
                            out.write(EOL);
                            out.print("Date: " + formatDate(hdate));
                            out.write(EOL);
                            out.print("Server: Rise Cache");
                            out.write(EOL);
                            out.print("Access-Control-Expose-Headers: Location");
                            out.write(EOL);
                            out.print("Access-Control-Allow-Origin: *");
                            out.write(EOL);
                            out.print("Last-Modified: " + formatDate(docDate));
                            out.write(EOL);
                            out.print("Cache-Control: no-cache");
                            out.write(EOL);
                            out.print("Pragma: no-cache");
                            out.write(EOL);
                            out.print("Expires: -1");
                            out.write(EOL);
                            out.print("Content-Length: " + cacheUrl.length());
                            out.write(EOL);
                            out.print("Location: " + cacheUrl);
                            out.write(EOL);
                            out.write(EOL);
                            out.print(cacheUrl);

                        }else {

                            Log.d("test", "test number 2");

                            out.print("HTTP/1.1 302 found");
                            out.write(EOL);
                            out.print("Date: " + formatDate(hdate));
                            out.write(EOL);
                            out.print("Server: Rise Cache");
                            out.write(EOL);
                            out.print("Access-Control-Expose-Headers: Location");
                            out.write(EOL);
                            out.print("Access-Control-Allow-Origin: *");
                            out.write(EOL);
                            out.print("Last-Modified: " + formatDate(docDate));
                            out.write(EOL);
                            out.print("Cache-Control: no-cache");
                            out.write(EOL);
                            out.print("Pragma: no-cache");
                            out.write(EOL);
                            out.print("Expires: -1");
                            out.write(EOL);
                            out.print("Content-Length: " + localUrl.length());
                            out.write(EOL);
                            out.print("Location: " + localUrl);
                            out.write(EOL);
                            out.write(EOL);
                            out.print(localUrl);
                        }

                    } else {
                        if (getTempFile(url6, out, localUrl) != null)
                            HttpUtils.printHeader_ResponseCode("502 Bad Gateway", out, true);
                    }
                }
                // Normal path closes both streams and the socket; an exception anywhere above only
                // closes the socket before the loop accepts the next client.
                in.close();
                out.close();
                sock.close();
            } catch (Exception e) {
                sock.close();
            }
        }

        } catch (Exception e) {
        }
    }

    /**
     * Splits the text after the first '?' on '&' and each pair on the first '=', so "a=b=c" keeps
     * value "b=c"; pairs without '=' are dropped, a repeated key keeps its last value, and no '?'
     * or a trailing '?' gives an empty map.
     */
    static Map<String, String> getQueryMap(String query)
    {
        String[] params = null;

        int x = query.indexOf('?');

        if (x > -1) {
            if (x + 1 < query.length()) {
                query = query.substring(x + 1).trim();

                params  = query.split("&");

            }
        }

        Map<String, String> map = new HashMap<String, String>();
        if (params != null) {
            for (String param : params)
            {
                String[] p = param.split("=", 2);
                if (p.length == 2)
                    map.put(p[0], p[1]);
            }
        }
        return map;
    }


    /**
     * Downloads url into the cache folder, then writes a 200 whose body is localUrl; returns null
     * on success, or a message when the status is not 200 or any step throws.
     */
    public  String getSaveFile( String url,PrintStream out, String localUrl)
    {
        InputStream input = null;
        FileOutputStream output = null;
        File file = null;
        HttpURLConnection con = null;
        try
        {
            URL u = new URL(url);

            con = (HttpURLConnection) u.openConnection();

            con.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
            {

                // Decodes the URL once more before taking the last segment, so the saved name
                // matches the name the caller looked up.
                String url6 = URLDecoder.decode(url, "UTF-8");

                Uri contentUri = Uri.parse(url6);
                String filename=contentUri.getLastPathSegment();

                // download the file
                input = con.getInputStream();

                file = cachedFile(filename);
                if (file == null)
                    throw new IOException("File name outside cache folder");

                output = new FileOutputStream(file);
                // Copies in 4048-byte chunks until read returns -1; the whole body is stored
                // before any reply is written.
                byte data[] = new byte[4048];
                int count;
                while ((count = input.read(data)) != -1)
                {
                    output.write(data, 0, count);
                }

                HttpUtils.printHeadersCommon(out, "text/plain; charset=UTF-8", localUrl.length());
                HttpUtils.printBody(localUrl,out,true);
                input.close();

                output.close();

            }
            else
            {
                return "Server returned HTTP ";
            }
        }
        catch (Exception e)
        {
            // Any failure removes the partly written file so a truncated copy is not later served
            // as cached.
            discard(output, file);
            return e.toString();
        }
        finally
        {
            // Runs on every path, including the early return for a non-200 status.
            if (con != null)
                con.disconnect();


        }


        return null;

    }

    /**
     * Same download as getSaveFile, but the reply is written here by hand as a redirect-style
     * response naming localUrl; returns null on success, a message otherwise.
     */
    public String getTempFile(String url, PrintStream out, String localUrl) {
        InputStream input = null;
        FileOutputStream output = null;
        File file = null;
        HttpURLConnection con = null;
        try {
            URL u = new URL(url);

            con = (HttpURLConnection) u.openConnection();

            con.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

                String url6 = URLDecoder.decode(url, "UTF-8");

                Uri contentUri = Uri.parse(url6);
                String filename = contentUri.getLastPathSegment();

                // download the file
                input = con.getInputStream();

                file = cachedFile(filename);
                if (file == null)
                    throw new IOException("File name outside cache folder");

                output = new FileOutputStream(file);
                byte data[] = new byte[4048];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                input.close();
                output.close();

                // One timestamp serves as both Date and Last-Modified, since the file was just
                // written.
                Date hdate = new Date();

                // Same version and web-length test as the cb handler; the two branches differ only
                // in the status line, 200 or 302, and both point Location at localUrl.
                if (MainActivity.web.length() == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || MainActivity.web.length() == 5 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    out.print("HTTP/1.1 200 OK");
                    out.write(EOL);
                    out.print("Date: " + formatDate(hdate));
                    out.write(EOL);
                    out.print("Server: Rise Cache");
                    out.write(EOL);
                    out.print("Access-Control-Expose-Headers: Location");
                    out.write(EOL);
                    out.print("Access-Control-Allow-Origin: *");
                    out.write(EOL);
                    out.print("Last-Modified: " + formatDate(hdate));
                    out.write(EOL);
                    out.print("Cache-Control: no-cache");
                    out.write(EOL);
                    out.print("Pragma: no-cache");
                    out.write(EOL);
                    out.print("Expires: -1");
                    out.write(EOL);
                    out.print("Content-Length: " + localUrl.length());
                    out.write(EOL);
                    out.print("Location: " + localUrl);
                    out.write(EOL);
                    out.write(EOL);
                    out.print(localUrl);
                } else {
                    out.print("HTTP/1.1 302 found");
                    out.write(EOL);
                    out.print("Date: " + formatDate(hdate));
                    out.write(EOL);
                    out.print("Server: Rise Cache");
                    out.write(EOL);
                    out.print("Access-Control-Expose-Headers: Location");
                    out.write(EOL);
                    out.print("Access-Control-Allow-Origin: *");
                    out.write(EOL);
                    out.print("Last-Modified: " + formatDate(hdate));
                    out.write(EOL);
                    out.print("Cache-Control: no-cache");
                    out.write(EOL);
                    out.print("Pragma: no-cache");
                    out.write(EOL);
                    out.print("Expires: -1");
                    out.write(EOL);
                    out.print("Content-Length: " + localUrl.length());
                    out.write(EOL);
                    out.print("Location: " + localUrl);
                    out.write(EOL);
                    out.write(EOL);
                    out.print(localUrl);
                }
            } else {
                return "Server returned HTTP ";

            }
        } catch (Exception e) {
            // Also runs if the response write fails after the file is saved, so the new file is
            // deleted and the caller adds a 502.
            discard(output, file);
            return e.toString();

        } finally {
            if (con != null)
                con.disconnect();
        }
        return null;
    }

    // A download that failed leaves no part of the file in the cache
    private static void discard(FileOutputStream output, File file) {
        // Closing first releases the stream before the delete; a close error is ignored so the
        // delete still runs.
        try {
            if (output != null)
                output.close();
        } catch (IOException e) {
        }
        // File is null when the failure came before cachedFile, such as a connection error, so
        // nothing is deleted.
        if (file != null)
            file.delete();
    }

    /**
     * Resolves both paths canonically, so ".." and symbolic links are followed before comparing;
     * with cache /data/c, "../x" becomes /data/x and yields null.
     */
    static File cachedFile(String filename) throws IOException {
        File base = cache.getCanonicalFile();
        File file = new File(base, filename).getCanonicalFile();
        // Requiring the base plus a separator rejects a sibling such as /data/cx, and also a name
        // like "." that resolves to the folder itself.
        if (!file.getPath().startsWith(base.getPath() + File.separator))
            return null;
        return file;
    }

    /**
     * Builds the HTTP date form, a weekday name, two-digit day, month abbreviation, four-digit
     * year, 24-hour time and "GMT", with a new formatter for each call.
     */
    public static String formatDate(Date date){

        // Locale.US keeps the day and month names in English whatever the device language is.
        SimpleDateFormat format = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
