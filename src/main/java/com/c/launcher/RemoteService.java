/*
 * The phone-remote HUB: a small HTTP server of the app on a free port of every interface, so a
 * phone on the same network reaches it at url() (this device's LAN address, found as
 * TransferActivity finds it). start() asks for the service; the service opens the port on its own
 * thread and makes a fresh random token(), which the home screen's QR carries as /?k=<token>.
 * The page at / is the asset remote.html; /key?code=<Android key code> hands the key to
 * RemoteKeys. A request without the right k is refused (403) and does nothing. stop() closes the
 * port and voids the token.
 */
package com.c.launcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * The instance only launches the server thread; the state is static and volatile so the UI thread
 * can read it, while opening and server are changed under the class lock.
 */
public class RemoteService extends Service {

    // 状态都是静态的：主页与遥控页只问 isRunning / url / token
    private static volatile boolean starting = false;  // 要启动、端口还没开好
    /**
     * Set together with url and token under the lock when the port opens, and cleared with them by
     * close(), so url and token are non-empty while running.
     */
    private static volatile boolean running = false;
    private static volatile String url = "";
    private static volatile String token = "";
    /**
     * Stops a second onStartCommand from launching another thread while the first has not yet set
     * server.
     */
    private static boolean opening = false;             // 开端口的线程已在路上
    private static ServerSocket server;

    public static boolean isRunning() { return running; }
    public static boolean isStarting() { return starting; }
    public static String url() { return url; }
    public static String token() { return token; }

    /** 拉起 HUB；端口在服务自己的线程上打开，其间 isStarting() 为 true。 */
    public static void start(Context c) {
        // Set before startService so a refresh right after shows starting; skipped when already
        // running so a live HUB is not reported as starting.
        if (!running) starting = true;
        c.startService(new Intent(c, RemoteService.class));
    }

    /** 关掉 HUB：端口关闭、口令作废，页面不再应答。 */
    public static void stop(Context c) {
        // Clearing starting first lets a serve thread that is still opening its port see the stop
        // and close that port itself.
        starting = false;
        // Closing here rather than waiting for onDestroy clears running at once.
        close();
        c.stopService(new Intent(c, RemoteService.class));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (RemoteService.class) {
            // A second start while the port is open or opening does nothing.
            if (server != null || opening) return START_NOT_STICKY;
            opening = true;
            // Set here too, so isStarting() covers the opening even when start() did not set it.
            starting = true;
        }
        final Context app = getApplicationContext();
        // accept() blocks, so the loop runs on its own daemon thread and not on the main thread
        // that calls onStartCommand.
        Thread t = new Thread(new Runnable() { public void run() { serve(app); } }, "cdesk-hub");
        t.setDaemon(true);
        t.start();
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() { close(); super.onDestroy(); }

    /**
     * Shares the class lock with serve's publishing block, so a close cannot fall between setting
     * server and setting running.
     */
    private static synchronized void close() {
        running = false;
        url = "";
        token = "";
        // Closing the socket makes the accept() blocked in serve throw, which ends its loop.
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        server = null;
    }

    private static void serve(final Context c) {
        ServerSocket ss;
        try {
            ss = new ServerSocket(0); // 任一空闲端口，所有网卡
        } catch (IOException e) {
            CLog.e("HUB port", e);
            synchronized (RemoteService.class) { opening = false; starting = false; }
            return;
        }
        String addr = "http://" + TransferActivity.localIp(c) + ":" + ss.getLocalPort();
        synchronized (RemoteService.class) {
            opening = false;
            if (!starting) { // 开端口期间已被 stop
                try { ss.close(); } catch (IOException ignored) {}
                return;
            }
            server = ss;
            // 32 random bits as eight hex digits; a negative int keeps eight digits, e.g. -1 gives
            // ffffffff.
            token = String.format(Locale.US, "%08x", new SecureRandom().nextInt());
            url = addr;
            running = true;
            starting = false;
        }
        CLog.i("HUB running " + addr);
        while (true) {
            final Socket s;
            try { s = ss.accept(); } catch (IOException e) { break; } // close() 关掉端口
            // One daemon thread per connection, so a slow client does not hold up accept().
            Thread t = new Thread(new Runnable() { public void run() { handle(c, s); } },
                    "cdesk-hub-conn");
            t.setDaemon(true);
            t.start();
        }
        CLog.i("HUB stopped");
    }

    private static void handle(Context c, Socket s) {
        try {
            // A client that stays silent for 10 s times out; the exception is swallowed and the
            // socket closed.
            s.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String req = TransferActivity.readLine(in);
            String line;
            while ((line = TransferActivity.readLine(in)) != null && line.length() > 0) { /* 头部不用 */ }
            // A request line such as "GET /key?code=19&k=... HTTP/1.1" gives the path as its
            // second word; no request line gives an empty path, which has no k and gets 403.
            String[] parts = req == null ? new String[0] : req.split(" ");
            String path = parts.length > 1 ? parts[1] : "";
            // Read once, so a concurrent close cannot change it mid-check; an empty token (HUB
            // stopped) refuses everything.
            String tk = token;
            if (tk.length() == 0 || !tk.equals(param(path, "k"))) {
                reply(out, 403, "Forbidden", "text/plain; charset=utf-8", "forbidden".getBytes("UTF-8"));
            } else if (path.startsWith("/key")) {
                int code;
                // A missing code gives "", which fails to parse and becomes -1.
                try { code = Integer.parseInt(param(path, "code")); }
                catch (NumberFormatException e) { code = -1; }
                // false when the code is not positive or no activity is attached; true only means
                // the key was queued to the main thread.
                boolean ok = code > 0 && RemoteKeys.send(code);
                reply(out, 200, "OK", "application/json", ("{\"ok\":" + ok + "}").getBytes("UTF-8"));
            } else {
                // Any other path with the right k gets the page, the QR's /?k= included.
                reply(out, 200, "OK", "text/html; charset=utf-8", readAsset(c, "remote.html"));
            }
            out.flush();
        } catch (Throwable ignored) {
        } finally {
            // Any failure (timeout, closed client, missing asset) ends the request without a
            // reply; the socket is closed either way.
            try { s.close(); } catch (Throwable ignored) {}
        }
    }

    /** 取 ?a=1&b=2 里的参数值，没有时为 ""。 */
    private static String param(String path, String name) {
        int q = path.indexOf('?');
        if (q < 0) return "";
        for (String kv : path.substring(q + 1).split("&")) {
            // Prefix match; the first match wins and the value is not URL-decoded, e.g.
            // "/key?code=19&k=ab" gives "19" for code.
            if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        }
        return "";
    }

    private static byte[] readAsset(Context c, String name) throws IOException {
        InputStream in = c.getAssets().open(name);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } finally { in.close(); }
    }

    private static void reply(OutputStream out, int code, String reason, String ctype, byte[] body)
            throws IOException {
        // One request per socket, hence Connection: close; no-store keeps the browser from reusing
        // a stale page or key reply.
        String h = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: " + ctype + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n"
                + "Cache-Control: no-store\r\n\r\n";
        out.write(h.getBytes("UTF-8"));
        out.write(body);
    }
}
