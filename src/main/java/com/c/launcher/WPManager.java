/*
 * Which wallpaper the screens show. The choice is an index 0..5 kept in prefs cdesk_wallpaper:
 * 0 morning, 1 none (the theme's gradient shows), 2 night, 3 dusk, 4 the 4K picture (the palette
 * button's cycle skips it), 5 the user's own image (a copy in the app's files, customPath).
 * With "auto" on, the index follows the hour instead: morning by day, dusk in the early evening,
 * night otherwise. apply() puts the effective wallpaper into the home screen's ImageView;
 * applyToRoot() makes it the background of another screen's root view.
 */
package com.c.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public final class WPManager {

    public static final int MORNING = 0, NONE = 1, NIGHT = 2, DUSK = 3, FULL = 4, CUSTOM = 5;

    private static final String PREFS = "cdesk_wallpaper";
    private static final String KEY_WHICH = "which";
    private static final String KEY_AUTO = "auto";
    private static final String KEY_CUSTOM = "custom_path";

    // 下标对应的图片；1（无壁纸）和 5（自定义）不在这里取
    private static final int[] RES = {
        R.drawable.wall_morning, 0, R.drawable.wall_night, R.drawable.wall_violet,
        R.drawable.final_wallpaper_4k, 0
    };

    private WPManager() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int which(Context ctx) {
        return prefs(ctx).getInt(KEY_WHICH, MORNING);
    }

    public static void setWhich(Context ctx, int w) {
        prefs(ctx).edit().putInt(KEY_WHICH, w).apply();
    }

    public static boolean auto(Context ctx) {
        return prefs(ctx).getBoolean(KEY_AUTO, false);
    }

    public static void setAuto(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(KEY_AUTO, on).apply();
    }

    /** 自定义壁纸文件路径；没设时为 "" */
    public static String customPath(Context ctx) {
        return prefs(ctx).getString(KEY_CUSTOM, "");
    }

    public static void setCustomPath(Context ctx, String path) {
        prefs(ctx).edit().putString(KEY_CUSTOM, path == null ? "" : path).apply();
    }

    /** 按时段：06:00-17:00 清晨，17:00-19:00 黄昏，其余夜晚 */
    public static int byHour(int hour) {
        if (hour >= 6 && hour < 17) return MORNING;
        if (hour >= 17 && hour < 19) return DUSK;
        return NIGHT;
    }

    /** 实际显示的壁纸：自动时按当前小时，否则用户选的那张 */
    public static int effective(Context ctx) {
        if (auto(ctx)) return byHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        return which(ctx);
    }

    /** 深色壁纸上用浅色字。清晨为浅色；自定义图按深色处理（配色带半透明深底）。 */
    public static boolean isDarkWallpaper(int w) {
        return w == NIGHT || w == DUSK || w == FULL || w == CUSTOM;
    }

    /** The effective wallpaper as a drawable, or null for "none" (or a custom image that is gone). */
    public static Drawable drawable(Context ctx, int w) {
        if (w == CUSTOM) {
            Bitmap b = loadCustom(customPath(ctx));
            return b == null ? null : new BitmapDrawable(ctx.getResources(), b);
        }
        if (w < 0 || w >= RES.length || RES[w] == 0) return null;
        return ctx.getResources().getDrawable(RES[w]);
    }

    /**
     * 首页：有壁纸时放进 iv 并隐藏主题渐变层，返回 true；
     * 无壁纸时清空 iv、显示渐变层，返回 false（调用方再按主题配色）。
     */
    public static boolean apply(Activity a, ImageView iv, View bgTop, View bgBottom) {
        Drawable d = drawable(a, effective(a));
        if (d == null) {
            if (iv != null) {
                iv.setImageDrawable(null);
                iv.setVisibility(View.GONE);
            }
            if (bgTop != null) bgTop.setVisibility(View.VISIBLE);
            if (bgBottom != null) bgBottom.setVisibility(View.VISIBLE);
            return false;
        }
        if (iv != null) {
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageDrawable(d);
            iv.setVisibility(View.VISIBLE);
        }
        if (bgTop != null) bgTop.setVisibility(View.GONE);
        if (bgBottom != null) bgBottom.setVisibility(View.GONE);
        return true;
    }

    /**
     * 其它页面：壁纸作根视图背景，上面盖一层主题底色的半透明蒙层（这些页面的文字按主题配色，
     * 蒙层让它们在深浅壁纸上都看得清）；无壁纸时用主题的上下渐变。
     */
    public static void applyToRoot(Activity a, View root) {
        if (root == null) return;
        ThemeManager.Palette p = ThemeManager.current(a);
        Drawable d = drawable(a, effective(a));
        if (d == null) {
            d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{p.bgTop, p.bgBottom});
        } else {
            d = new LayerDrawable(new Drawable[]{d, new ColorDrawable((p.bgTop & 0x00FFFFFF) | 0xB0000000)});
        }
        root.setBackground(d);
    }

    /** 解码自定义图片，缩到不超过 2048 像素边长，省内存 */
    private static Bitmap loadCustom(String path) {
        if (path == null || path.length() == 0) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            decode(path, o);
            int s = 1;
            while (o.outWidth / s > 2048 || o.outHeight / s > 2048) s *= 2;
            o = new BitmapFactory.Options();
            o.inSampleSize = s;
            return decode(path, o);
        } catch (Throwable t) {
            CLog.e("wallpaper decode failed: " + path, t);
            return null;
        }
    }

    private static Bitmap decode(String path, BitmapFactory.Options o) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return BitmapFactory.decodeStream(in, null, o);
        } finally {
            in.close();
        }
    }
}
