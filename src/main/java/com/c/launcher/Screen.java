/*
 * Per-screen set-up every activity runs before setContentView: the desktop orientation the user
 * picked in settings (0 auto, 1 landscape, 2 portrait, kept in prefs cdesk_settings), and the app
 * icon size that suits the display.
 */
package com.c.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;

public final class Screen {

    private static final String PREFS = "cdesk_settings";
    private static final String KEY_ORIENT = "desktop_orient";

    private Screen() {}

    public static void apply(Activity a) {
        applyOrientation(a);
    }

    public static int desktopOrient(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_ORIENT, 0);
    }

    public static void setDesktopOrient(Context ctx, int orient) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_ORIENT, orient).apply();
    }

    public static void applyOrientation(Activity a) {
        int o = desktopOrient(a);
        a.setRequestedOrientation(o == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : o == 2 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** 应用图标边长（像素）：屏幕短边的八分之一，不小于 48dp。 */
    public static int iconSide(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return Math.max(Math.round(48 * dm.density), Math.min(dm.widthPixels, dm.heightPixels) / 8);
    }
}
