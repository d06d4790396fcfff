/*
 * Hands the keys the phone remote (RemoteService) receives to the activity in the foreground.
 * App attaches each resumed activity and detaches it when paused; send delivers a key press, down
 * then up, on the main thread as Android would, and drops it while no activity is attached.
 */
package com.c.launcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

public final class RemoteKeys {

    private static WeakReference<Activity> current;

    private RemoteKeys() {}

    public static synchronized void attach(Activity a) {
        current = new WeakReference<>(a);
    }

    public static synchronized void detach(Activity a) {
        if (current != null && current.get() == a) current = null;
    }

    static synchronized Activity attached() {
        return current == null ? null : current.get();
    }

    /** 把一次按键（按下+抬起）交给前台 Activity；没有前台 Activity 时丢弃并返回 false。 */
    public static boolean send(final int keyCode) {
        if (attached() == null) return false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                Activity a = attached();
                if (a == null || a.isFinishing()) return;
                long now = android.os.SystemClock.uptimeMillis();
                a.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
                a.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
            }
        });
        return true;
    }
}
