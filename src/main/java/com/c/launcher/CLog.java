/*
 * The in-app log: each line goes to logcat and into a bounded buffer kept in memory, which
 * LogViewActivity and crash reports read back with read(). init may be called more than once.
 */
package com.c.launcher;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CLog {

    private static final String TAG = "CDesk";
    /** 最多保留的字符数，超出时从最旧的行丢起。 */
    static final int MAX_CHARS = 64 * 1024;

    private static final StringBuilder BUF = new StringBuilder();
    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    private static boolean started;

    private CLog() {}

    public static synchronized void init(Context ctx) {
        if (started) return;
        started = true;
        append("I", "log start " + (ctx == null ? "" : ctx.getPackageName()));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
        append("I", msg);
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
        append("E", msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
        append("E", msg + (t == null ? "" : "\n" + Log.getStackTraceString(t)));
    }

    public static synchronized String read() {
        return BUF.toString();
    }

    private static synchronized void append(String level, String msg) {
        BUF.append(TIME.format(new Date())).append(' ').append(level).append(' ')
                .append(msg).append('\n');
        if (BUF.length() > MAX_CHARS) {
            int cut = BUF.indexOf("\n", BUF.length() - MAX_CHARS);
            BUF.delete(0, cut < 0 ? BUF.length() - MAX_CHARS : cut + 1);
        }
    }
}
