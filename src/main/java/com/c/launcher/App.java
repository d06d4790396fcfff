/*
 * Sends every uncaught exception on any thread to CrashActivity with a text report, and keeps
 * RemoteKeys hooked to whichever activity is in the foreground. onCreate sets up CLog first so the
 * later steps and the crash handler can log. It then installs the handler and registers the
 * lifecycle callbacks. The handler builds its report through buildReport, which adds the stack
 * trace and the current CLog contents.
 */
package com.c.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;

// 全局异常捕获。一旦发生崩溃会跳到 CrashActivity 显示完整堆栈 + CLog。
public class App extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // CLog is set up before anything else here, so the log calls below, and CLog.read in a
        // crash report, have somewhere to go.
        CLog.init(this);
        CLog.i("App onCreate");
        installCrashHandler();
        trackResumedForRemote();
    }

    /** 全局跟踪当前 resume 的 Activity，交给 RemoteKeys 挂接 / 解除。 */
    private void trackResumedForRemote() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Attaching on resume and detaching on pause keeps RemoteKeys bound to at most the one
            // activity the user is looking at.
            @Override public void onActivityResumed(Activity a) { RemoteKeys.attach(a); }
            @Override public void onActivityPaused(Activity a)  { RemoteKeys.detach(a); }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    private void installCrashHandler() {
        final Thread.UncaughtExceptionHandler prev =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                // Each step sits in its own try, so a failure while logging or building the intent
                // cannot stop the later steps.
                try { CLog.e("CRASH " + t.getName(), e); } catch (Throwable ignored) {}
                final String report = buildReport(t, e);
                try {
                    Intent it = new Intent(App.this, CrashActivity.class);
                    it.putExtra("msg", report);
                    // The intent is started from the application context, which needs NEW_TASK;
                    // CLEAR_TASK drops the task that held the crashed activities.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(it);
                } catch (Throwable ignored) {}
                try {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override public void run() {
                            try { Thread.UncaughtExceptionHandler handler = prev; }
                            catch (Throwable ignored) {}
                        }
                    }, 1000L);
                } catch (Throwable ignored) {}
            }
        });
    }

    private static String buildReport(Thread t, Throwable e) {
        StringBuilder sb = new StringBuilder();
        // A null thread is written as "?" and a null throwable just leaves out the stack trace, so
        // a report is always built.
        sb.append("CRASH ").append(t == null ? "?" : t.getName()).append("\n");
        if (e != null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            sb.append(sw.toString());
        }
        sb.append("\n--- CLog ---\n");
        try { sb.append(CLog.read()); } catch (Throwable ignored) {}
        return sb.toString();
    }
}
