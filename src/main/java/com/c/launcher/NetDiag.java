/*
 * Runs a fixed sequence of network probes against one URL on a freshly started thread and reports
 * every result as a single text line through the caller's Sink. diag parses the URL and picks the
 * port, then calls tlsSupport, dns, tcp and http in that order, and http finishes with clock. Each
 * probe catches its own failures, so one failing step still lets the later steps report. Nothing
 * is shared between calls except the Sink, which is invoked from the worker thread.
 */
package com.c.launcher;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

/** One-shot network diagnosis for a URL: runs sequentially on a
 *  background thread and reports each step as text lines via a callback.
 *
 *  Steps and what they reveal:
 *   tls     -- TLS protocol versions supported by the device
 *   dns     -- resolution ok / addresses
 *   tcp     -- raw TCP connect to host:port (blocked/filtered detection)
 *   http    -- status, content-type, redirect, first body bytes,
 *              server clock vs local clock, TLS handshake failures */
public final class NetDiag {

    /**
     * Called on the worker thread started by diag, never on the caller's thread, once per reported
     * line.
     */
    public interface Sink { void line(String s); }

    private NetDiag() {}

    public static void diag(String url, final Sink sink) {
        if (url == null || url.length() < 6) return;
        final String u = url;
        new Thread(new Runnable() { public void run() {
            try {
                URL url = new URL(u);
                String scheme = url.getProtocol(), host = url.getHost();
                int port = url.getPort() > 0 ? url.getPort()
                        : ("https".equals(scheme) ? 443 : 80);
                sink.line("diag " + scheme + " " + host + ":" + port);
                sink.line("tls " + tlsSupport());
                dns(host, sink);
                tcp(host, port, sink);
                http(url, sink);
            } catch (Throwable t) {
                sink.line("diag failed: " + t.getClass().getSimpleName());
            }
        }}).start();
    }

    /**
     * Keeps only protocol names starting with "TLS" and strips "TLSv", e.g. TLSv1, TLSv1.1,
     * TLSv1.2, SSLv3 gives "1/1.1/1.2". If "1.2" is absent the marker is added, so TLSv1, TLSv1.1
     * gives "1/1.1 (NO TLS1.2)".
     */
    private static String tlsSupport() {
        try {
            String[] ps = SSLContext.getDefault()
                    .getSupportedSSLParameters().getProtocols();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ps.length; i++) {
                if (ps[i].startsWith("TLS")) {
                    if (sb.length() > 0) sb.append('/');
                    sb.append(ps[i].replace("TLSv", ""));
                }
            }
            return sb.toString() + (sb.indexOf("1.2") >= 0 ? "" : " (NO TLS1.2)");
        } catch (Throwable t) { return "unknown"; }
    }

    private static void dns(String host, Sink sink) {
        long t = System.currentTimeMillis();
        try {
            InetAddress[] a = InetAddress.getAllByName(host);
            long ms = System.currentTimeMillis() - t;
            StringBuilder sb = new StringBuilder();
            // Lists at most the first three resolved addresses; the timing covers the whole
            // lookup.
            for (int i = 0; i < a.length && i < 3; i++) {
                if (i > 0) sb.append(',');
                sb.append(a[i].getHostAddress());
            }
            sink.line("dns ok " + ms + "ms " + sb);
        } catch (Throwable t2) {
            sink.line("dns FAILED " + t2.getClass().getSimpleName());
        }
    }

    private static void tcp(String host, int port, Sink sink) {
        Socket s = null; long t = System.currentTimeMillis();
        try {
            s = new Socket();
            // Only a connect with a 6 s timeout; no bytes are sent, and the socket is closed in
            // finally whether or not it connected.
            s.connect(new InetSocketAddress(host, port), 6000);
            sink.line("tcp ok " + (System.currentTimeMillis() - t) + "ms");
        } catch (Throwable t2) {
            sink.line("tcp FAILED " + t2.getClass().getSimpleName());
        } finally {
            if (s != null) try { s.close(); } catch (Throwable x) { /* ignore */ }
        }
    }

    private static void http(URL url, Sink sink) {
        HttpURLConnection c = null; long t = System.currentTimeMillis();
        try {
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "CDesk/1.0");
            // Asks for just the first two bytes; a server that ignores Range still only has two
            // bytes read below.
            c.setRequestProperty("Range", "bytes=0-1");
            // This call opens the connection and performs any TLS handshake, so handshake errors
            // surface here as SSLException.
            int code = c.getResponseCode();
            long ms = System.currentTimeMillis() - t;
            String ct = c.getContentType();
            String loc = c.getHeaderField("Location");
            sink.line("http " + code + " " + ms + "ms " + (ct == null ? "" : ct));
            // With redirects followed, a Location header appears only when the final response
            // still carries one.
            if (loc != null && loc.length() > 0) sink.line("redirect " + shorten(loc));
            // Responses of 400 and above deliver their body through the error stream, which may be
            // null.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) {
                byte[] b = new byte[2];
                int n = in.read(b);
                in.close();
                // A read that hits end of stream returns -1 and is reported as 0 bytes.
                sink.line("bytes " + (n < 0 ? 0 : n));
            }
            clock(c, sink);
        } catch (SSLException ssl) {
            // Caught before the generic handler so TLS failures show their message; a null message
            // becomes "null", then is cut to 90 characters.
            sink.line("http TLS FAILED: " + shorten(String.valueOf(ssl.getMessage())));
        } catch (Throwable t2) {
            sink.line("http FAILED " + t2.getClass().getSimpleName());
        } finally {
            if (c != null) try { c.disconnect(); } catch (Throwable x) { /* ignore */ }
        }
    }

    /** Parse the server Date header and compare with local clock; a skew
     *  of 5 minutes or more can make certificates look expired. */
    private static void clock(HttpURLConnection c, Sink sink) {
        // Locale.US keeps English day and month names parseable on any device locale. Minutes are
        // truncated toward zero: local clock 7 min ahead gives 7 and is reported, 4 min 59 s gives
        // 4 and is not; negative values mean the local clock is behind. Parse failures are dropped
        // silently.
        try {
            String d = c.getHeaderField("Date");
            if (d == null) return;
            SimpleDateFormat f = new SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date server = f.parse(d);
            long diff = (System.currentTimeMillis() - server.getTime()) / 60000L;
            if (Math.abs(diff) >= 5)
                sink.line("clock skew " + diff + "min (cert may look expired)");
        } catch (Throwable ignore) { /* best effort */ }
    }

    private static String shorten(String s) {
        // Null becomes empty; longer than 90 characters keeps the first 90 plus "...".
        return s == null ? "" : (s.length() > 90 ? s.substring(0, 90) + "..." : s);
    }
}
