/*
 * Runs one blocking job (a SourceApi call) on its own thread and hands the result back on the UI
 * thread of the activity that asked: ok(result), or fail(reason) when the job threw. Results for
 * an activity that is finishing are dropped.
 */
package com.c.launcher;

import android.app.Activity;

public final class VodAsync {
    private VodAsync() {}

    public interface Job<T> { T run() throws Exception; }

    public interface Done<T> { void ok(T result); void fail(String reason); }

    public static <T> void go(final Activity a, final Job<T> job, final Done<T> done) {
        new Thread(new Runnable() { public void run() {
            T r = null;
            String err = null;
            try {
                r = job.run();
            } catch (Throwable t) {
                err = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
                CLog.e("vod job failed", t);
            }
            final T result = r;
            final String reason = err;
            a.runOnUiThread(new Runnable() { public void run() {
                if (a.isFinishing()) return;
                if (reason == null) done.ok(result); else done.fail(reason);
            }});
        }}, "cdesk-vod").start();
    }
}
