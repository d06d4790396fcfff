/*
 * Hands the keys the phone remote (RemoteService) receives to the window in the foreground: the
 * attached activity's, or a dialog over it. App attaches each resumed activity and detaches it when
 * paused; send delivers a key press, down then up, on the main thread to that window as Android
 * would: out of touch mode first, then the activity or dialog, then the window's own handling such
 * as volume, and a direction key nothing handled moves the focus. It drops the key while no
 * activity is attached.
 */
package com.c.launcher;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;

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
                // 像系统（ViewRootImpl）一样交给前台窗口的 DecorView：先到 Activity 或盖在上面的
                // 对话框，没人要的音量键由窗口调音量；没人处理的方向键再移动焦点
                View root = a.getWindow().getDecorView();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // 最上层显示着、可获焦点的窗口就是系统遥控键会去的窗口（悬浮窗等不可聚焦的跳过）
                    for (View w : WindowInspector.getGlobalWindowViews()) {
                        if (w.isShown() && w.getLayoutParams() instanceof WindowManager.LayoutParams
                                && (((WindowManager.LayoutParams) w.getLayoutParams()).flags
                                & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) root = w;
                    }
                }
                int dir = direction(keyCode);
                // 系统收到方向 / 确认键时先退出触摸模式；焦点因此才放上来时，这一键就用掉了
                if (root.isInTouchMode() && (dir != 0 || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    View f = root.findFocus();
                    (f != null ? f : root).requestFocusFromTouch();
                    if (f == null) return;
                }
                long now = android.os.SystemClock.uptimeMillis();
                if (!root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
                        && dir != 0) {
                    View f = root.findFocus(), next = f == null ? null : f.focusSearch(dir);
                    if (f == null) root.requestFocus(dir);
                    else if (next != null) next.requestFocus(dir);
                }
                root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
            }
        });
        return true;
    }

    private static int direction(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:    return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:  return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:  return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return View.FOCUS_RIGHT;
            default: return 0;
        }
    }
}
