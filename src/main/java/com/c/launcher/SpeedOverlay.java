/*
 * The small net-speed window SpeedService keeps over other apps: one TextView in the top-right
 * corner, added to the WindowManager as an overlay that takes no focus or touches. updateSpeed
 * shows the down and up rates it is handed; applyTheme picks text, fill and border colours with
 * AutoContrast from the wallpaper behind the window's spot, so the text stays readable.
 */
package com.c.launcher;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Locale;

/**
 * Density is read once in the constructor, so the padding and margin pixel sizes computed here
 * stay fixed for this overlay's life.
 */
public class SpeedOverlay {

    /**
     * The margin is in dp and becomes pixels with the display density: at density 2.0 the window
     * sits 24 px from the top and from the right edge.
     */
    private static final int MARGIN_DP = 12;

    private final Context ctx;
    private final WindowManager wm;
    final AutoContrast contrast = new AutoContrast();
    final TextView tv;
    private final WindowManager.LayoutParams lp;
    /**
     * Set only after addView succeeds and cleared by detach, so each of addView and removeView
     * runs at most once per attachment.
     */
    private boolean attached;

    public SpeedOverlay(Context ctx) {
        this.ctx = ctx;
        this.wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        float d = ctx.getResources().getDisplayMetrics().density;
        tv = new TextView(ctx);
        tv.setTextSize(12);
        // Padding is 8 dp across and 4 dp down; at density 3.0 that is 24 px and 12 px.
        tv.setPadding((int) (8 * d), (int) (4 * d), (int) (8 * d), (int) (4 * d));
        // Starts at zero: rate(0) takes the Kbps branch, so the text reads "↓ 0 Kbps" over "↑ 0
        // Kbps".
        tv.setText(text(0, 0));

        // Android 8+ 只能用 TYPE_APPLICATION_OVERLAY；不抢焦点、不拦触摸
        lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // With END gravity, lp.x counts inward from the right edge, not from the left; screenRect
        // depends on this to place its rectangle.
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.x = (int) (MARGIN_DP * d);
        lp.y = (int) (MARGIN_DP * d);
    }

    /** 加到屏幕上；没有悬浮窗权限或系统拒绝时返回 false */
    public boolean attach() {
        // A second attach returns true without adding the view again.
        if (attached) return true;
        // From API 23 on, a missing overlay permission returns false before any window call is
        // tried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(ctx)) return false;
        try {
            // The theme is applied before addView, so the first frame already has its contrast
            // colours.
            applyTheme();
            wm.addView(tv, lp);
            // Reached only when addView did not throw; on a failure the error is logged and the
            // method returns false.
            attached = true;
        } catch (Throwable t) {
            CLog.e("speed overlay attach failed", t);
        }
        return attached;
    }

    /** 按悬浮窗所在位置的壁纸亮度取色：{文字, 底色, 描边} */
    public void applyTheme() {
        // styleFor's array holds the text colour at 0, the fill at 1 and the border at 2.
        int[] c = AutoContrast.styleFor(contrast.sampleLuminance(ctx, screenRect()));
        tv.setTextColor(c[0]);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(8 * ctx.getResources().getDisplayMetrics().density);
        bg.setColor(c[1]);
        // The border width is 1 raw pixel, not 1 dp.
        bg.setStroke(1, c[2]);
        tv.setBackground(bg);
    }

    /** 悬浮窗在屏幕上的区域：右上角，宽高按当前内容测量 */
    RectF screenRect() {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Measuring with no limit gives the size of the current text even before the window has
        // been laid out.
        tv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Example: widthPixels 1080 and lp.x 24 give right = 1056; a 200 px wide view then spans
        // 856 to 1056, starting 24 px from the top.
        float right = dm.widthPixels - lp.x;
        return new RectF(right - tv.getMeasuredWidth(), lp.y,
                right, lp.y + tv.getMeasuredHeight());
    }

    public void updateSpeed(double downMbps, double upMbps) {
        // Only the text changes; the colours stay as applyTheme last chose them.
        tv.setText(text(downMbps, upMbps));
    }

    static String text(double downMbps, double upMbps) {
        return "↓ " + rate(downMbps) + "\n↑ " + rate(upMbps);
    }

    /** 不到 1 Mbps 时用 Kbps 显示 */
    static String rate(double mbps) {
        // Example: 0.256 gives "256 Kbps" and 1.234 gives "1.2 Mbps"; Locale.US keeps the decimal
        // point a dot in every locale.
        if (mbps < 1) return String.format(Locale.US, "%.0f Kbps", mbps * 1000);
        return String.format(Locale.US, "%.1f Mbps", mbps);
    }

    public void detach() {
        // Without an attachment this does nothing; after one, attached is cleared even when
        // removeView throws.
        if (!attached) return;
        try {
            wm.removeView(tv);
        } catch (Throwable t) {
            CLog.e("speed overlay detach failed", t);
        }
        attached = false;
    }
}
