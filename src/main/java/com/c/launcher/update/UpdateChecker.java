/*
 * Records in private shared preferences the highest update version code dismissed, so prompts for
 * that version or any older one can be skipped.
 */
package com.c.launcher.update;

import android.content.Context;
import android.content.SharedPreferences;

public final class UpdateChecker {

    public static final String PREFS_NAME = "c_launch_update_prefs";
    static final String KEY_DISMISSED = "dismissed_update_code";

    private UpdateChecker() {}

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

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
