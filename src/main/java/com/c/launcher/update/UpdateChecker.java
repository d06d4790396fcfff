/*
 * Records in private shared preferences the highest update version code dismissed, so prompts for
 * that version or any older one can be skipped.
 * It also reads the update manifest (JSON with UpdateInfo's fields) from the update address, a
 * setting (cdesk_settings / update_url), compares it with the installed versionCode and answers a
 * Callback on the main thread: checkNow always, checkIfNeeded at most once a day and quiet about
 * dismissed versions.
 */
package com.c.launcher.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.c.launcher.SourceApi;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public final class UpdateChecker {

    public static final String PREFS_NAME = "c_launch_update_prefs";
    static final String KEY_DISMISSED = "dismissed_update_code";
    static final String KEY_LAST_CHECK = "last_check_at";
    static final long DAY_MS = 24L * 3600 * 1000;

    /** 更新清单地址：设置 cdesk_settings / update_url，未设时用这个。 */
    public static final String DEFAULT_URL = "https://update.example/cdesk/update.json";

    /** 检查结果，都在主线程回调；调用方只覆写自己关心的。 */
    public abstract static class Callback {
        public void onUpdate(String ver, String url, String notes) {}
        public void onLatest(String remoteVer) {}
        // 没覆写强制更新的调用方按普通更新提示
        public void onForceUpdate(String ver, String url, String notes) { onUpdate(ver, url, notes); }
        public void onError(String reason) {}
    }

    // 最近读到的清单：提示框的"稍后"只知道版本名，靠它找回版本号
    private static volatile UpdateInfo last;

    private UpdateChecker() {}

    /** 启动时调用：一天最多查一次，已"稍后"的版本不再提示。 */
    public static void checkIfNeeded(Context ctx, Callback cb) {
        SharedPreferences p = prefs(ctx);
        long now = System.currentTimeMillis();
        if (now - p.getLong(KEY_LAST_CHECK, 0) < DAY_MS) return;
        p.edit().putLong(KEY_LAST_CHECK, now).apply();
        check(ctx, cb, true);
    }

    /** 设置页的手动检查：每次都查。 */
    public static void checkNow(Context ctx, Callback cb) {
        check(ctx, cb, false);
    }

    private static void check(Context ctx, final Callback cb, final boolean skipDismissed) {
        final Context app = ctx.getApplicationContext();
        final String address = app.getSharedPreferences("cdesk_settings", Context.MODE_PRIVATE)
                .getString("update_url", DEFAULT_URL);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override public void run() {
                UpdateInfo info = null;
                String reason = null;
                try {
                    info = read(address);
                    last = info;
                } catch (Exception e) {
                    reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                }
                final UpdateInfo u = info;
                final String why = reason;
                main.post(new Runnable() {
                    @Override public void run() {
                        if (u == null) { cb.onError(why); return; }
                        int cur = installedCode(app);
                        boolean newer = u.versionCode > cur;
                        if (cur < u.minSupportedCode || (newer && u.mandatory)) {
                            cb.onForceUpdate(u.versionName, u.url, u.releaseNotes);
                        } else if (newer && !(skipDismissed && isDismissed(app, u.versionCode))) {
                            cb.onUpdate(u.versionName, u.url, u.releaseNotes);
                        } else {
                            cb.onLatest(u.versionName);
                        }
                    }
                });
            }
        }, "update-check").start();
    }

    /** GET the manifest; an unreadable address or a broken manifest throws with the reason. */
    static UpdateInfo read(String address) throws IOException {
        try {
            JSONObject j = new JSONObject(SourceApi.get(address));
            UpdateInfo u = new UpdateInfo();
            u.versionCode = j.getInt("versionCode");
            u.versionName = j.optString("versionName", "");
            u.url = j.optString("url", "");
            u.mandatory = j.optBoolean("mandatory", false);
            u.minSupportedCode = j.optInt("minSupportedCode", 0);
            u.releaseNotes = j.optString("releaseNotes", "");
            return u;
        } catch (JSONException e) {
            throw new IOException("bad manifest");
        }
    }

    @SuppressWarnings("deprecation")
    static int installedCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isDismissed(Context ctx, int versionCode) {
        // Nothing stored reads as -1, so no version code of 0 or more counts as dismissed yet.
        return prefs(ctx).getInt(KEY_DISMISSED, -1) >= versionCode;
    }

    public static void markDismissed(Context ctx, int versionCode) {
        SharedPreferences p = prefs(ctx);
        // Only ever raises the stored code, so dismissing an older version leaves a newer
        // dismissal in place.
        if (versionCode > p.getInt(KEY_DISMISSED, -1)) {
            p.edit().putInt(KEY_DISMISSED, versionCode).apply();
        }
    }

    /** "稍后"：按版本名记下最近读到的那个版本号。 */
    public static void markDismissed(Context ctx, String versionName) {
        UpdateInfo u = last;
        if (u != null && u.versionName.equals(versionName)) markDismissed(ctx, u.versionCode);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
