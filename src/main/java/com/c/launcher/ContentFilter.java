/*
 * Content filter for the video shells: while the setting is on (cdesk_settings / content_filter,
 * on by default), names containing one of its keywords are hidden.
 */
package com.c.launcher;

import android.content.Context;

public final class ContentFilter {
    private static final String PREFS = "cdesk_settings";
    private static final String KEY = "content_filter";
    /** 屏蔽关键词（简繁）。 */
    private static final String[] WORDS = {
            "伦理", "倫理", "三级", "三級", "情色", "色情", "成人", "福利", "写真", "寫真", "18+"
    };

    private ContentFilter() {}

    public static boolean enabled(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true);
    }

    public static void setEnabled(Context c, boolean on) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).commit();
    }

    public static boolean blocked(Context c, String name) {
        if (name == null || !enabled(c)) return false;
        for (String w : WORDS) if (name.contains(w)) return true;
        return false;
    }
}
