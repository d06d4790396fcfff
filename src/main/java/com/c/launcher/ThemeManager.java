/*
 * Holds the two colour palettes and picks one from the hour of the day. It also keeps a setup-done
 * flag in shared preferences and offers helpers for colour transitions and pill-shaped themed
 * button backgrounds. Palette choice reads only the clock, through isDayNow and currentIndex, so
 * the same hour always yields the same palette. The animation helpers run a 0-to-1 animator and
 * blend colours on each frame, styleButton builds a state list from a palette's derived
 * colours, and textRows lists strings in a palette's text colour.
 */
package com.c.launcher;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

/**
 * 调色板管理 · 深海 / 晨白 两套。
 *
 * <p>按系统时间切换:
 * <ul>
 *   <li>06:00 - 18:00 → 晨白(白天)
 *   <li>18:00 - 06:00 → 深海(夜晚)
 * </ul>
 */
public class ThemeManager {

    public static final String PREFS = "cdesk_prefs";
    public static final String KEY_DAY     = "palette_day";
    public static final String KEY_NIGHT   = "palette_night";

    /**
     * Order matters: currentIndex returns 0 at night and 1 by day, so index 0 must be the dark
     * palette and index 1 the light one.
     */
    public static final Palette[] PALETTES = {
        new Palette("深海", 0xFF0B0F19, 0xFF161C2C, 0xFF4D6BFE, 0xFFF8FAFC, 0xFF8E9BAE, false),
        new Palette("晨白", 0xFFF2F4F8, 0xFFE4E8EF, 0xFF2563EB, 0xFF232B3A, 0xFF5A6474, true),
    };

    public static final int PRIMARY = 0xFF4D6BFE;
    public static final int ACCENT2 = 0xFFFF7E9D;
    public static final int TEXT_MAIN = 0xFFF8FAFC;
    public static final int TEXT_SUB = 0xFF8E9BAE;
    public static final int BG_DEEP = 0xFF0B0F19;
    public static final int SURFACE = 0xB3161C2C;

    private static final int DAY_START = 6;
    private static final int DAY_END   = 18;

    /** 当前时间是否处于白天(06:00 - 18:00) */
    public static boolean isDayNow() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The end hour is exclusive: 06:00 through 17:59 is day, while at 18:00 h is 18, the check
        // fails and index 0 is chosen.
        return h >= DAY_START && h < DAY_END;
    }

    /**
     * 按时间选择调色板:06:00 - 18:00 白天 → 1(晨白);18:00 - 06:00 → 0(深海)。
     */
    public static Palette current(Context ctx) {
        return PALETTES[currentIndex(ctx)];
    }

    public static int currentIndex(Context ctx) {
        // The Context is not used; the result depends only on the current hour.
        return isDayNow() ? 1 : 0;
    }

    /** 重置所有覆盖,恢复按时间走 */
    public static void resetToToday(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // commit writes synchronously, so the values are stored when the method returns.
        p.edit().putInt(KEY_DAY, -1).putInt(KEY_NIGHT, -1).commit();
    }

    public static Palette paletteAt(int i) {
        // Negative indexes map to the first palette and larger ones wrap around; for example -3
        // gives 0, and 3 gives 3 % 2 = 1.
        if (i < 0) i = 0;
        return PALETTES[i % PALETTES.length];
    }

    // 设置引导状态
    public static final String KEY_SETUP_DONE = "setup_done";

    public static boolean isSetupDone(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                   .getBoolean(KEY_SETUP_DONE, false);
    }

    public static void markSetupDone(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
           .edit().putBoolean(KEY_SETUP_DONE, true).commit();
    }

    // ------------------- 过渡动画辅助 -------------------

    /**
     * 文本颜色在 300ms 内从 from 插值到 to。
     */
    public static void animateTextColor(final TextView tv, final int from, final int to) {
        // The animator yields a 0-to-1 fraction, and ArgbEvaluator blends each channel of from and
        // to by that fraction.
        final ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(300);
        final ArgbEvaluator ev = new ArgbEvaluator();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                try {
                    float t = a.getAnimatedFraction();
                    tv.setTextColor((Integer) ev.evaluate(t, from, to));
                } catch (Throwable ignored) {}
            }
        });
        anim.start();
    }

    /** 两个背景 View 渐变切换,最终 apply newTop/newBottom */
    public static void animateBackground(final View top, final View bottom,
                                         final int oldTop, final int oldBottom,
                                         final int newTop, final int newBottom) {
        final ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(320);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                float t = a.getAnimatedFraction();
                // Both views use the same fraction, so they reach newTop and newBottom together at
                // the end of the 320 ms.
                top.setBackgroundColor(interpolate(oldTop, newTop, t));
                bottom.setBackgroundColor(interpolate(oldBottom, newBottom, t));
            }
        });
        anim.start();
    }

    /** 按钮聚焦/按压态视觉反馈 · 统一主题 */
    public static void styleButton(Button b, Palette p) {
        if (b == null || p == null) return;
        StateListDrawable sl = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states match, so focus wins over pressed,
        // and the empty set added last is the fallback for every other state.
        sl.addState(new int[]{ android.R.attr.state_focused },
                pill(p.accentSoft, p.accent, 3));
        sl.addState(new int[]{ android.R.attr.state_pressed },
                pill(0xAA000000 | (p.accent & 0x00FFFFFF), p.accent, 3));
        // Light palettes get a faint dark fill and dark palettes a faint white one, so the resting
        // button shows on either background.
        int normalFill = p.isLight ? 0x14000000 : 0x1AFFFFFF;
        int normalStroke = 0x33000000 | (p.accent & 0x00FFFFFF);
        sl.addState(new int[]{ }, pill(normalFill, normalStroke, 2));
        // By day the pill lies on an opaque base of the page colour, so the dark text reads the
        // same on a light page and on a dark dialog.
        b.setBackgroundDrawable(p.isLight ? new LayerDrawable(new Drawable[]{ pill(p.bgTop, p.bgTop, 0), sl }) : sl);
        b.setTextColor(p.fg);
    }

    /** 单行文字列表的 adapter，行字用调色板的 fg。 */
    public static ArrayAdapter<String> textRows(Context c, List<String> rows, final int fg) {
        return new ArrayAdapter<String>(c, android.R.layout.simple_list_item_1, rows) {
            @Override public View getView(int pos, View cv, ViewGroup parent) {
                TextView tv = (TextView) super.getView(pos, cv, parent);
                tv.setTextColor(fg);
                return tv;
            }
        };
    }

    private static GradientDrawable pill(int fill, int stroke, int w) {
        GradientDrawable g = new GradientDrawable();
        // A radius far larger than any half-height rounds both ends fully into a pill.
        g.setCornerRadius(999f);
        g.setColor(fill);
        g.setStroke(w, stroke);
        return g;
    }

    public static int interpolate(int c0, int c1, float t) {
        // Each channel is blended linearly and truncated toward zero; for example, alpha from 0 to
        // 255 at t = 0.5 gives 127.
        int a = (int) (Color.alpha(c0) + (Color.alpha(c1) - Color.alpha(c0)) * t);
        int r = (int) (Color.red(c0)   + (Color.red(c1)   - Color.red(c0))   * t);
        int g = (int) (Color.green(c0) + (Color.green(c1) - Color.green(c0)) * t);
        int b = (int) (Color.blue(c0)  + (Color.blue(c1)  - Color.blue(c0))  * t);
        return Color.argb(a, r, g, b);
    }

    /** 调色板定义 */
    public static final class Palette {
        public final String name;
        public final int bgTop;
        public final int bgBottom;
        public final int accent;
        public final int accentSoft;
        public final int fg;
        public final int dim;
        public final boolean isLight;
        public final String accentHex;
        public Palette(String name, int bgTop, int bgBottom,
                       int accent, int fg, int dim, boolean isLight) {
            this.name = name;
            this.bgTop = bgTop;
            this.bgBottom = bgBottom;
            this.accent = accent;
            this.fg = fg;
            this.dim = dim;
            this.isLight = isLight;
            // Replaces alpha with 0x66 and keeps the RGB, so accent 0xFF4D6BFE gives accentSoft
            // 0x664D6BFE.
            this.accentSoft = (accent & 0x00FFFFFF) | 0x66000000;
            // Masks off alpha and prints six uppercase hex digits, so 0xFF2563EB becomes
            // "#2563EB".
            this.accentHex = String.format("#%06X", accent & 0x00FFFFFF);
        }
    }
}
