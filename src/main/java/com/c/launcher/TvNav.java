package com.c.launcher;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Tiny, dependency-free D-pad helpers. We rely on Android's built-in focus
 * navigation mostly, but add a few fixes for when nothing holds focus.
 */
public final class TvNav {

    private TvNav() {}

    /**
     * Intercept a KeyEvent and — if nothing in the activity has focus yet —
     * move focus onto {@code preferred} (or the first focusable descendant).
     * Returns true when the event was consumed.
     */
    public static boolean rescueKey(Activity a, KeyEvent e, View preferred) {
        if (a == null || e == null) return false;
        if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
        int k = e.getKeyCode();
        if (k != KeyEvent.KEYCODE_DPAD_UP
         && k != KeyEvent.KEYCODE_DPAD_DOWN
         && k != KeyEvent.KEYCODE_DPAD_LEFT
         && k != KeyEvent.KEYCODE_DPAD_RIGHT
         && k != KeyEvent.KEYCODE_DPAD_CENTER
         && k != KeyEvent.KEYCODE_ENTER) return false;

        View cur = a.getCurrentFocus();
        // If focus is already on something the user can see, let Android do
        // the real spatial search; we only step in when focus is missing.
        if (cur != null && cur.isShown() && cur.isFocusable()) return false;

        View target = preferred;
        if (target == null || !target.isShown()) {
            target = firstFocusable(a.getWindow().getDecorView());
        }
        if (target == null) return false;
        target.requestFocus();
        CLog.i("focus rescue -> " + describe(target));
        // If the key triggered the focus-claim, consume it so the event does
        // not also trigger the focused view's handler.
        if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER) {
            return true;
        }
        return false;
    }

    /** Depth-first search for the first View that can take focus. */
    public static View firstFocusable(View root) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root.isFocusable() && root.isShown() && root.getWidth() > 0 && root.getHeight() > 0) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = firstFocusable(g.getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    private static String describe(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Throwable t) {
            return v.getClass().getSimpleName();
        }
    }

    /**
     * Wire a simple 1-D dock navigation over the given texts followed by the
     * buttons: Up/Left moves to the previous item, Down/Right to the next,
     * wrapping around at both ends.
     */
    public static void dockable(final Activity a,
                                final Button back,
                                final Button[] buttons,
                                final TextView[] texts) {
        final View[] items = new View[(texts == null ? 0 : texts.length)
                                     + (buttons == null ? 0 : buttons.length)];
        int i = 0;
        if (texts != null)   for (TextView t: texts)   items[i++] = t;
        if (buttons != null) for (Button   b: buttons) items[i++] = b;

        for (View v : items) {
            if (v == null) continue;
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View sender, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    int cur = indexOf(items, v);
                    int next = cur;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            next = cur - 1; break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            next = cur + 1; break;
                        default:
                            return false;
                    }
                    if (next < 0) next = items.length - 1;
                    if (next >= items.length) next = 0;
                    View dst = items[next];
                    if (dst != null) { dst.requestFocus(); return true; }
                    return false;
                }
            });
        }
        if (back != null) {
            // Make sure the back button can be focused via D-pad too.
            back.setFocusable(true);
            back.setFocusableInTouchMode(true);
        }
    }

    private static int indexOf(View[] arr, View v) {
        for (int i = 0; i < arr.length; i++) if (arr[i] == v) return i;
        return -1;
    }
}
