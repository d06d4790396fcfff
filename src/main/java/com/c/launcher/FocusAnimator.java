/*
 * Focus styling for grid cells: a focused (or pressed) cell grows a little and rises above its
 * neighbours; losing focus brings it back to its resting size.
 */
package com.c.launcher;

import android.view.View;

public final class FocusAnimator {

    static final float FOCUS_SCALE = 1.1f;
    private static final long DURATION_MS = 150L;

    private FocusAnimator() {}

    public static void setFocusState(View v, boolean focused) {
        if (v == null) return;
        float s = focused ? FOCUS_SCALE : 1f;
        v.animate().cancel();
        v.animate().scaleX(s).scaleY(s).translationZ(focused ? 8f : 0f)
                .setDuration(DURATION_MS).start();
    }
}
