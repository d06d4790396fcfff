/*
 * Measures how bright the wallpaper is behind a given screen rectangle, so text and button colours
 * can be picked to stay readable. sampleLuminance maps the rectangle from screen pixels to
 * wallpaper pixels using the size from updateScreenSize. It crops that region, shrinks it to 8x8
 * and averages the luminance; styleFor turns the result into a colour set. The wallpaper bitmap is
 * cached per instance for 30 seconds, so repeated samples within that time reuse it.
 */
package com.c.launcher;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 根据底层壁纸在指定区域的亮度自动选择文字/按钮颜色。
 *
 * 判定原则：背景亮 -> 用深色字；背景暗 -> 用白字。
 *
 * 屏幕尺寸通过 updateScreenSize(ctx) 注入，用于把屏幕坐标归一化到壁纸坐标。
 */
public class AutoContrast {

    // 采样策略：对采样区缩放到 8x8 后均值（平衡准确度与开销）
    private static final int SAMPLE = 8;

    // 缓存：壁纸位图缓存 30s，过期后重新读取
    private Bitmap cachedWallpaper;
    private long  cachedAt = 0;
    private static final long CACHE_MS = 30_000L;

    // 判定阈值：0 黑 -> 1 白，低于 0.62 视为暗背景
    public static final float LUMINANCE_THRESHOLD = 0.62f;

    // 屏幕尺寸，用于归一化采样坐标
    private int screenW = 0;
    private int screenH = 0;
    /**
     * Both sizes must be positive; sampleLuminance calls updateScreenSize itself when they are
     * not.
     */
    public boolean ready() { return screenW > 0 && screenH > 0; }

    public void updateScreenSize(Context ctx) {
        try {
            WindowManager wm = (WindowManager)
                    ctx.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            screenW = dm.widthPixels;
            screenH = dm.heightPixels;
        } catch (Throwable ignored) {
            // If the WindowManager path throws, the resources' display metrics are used instead.
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            screenW = dm.widthPixels;
            screenH = dm.heightPixels;
        }
    }

    /**
     * 主入口：把 widget 在屏幕坐标中的 bounds 传进来，返回 0~1 亮度均值。
     *  -1 表示采样失败（壁纸不存在/无权限），调用方应 fallback 到默认风格。
     */
    public float sampleLuminance(Context ctx, RectF widgetScreenBounds) {
        if (!ready()) updateScreenSize(ctx);
        Bitmap wp = loadWallpaper(ctx);
        if (wp == null || widgetScreenBounds == null) return -1f;
        try {
            // Screen coordinates scale in proportion to the wallpaper: with a 1080 px wide screen
            // and a 2160 px wide wallpaper, a left edge of 540 maps to column 1080.
            int sx = (int) (widgetScreenBounds.left   / screenW * wp.getWidth());
            int sy = (int) (widgetScreenBounds.top    / screenH * wp.getHeight());
            int ex = (int) (widgetScreenBounds.right  / screenW * wp.getWidth());
            int ey = (int) (widgetScreenBounds.bottom / screenH * wp.getHeight());
            sx = clamp(sx, 0, wp.getWidth() - 1);
            sy = clamp(sy, 0, wp.getHeight() - 1);
            // Clamping the end to at least one past the start keeps the crop at least 1 px wide
            // and tall, even for a zero-size rectangle at the far edge: a start of 2160 is pulled
            // back to 2159 and the end stays 2160.
            ex = clamp(ex, sx + 1, wp.getWidth());
            ey = clamp(ey, sy + 1, wp.getHeight());
            Bitmap sub = Bitmap.createBitmap(wp, sx, sy, ex - sx, ey - sy);
            Bitmap tiny = Bitmap.createScaledBitmap(sub, SAMPLE, SAMPLE, true);
            // The crop is freed only when scaling produced a new bitmap, since the scaled result
            // may be the same object; a crop of the whole image is the shared wallpaper itself.
            if (sub != tiny && sub != wp) sub.recycle();
            long sum = 0;
            int  cnt = 0;
            for (int y = 0; y < SAMPLE; y++) {
                for (int x = 0; x < SAMPLE; x++) {
                    int p = tiny.getPixel(x, y);
                    // The usual luma weights for red, green and blue give a brightness from 0 to 1
                    // for each sampled pixel.
                    float l = (Color.red(p) * 0.299f + Color.green(p) * 0.587f + Color.blue(p) * 0.114f) / 255f;
                    // Each value is kept as whole thousandths in a long and divided back at the
                    // end; an all-grey 128 image gives 501 per pixel and an average of 0.501,
                    // which is below the threshold and counts as dark.
                    sum += (long) (l * 1000);
                    cnt++;
                }
            }
            if (tiny != wp) tiny.recycle();
            return (float) sum / cnt / 1000f;
        } catch (Throwable t) {
            return -1f;
        }
    }

    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }

    private Bitmap loadWallpaper(Context ctx) {
        long now = System.currentTimeMillis();
        // The isRecycled check forces a reload if the cached bitmap has been freed.
        if (cachedWallpaper != null && !cachedWallpaper.isRecycled() && (now - cachedAt) < CACHE_MS) {
            return cachedWallpaper;
        }
        try {
            WallpaperManager wmgr = WallpaperManager.getInstance(ctx.getApplicationContext());
            Drawable d = wmgr.getDrawable();
            if (d == null) return null;
            Bitmap bmp;
            if (d instanceof BitmapDrawable) {
                bmp = ((BitmapDrawable) d).getBitmap();
            } else {
                // Non-bitmap drawables are drawn into a new bitmap at their intrinsic size, or at
                // 256 px per side when they report none.
                int w = d.getIntrinsicWidth()  > 0 ? d.getIntrinsicWidth()  : 256;
                int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 256;
                bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                d.setBounds(0, 0, w, h);
                d.draw(c);
            }
            if (bmp == null || bmp.isRecycled()) return null;
            cachedWallpaper = bmp;
            cachedAt = now;
            return bmp;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 根据亮度返回三段 ARGB 颜色；亮度无效（负值）按暗背景处理。 */
    public static int[] styleFor(float lum) {
        // Any negative result from a failed sample counts as dark, so failures fall back to white
        // text.
        boolean dark = lum < 0 || lum < LUMINANCE_THRESHOLD;
        if (dark) return new int[]{ 0xFFFFFFFF, 0x66000000, 0x33FFFFFF };
        return new int[]{ 0xFF0C0F16, 0x55FFFFFF, 0x22000000 };
    }

    public static final int STYLE_WHITE = 0;
    public static final int STYLE_BLACK = 1;
}
