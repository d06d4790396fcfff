/*
 * Runs a minimal HTTP/1.1 server inside the activity so that a browser on the local network can
 * push files or a short text payload to the device. startServer binds the first free port in
 * PORTS, shows the URL, and starts acceptLoop on a background thread. Each accepted socket goes to
 * handle on its own thread, which parses the request line and headers and then calls receiveText,
 * receiveFile or sendLandingPage. The running flag, the server socket and the clients set are
 * shared between the UI thread and these workers; stopServer closes the sockets so that blocked
 * accept and read calls end.
 */
package com.c.launcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Receives files and text from a browser on the same network. A tiny HTTP
 * server serves {@code transfer.html}, accepts uploads on {@code /upload}
 * (saved under {@code CDeskTransfer}) and text on {@code /text} (stored in
 * shared preferences). The address is shown as text and as a QR code.
 *
 * Each connection is handled on its own daemon thread, and client sockets
 * use a read timeout so abandoned connections don't linger.
 */
public class TransferActivity extends Activity {

    /**
     * Candidate ports, tried in order; the first one that binds wins, so the shown URL can change
     * between runs if an earlier port is taken.
     */
    private static final int[] PORTS = new int[] { 8080, 8081, 8088, 8888, 9090 };

    /**
     * Main-looper handler that view updates are posted to, because appendLog and the start/stop
     * callbacks can run on worker threads.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Rolling log buffer, touched only inside Runnables posted to ui, so it needs no lock.
     */
    private final List<String> logLines = new ArrayList<String>();

    private Button btnToggle;
    private TextView tvStatus;
    private TextView tvAddr;
    private TextView tvLog;
    private ScrollView scrollLog;

    /**
     * Volatile because worker threads read it while the UI thread changes it; clearing it ends
     * acceptLoop and stops an upload loop at its next chunk.
     */
    private volatile boolean running = false;
    private ServerSocket server;
    /**
     * Open client sockets, tracked so stopServer can close them and unblock workers stuck in read;
     * each worker removes its own socket when it finishes.
     */
    private final Set<Socket> clients = Collections.synchronizedSet(
            new HashSet<Socket>());

    /**
     * Upload destination, set in onCreate before the toggle button can start the server.
     */
    private File saveDir;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(LangManager.wrap(base));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Screen.apply(this);
        setContentView(R.layout.activity_transfer);
        WPManager.applyToRoot(this, findViewById(R.id.rootTransfer));

        tvStatus = findViewById(R.id.tvStatus);
        tvAddr   = findViewById(R.id.tvAddr);
        tvLog    = findViewById(R.id.tvLog);
        btnToggle= (Button)   findViewById(R.id.btnToggle);
        scrollLog= (ScrollView)findViewById(R.id.scrollLog);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        btnToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (running) stopServer(); else startServer();
            }
        });

        // Uses app-specific external storage and falls back to the internal files dir when
        // getExternalFilesDir returns null.
        File ext = getExternalFilesDir(null);
        String root = (ext != null) ? ext.getAbsolutePath()
                                    : getFilesDir().getAbsolutePath();
        saveDir = new File(root, "CDeskTransfer");
        if (!saveDir.exists()) saveDir.mkdirs();

        tvStatus.setText(R.string.transfer_idle);
        btnToggle.setText(R.string.transfer_start);
    }

    /**
     * Stopping first releases the listening port and client sockets when the activity goes away.
     */
    @Override protected void onDestroy() { stopServer(); super.onDestroy(); }

    /**
     * Callable from any thread: the append, the trim to the last 60 lines and the redraw of the
     * whole log all run on the main thread.
     */
    private void appendLog(final String line) {
        ui.post(new Runnable() { public void run() {
            logLines.add(line);
            while (logLines.size() > 60) logLines.remove(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < logLines.size(); i++) {
                sb.append(logLines.get(i)).append('\n');
            }
            tvLog.setText(sb.toString());
            // The scroll is posted again so that it runs after the TextView has laid out the new
            // text, and so reaches the new bottom.
            scrollLog.post(new Runnable() { public void run() {
                scrollLog.fullScroll(View.FOCUS_DOWN);
            } });
        } });
    }

    /**
     * Runs on the UI thread from the toggle button, so the status text is set directly here.
     */
    private void startServer() {
        if (running) return;
        ServerSocket ss = null;
        int port = -1;
        // An IOException while binding, such as a port already in use, moves on to the next port.
        for (int i = 0; i < PORTS.length; i++) {
            try {
                ss = new ServerSocket(PORTS[i]);
                port = PORTS[i];
                break;
            } catch (IOException e) { ss = null; }
        }
        // Every port in PORTS failed to bind, so the server stays stopped and running stays false.
        if (ss == null) {
            tvStatus.setText(R.string.transfer_port_busy);
            Toast.makeText(this, R.string.transfer_port_busy,
                    Toast.LENGTH_LONG).show();
            return;
        }
        server = ss;
        // Set before the accept thread starts, or acceptLoop would see false and exit at once.
        running = true;
        final String url = "http://" + localIp(this) + ":" + port;
        ui.post(new Runnable() { public void run() {
            tvAddr.setText(url);
            btnToggle.setText(R.string.transfer_stop);
            showQr(url);
        } });
        tvStatus.setText(R.string.transfer_running);
        appendLog(getString(R.string.transfer_log_start) + " " + url);
        appendLog(getString(R.string.transfer_save_to) + " "
            + saveDir.getAbsolutePath());

        // accept blocks, so the loop runs off the UI thread; as a daemon it does not keep the
        // process alive.
        Thread t = new Thread(new Runnable() { public void run() {
            acceptLoop();
        } }, "cdesk-transfer-accept");
        t.setDaemon(true);
        t.start();
    }

    /**
     * running is cleared before the close, so the exception that close makes a blocked accept
     * throw ends acceptLoop; closing the clients unblocks handlers waiting in read.
     */
    private void stopServer() {
        if (!running) return;
        running = false;
        try { if (server != null) server.close(); } catch (IOException e) {}
        server = null;
        closeClients();
        ui.post(new Runnable() { public void run() {
            // Skips the view reset when the call comes from onDestroy while the activity is
            // finishing.
            if (isFinishing()) return;
            btnToggle.setText(R.string.transfer_start);
            tvAddr.setText("");
            tvStatus.setText(R.string.transfer_idle);
            ImageView iv = findViewById(R.id.ivQr);
            TextView  hint = findViewById(R.id.tvQrHint);
            if (iv != null) iv.setVisibility(View.GONE);
            if (hint != null) hint.setVisibility(View.GONE);
        } });
    }

    /**
     * Encodes the URL into a 512x512 ZXing bit matrix with a one-module margin, copies it pixel by
     * pixel into a bitmap (dark for set modules, white otherwise), and then shows the image and
     * its hint.
     */
    private void showQr(String url) {
        try {
            com.google.zxing.qrcode.QRCodeWriter w =
                new com.google.zxing.qrcode.QRCodeWriter();
            java.util.Map<com.google.zxing.EncodeHintType, Object> hints =
                new java.util.HashMap<com.google.zxing.EncodeHintType, Object>();
            hints.put(com.google.zxing.EncodeHintType.MARGIN, 1);
            com.google.zxing.common.BitMatrix m = w.encode(url,
                com.google.zxing.BarcodeFormat.QR_CODE, 512, 512, hints);
            // Sizes the pixel array from the matrix's own width rather than from the requested
            // 512.
            int size = m.getWidth();
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = m.get(x, y)
                        ? 0xFF11131B : 0xFFFFFFFF;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, size, 0, 0, size, size);
            ImageView iv = findViewById(R.id.ivQr);
            TextView  hint = findViewById(R.id.tvQrHint);
            if (iv != null) { iv.setImageBitmap(bmp); iv.setVisibility(View.VISIBLE); }
            if (hint != null) hint.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) { /* ignore — the address text is still shown */ }
    }

    /**
     * Returns a dotted IPv4 string: first from the Wi-Fi connection info, then from the first
     * non-loopback, non-link-local address without a colon (so not IPv6) on any up interface, and
     * otherwise 127.0.0.1.
     */
    static String localIp(Context ctx) {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                int ip = wm.getConnectionInfo().getIpAddress();
                if (ip != 0) {
                    // The int holds the first octet in its low byte; for example 0x1401A8C0 gives
                    // 192.168.1.20.
                    return (ip & 0xFF) + "."
                         + ((ip >> 8) & 0xFF) + "."
                         + ((ip >> 16) & 0xFF) + "."
                         + ((ip >> 24) & 0xFF);
                }
            }
        } catch (Throwable ignored) {}
        try {
            java.util.Enumeration<java.net.NetworkInterface> ifs =
                java.net.NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                java.net.NetworkInterface ni = ifs.nextElement();
                if (!ni.isUp() || ni.isLoopback()) continue;
                java.util.Enumeration<java.net.InetAddress> addrs =
                    ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    java.net.InetAddress a = addrs.nextElement();
                    if (!a.isLoopbackAddress()
                            && !a.isLinkLocalAddress()
                            && a.getHostAddress() != null
                            && a.getHostAddress().indexOf(':') < 0) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (Throwable ignored) {}
        return "127.0.0.1";
    }

    private void closeClients() {
        // Iteration must hold the synchronized set's own monitor, because worker threads add and
        // remove sockets at the same time.
        synchronized (clients) {
            Iterator<Socket> it = clients.iterator();
            while (it.hasNext()) {
                Socket s = it.next();
                try { if (s != null) s.close(); } catch (Throwable ignored) {}
            }
            clients.clear();
        }
    }

    // ---------------- accept + worker ----------------------------------

    private void acceptLoop() {
        // An IOException after stopServer (running false) breaks out; otherwise the loop keeps
        // accepting, and other throwables are also ignored.
        while (running) {
            try {
                final Socket client = server.accept();
                // Registered before the worker starts, so stopServer can close the socket even if
                // the handler has not begun.
                clients.add(client);
                // A read that waits 30 seconds throws SocketTimeoutException, which handle catches
                // before closing the socket.
                client.setSoTimeout(30000);
                Thread t = new Thread(new Runnable() { public void run() {
                    handle(client);
                } }, "cdesk-transfer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException io) {
                if (!running) break;
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Serves one request per connection and then closes the socket, which matches the Connection:
     * close header written in responses.
     */
    private void handle(Socket sock) {
        InputStream in;
        OutputStream out;
        try {
            in  = new BufferedInputStream(sock.getInputStream());
            out = new BufferedOutputStream(sock.getOutputStream());
        } catch (Throwable t) {
            // The streams are unset on this path, so the socket is removed and closed here and not
            // in the finally below.
            clients.remove(sock);
            try { if (sock != null) sock.close(); } catch (Throwable ignored) {}
            return;
        }
        try {
            // -- request line
            String req = readLine(in);
            // EOF before any byte or a request line over 8 KB ends the connection with no
            // response.
            if (req == null) return;
            // A line such as "POST /upload HTTP/1.1" splits into method, path and version; only
            // the first two are used.
            String[] parts = req.split(" ");
            if (parts.length < 2) return;
            final String method = parts[0];
            final String path   = parts[1];

            // -- headers
            long contentLen = -1;
            // Stays empty unless the header value, lowercased, is exactly vod, live or music.
            String xTarget = "";
            String line;
            // Headers end at the blank line; names match case-insensitively, and the value starts
            // after the 15 characters of the name and colon.
            while ((line = readLine(in)) != null) {
                if (line.length() == 0) break;
                String lower = line.toLowerCase();
                if (lower.startsWith("content-length:")) {
                    try {
                        // A value that cannot be parsed leaves -1, which receiveFile treats as
                        // read until EOF and receiveText treats as no body.
                        contentLen = Long.parseLong(line.substring(15).trim());
                    } catch (Throwable ignored) { contentLen = -1; }
                } else if (lower.startsWith("x-cdesk-target:")) {
                    String t = line.substring(15).trim().toLowerCase();
                    if ("vod".equals(t) || "live".equals(t) || "music".equals(t)) xTarget = t;
                }
            }

            // Paths match by prefix, so query strings still route; every other method or path, GET
            // / included, gets the landing page.
            if ("POST".equals(method) && path.startsWith("/text")) {
                receiveText(in, out, contentLen, xTarget);
            } else if ("POST".equals(method) && path.startsWith("/upload")) {
                receiveFile(in, out, contentLen);
            } else {
                sendLandingPage(out);
            }
        } catch (Throwable t) { /* closes quietly below */ }
        finally {
            clients.remove(sock);
            try { out.flush(); } catch (Throwable ignored) {}
            try { if (sock != null) sock.close(); } catch (Throwable ignored) {}
        }
    }

    private void receiveFile(InputStream in, OutputStream out, long len)
            throws IOException {
        // The raw request body is stored under a millisecond-timestamp name; no client-supplied
        // file name is used.
        String name = "upload-" + System.currentTimeMillis() + ".bin";
        File dst = new File(saveDir, name);
        long got = 0;
        FileOutputStream fos = new FileOutputStream(dst);
        byte[] buf = new byte[8192];
        // 接收期间主页显示上传图标，收完或失败都清掉
        MainActivity.showUploadBadge(this, true);
        try {
            // With a known length it reads exactly that many bytes; with -1 it reads until the
            // client closes or the read times out, and it also stops once the server is stopped.
            while (running && (len < 0 || got < len)) {
                int want = buf.length;
                if (len >= 0) {
                    long remain = len - got;
                    // Clamping keeps the loop from reading past the body; for example len=10000
                    // and got=8192 give want=1808.
                    if (remain < want) want = (int) remain;
                }
                int n = in.read(buf, 0, want);
                if (n <= 0) break;
                fos.write(buf, 0, n);
                got += n;
            }
            fos.flush();
        } finally {
            try { fos.close(); } catch (Throwable ignored) {}
            // Cleared in finally, so the badge comes off whether the copy finished or threw.
            MainActivity.showUploadBadge(this, false);
        }
        // Also reached when the loop stopped early, so got can be below Content-Length; the JSON
        // reports the bytes actually written.
        appendLog(human(got) + "  ->  " + name);
        byte[] body = ("{\"ok\":true,\"bytes\":" + got + "}")
            .getBytes("UTF-8");
        writeHeaders(out, 200, "OK", "application/json", body.length);
        out.write(body);
        out.flush();
    }

    /** A URL / playlist sent from the phone: stash it in shared preferences. */
    private void receiveText(InputStream in, OutputStream out, long len,
                             String target) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (len > 0) {
            // Caps the body at 64 KB, and the min keeps the int cast in range; bytes past the cap
            // are left unread.
            byte[] buf = new byte[(int) Math.min(len, 64 * 1024)];
            int got = 0, n;
            while (got < buf.length && (n = in.read(buf, got, buf.length - got)) > 0) got += n;
            sb.append(new String(buf, 0, got, "UTF-8"));
        }
        String payload = sb.toString().trim();
        if (payload.length() > 0) {
            // commit writes synchronously on this worker thread, so the values are stored before
            // the activity launch below is posted.
            getSharedPreferences("cdesk_shell", MODE_PRIVATE)
                  .edit()
                  .putString("pending_src", payload)
                  .putLong("pending_at", System.currentTimeMillis())
                  .putString("pending_target", target == null ? "" : target)
                  .commit();
            // The log preview keeps the first 42 characters plus an ellipsis.
            appendLog(getString(R.string.transfer_addr_received,
                    payload.length() > 42 ? payload.substring(0, 42) + "…" : payload));
            // 指定点播/音乐/直播时打开对应的页面，由它取走 pending_src
            final Class<?> shell = "vod".equals(target) ? VodShellActivity.class
                    : "music".equals(target) ? MusicShellActivity.class
                    : "live".equals(target) ? LiveHomeActivity.class : null;
            // startActivity is posted to the main thread; an empty target only stores the payload.
            if (shell != null) ui.post(new Runnable() { public void run() {
                startActivity(new android.content.Intent(TransferActivity.this, shell)); } });
        }
        // An empty or whitespace-only body still gets a 200 response, with ok set to false.
        String resp = payload.length() > 0 ? "{\"ok\":true}" : "{\"ok\":false}";
        byte[] body = resp.getBytes("UTF-8");
        writeHeaders(out, 200, "OK", "application/json", body.length);
        out.write(body); out.flush();
    }

    private void sendLandingPage(OutputStream out) throws IOException {
        // A missing or unreadable asset falls back to a bare heading with the app name.
        byte[] body = readAsset("transfer.html");
        if (body == null) {
            body = ("<h1>" + getString(R.string.app_name) + "</h1>").getBytes("UTF-8");
        }
        writeHeaders(out, 200, "OK",
                "text/html; charset=utf-8", body.length);
        out.write(body); out.flush();
    }

    private byte[] readAsset(String name) {
        InputStream in = null;
        try {
            in = getAssets().open(name);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } catch (Throwable t) { return null; }
        finally { try { if (in != null) in.close(); } catch (Throwable ignored) {} }
    }

    /**
     * Content-Length must equal the body bytes written next, because the header block ends here
     * with the blank line.
     */
    private void writeHeaders(OutputStream out, int code, String reason,
            String ctype, int length) throws IOException {
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(code).append(' ').append(reason)
         .append("\r\n");
        h.append("Content-Type: ").append(ctype).append("\r\n");
        h.append("Content-Length: ").append(length).append("\r\n");
        h.append("Connection: close\r\n");
        h.append("Cache-Control: no-store\r\n\r\n");
        out.write(h.toString().getBytes("UTF-8"));
    }

    /**
     * Reads one line byte by byte, dropping CR and stopping at LF, so the body stays unread in the
     * stream. Returns null on EOF with nothing read, or once the line passes 8 KB.
     */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c == '\r') continue;
            bos.write(c);
            if (bos.size() > 8 * 1024) return null;
        }
        if (c == -1 && bos.size() == 0) return null;
        return new String(bos.toByteArray(), "UTF-8");
    }

    /**
     * Integer division truncates; for example 1536 gives "1 KB" and 5000000 gives "4 MB".
     */
    private static String human(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        if (bytes < 1024 * 1024 * 1024) return (bytes / (1024 * 1024)) + " MB";
        return (bytes / (1024 * 1024 * 1024)) + " GB";
    }
}
