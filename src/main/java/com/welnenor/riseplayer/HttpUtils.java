/*
 * Writes raw HTTP/1.1 responses to a PrintStream: printStatus emits the status line plus the Date,
 * Server and CORS headers, each ended by cache.EOL through printLine. A caller either sends a
 * whole empty reply with printHeader_ResponseCode, or calls printHeadersCommon and then printBody,
 * because the header method already writes the blank line that ends the header block.
 */
package com.welnenor.riseplayer;

import java.io.PrintStream;
import java.util.Date;

public class HttpUtils {

    // A whole response with this status and no body
    public static void printHeader_ResponseCode(String code, PrintStream out, boolean flush) {
        printStatus(code, out);
        printLine("Content-Length: 0", out);
        out.write(cache.EOL, 0, cache.EOL.length);
        if (flush)
            out.flush();
    }

    // The 200 status line and common headers; the body follows
    public static void printHeadersCommon(PrintStream out, String contentType, int length) {
        printStatus("200 OK", out);
        printLine("Content-Type: " + contentType, out);
        // The length must count the bytes that printBody's print produces in the stream's charset,
        // not the chars of the text.
        printLine("Content-Length: " + length, out);
        out.write(cache.EOL, 0, cache.EOL.length);
    }

    // The body text
    public static void printBody(String text, PrintStream out, boolean flush) {
        out.print(text);
        if (flush)
            out.flush();
    }

    private static void printStatus(String code, PrintStream out) {
        printLine("HTTP/1.1 " + code, out);
        printLine("Date: " + cache.formatDate(new Date()), out);
        printLine("Server: Rise Cache", out);
        printLine("Access-Control-Allow-Origin: *", out);
    }

    private static void printLine(String line, PrintStream out) {
        out.print(line);
        out.write(cache.EOL, 0, cache.EOL.length);
    }
}
