package com.c.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * LangManager — per-activity locale override (CN-SIMPLIFIED / CN-TRADITIONAL).
 *
 * Implementation: each Activity's {@code attachBaseContext} wraps the
 * incoming context with a {@link Configuration} that pins the user-picked
 * {@link Locale}.
 *
 * Simp/Trad toggle label: "简·繁" before first pick; afterwards shows
 * "【简】 繁" or "简 【繁】" depending on the current selection.
 *
 * {@link #cycle(Activity)} recreates the activity so the UI re-renders in the
 * newly-picked language.
 */
public final class LangManager {

    public static final int FOLLOW = -1;
    public static final int SIMP = 0;
    public static final int TRAD = 1;

    private static final String PREFS = "cdesk_lang";
    private static final String KEY = "lang";

    private LangManager() {}

    public static int index(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, FOLLOW);
    }

    public static void setIndex(Context ctx, int idx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY, idx).commit();
    }

    /** Flip between SIMP ↔ TRAD (or move FOLLOW → SIMP). */
    public static void cycle(Activity a) {
        int cur = index(a);
        int next = (cur == FOLLOW) ? SIMP : (cur == SIMP ? TRAD : SIMP);
        setIndex(a, next);
        a.recreate();
    }

    public static String label(Context ctx) {
        int i = index(ctx);
        if (i == FOLLOW) return "简·繁";
        String s = (i == SIMP)  ? "【简】" : "简";
        String t = (i == TRAD)  ? "【繁】" : "繁";
        return s + " " + t;
    }

    /**
     * Wrap a context with the user-chosen locale. On API 17+ returns a new
     * configuration context; below that, updates the resources of
     * {@code ctx} in place and returns it. Calling with FOLLOW returns
     * {@code ctx} unchanged.
     */
    public static Context wrap(Context ctx) {
        int i = index(ctx);
        Locale target = null;
        if (i == SIMP)  target = Locale.SIMPLIFIED_CHINESE;
        else if (i == TRAD) target = Locale.TAIWAN;
        else return ctx;
        Configuration cfg;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cfg = new Configuration(ctx.getResources().getConfiguration());
            cfg.setLocale(target);
            return ctx.createConfigurationContext(cfg);
        }
        // pre-17 fallback: no createConfigurationContext
        cfg = new Configuration(ctx.getResources().getConfiguration());
        cfg.locale = target;
        ctx.getResources().updateConfiguration(cfg, ctx.getResources().getDisplayMetrics());
        return ctx;
    }
}
