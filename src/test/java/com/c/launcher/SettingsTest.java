/*
 * Robolectric tests that drive the settings screen and the screens it opens by clicking their real
 * views. After each click they check what was left behind: the started activity's class, values in
 * the cdesk_settings preferences, toasts, dialog text, focus and the requested orientation.
 * Several tests read the newest dialog through ShadowDialog and flatten its view tree with views
 * and dialogText, so they depend on the dialog just opened being the latest one. Network and
 * report work finishes off the main thread, so those steps sleep briefly and idle the main looper
 * until the result appears or about five seconds pass. NATIVE graphics mode gives bitmaps real
 * pixels, which the wallpaper, custom image and overlay checks read back.
 */
package com.c.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * The application shared by the tests; its shadow records started activities and holds
     * registered content streams.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Wraps the checked InterruptedException so the polling loops can call it without a throws
     * clause.
     */
    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /**
     * The id must name a TextView in the activity's current layout, or the cast throws
     * ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Every view under root, depth first. */
    private static List<View> views(View root, List<View> out) {
        // Adds each parent before its children, giving depth-first pre-order; the player-options
        // step relies on this order when it picks buttons by index.
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), out);
        }
        return out;
    }

    private static String dialogText() {
        StringBuilder sb = new StringBuilder();
        // Collects the text of every TextView, Buttons included since Button extends TextView, one
        // per line; callers search the result with contains or a regex.
        for (View v : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        }
        return sb.toString();
    }

    @Test public void settingsButtonsOpenTheirScreensAndSwitchTheirSettings() {
        // setup() runs create, start and resume; idling the main looper afterwards lets posted
        // work finish before the label is read.
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Button filter = a.findViewById(R.id.btnSetFilter);
        // The filter starts enabled, so one click must switch it off and relabel the button.
        assertEquals(a.getString(R.string.settings_filter_on), filter.getText().toString());
        filter.performClick();
        assertFalse(ContentFilter.enabled(a));
        assertEquals(a.getString(R.string.settings_filter_off), filter.getText().toString());

        // ids and want are parallel arrays: each click must start exactly the activity at the same
        // index. getNextStartedActivity also removes that activity from the queue, so the next
        // click is checked on its own.
        int[] ids = {R.id.btnSetWallpaper, R.id.btnSetCore, R.id.btnSetDisclaimer, R.id.btnSetLog, R.id.btnSetCleanup};
        Class<?>[] want = {WallpaperSettingsActivity.class, GuardianActivity.class,
                DisclaimerActivity.class, LogViewActivity.class, CleanupActivity.class};
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            assertEquals(want[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        // player options: the dialog's toggles write what PlayerActivity and DiskCache read
        a.findViewById(R.id.btnSetPlayer).performClick();
        // Only buttons with text are kept, so empty buttons in the dialog's window do not shift
        // the indexes used below.
        List<Button> t = new ArrayList<>();
        for (View v : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof Button && ((Button) v).getText().length() > 0) t.add((Button) v);
        }
        assertEquals(7, t.size());
        t.get(3).performClick();   // seek step 30 -> 60
        t.get(5).performClick();   // disk cache off
        t.get(6).performClick();   // cache 256 -> 512 MB
        // Each getter passes the old value as its default, so an assert passes only if the click
        // really wrote the new value; for example, an unwritten player_seek_step reads 30, not 60.
        SharedPreferences p = a.getSharedPreferences("cdesk_settings", Context.MODE_PRIVATE);
        assertEquals(60, p.getInt("player_seek_step", 30));
        assertFalse(p.getBoolean("player_disk_cache", true));
        assertEquals(512, p.getInt("player_cache_mb", 256));
        ShadowDialog.getLatestDialog().dismiss();

        // input devices: the key map is listed
        a.findViewById(R.id.btnSetInput).performClick();
        // Passes if the displayed name of the media-next key appears anywhere in the dialog's
        // text.
        assertTrue(dialogText().contains(KeyMap.keyName(KeyEvent.KEYCODE_MEDIA_NEXT)));
        ShadowDialog.getLatestDialog().dismiss();

        // D-pad: down from the focused filter button reaches the next button (guardian)
        filter.requestFocus();
        // btnSetCore is the button that opens GuardianActivity, as the click loop above shows;
        // DPAD_UP from it must then return focus to the filter button.
        filter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(a.findViewById(R.id.btnSetCore).isFocused());
        a.findViewById(R.id.btnSetCore).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(filter.isFocused());

        // update check against a closed local port: "checking", then the failure with its reason
        p.edit().putString("update_url", "http://127.0.0.1:1/update.json").commit();
        a.findViewById(R.id.btnSetUpdate).performClick();
        assertEquals(a.getString(R.string.update_checking), ShadowToast.getTextOfLatestToast());
        // Formatting the failure text with an empty reason yields the text before the reason, so
        // startsWith matches whatever reason the request produced, provided the reason comes last.
        // The loop waits up to 200 x 25 ms = 5 s for the background result.
        String failed = a.getString(R.string.update_failed, "");
        for (int n = 0; n < 200 && !ShadowToast.getTextOfLatestToast().startsWith(failed); n++) {
            sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(failed));

        // Only a change of language index is checked, not which language comes next.
        int lang = LangManager.index(a);
        a.findViewById(R.id.btnSetLang).performClick();
        assertTrue(lang != LangManager.index(a));

        // Back finishes the screen rather than starting another one.
        a.findViewById(R.id.btnSetBack).performClick();
        assertTrue(a.isFinishing());
    }

    @Test public void orientationButtonCyclesAndTheNextScreenRequestsIt() {
        // Three clicks walk the setting through landscape, portrait and auto. After the second
        // click, a freshly built WallpaperSettingsActivity also asks for sensor portrait, which
        // shows the choice is stored and applied by other screens too.
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Button b = a.findViewById(R.id.btnSetOrient);
        b.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        b.performClick();
        assertEquals(a.getString(R.string.settings_orient_portrait), b.getText().toString());
        Activity next = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, next.getRequestedOrientation());
        b.performClick();
        // Auto maps to SCREEN_ORIENTATION_UNSPECIFIED, which leaves the orientation to the system.
        assertEquals(a.getString(R.string.settings_orient_auto), b.getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
    }

    /** Brightness of a wallpaper's middle pixel, 0..1. */
    private static float lum(Drawable d) {
        // Uses the weights 0.299, 0.587 and 0.114, which sum to 1, so white gives 255/255 = 1.0
        // and black gives 0. The cast fails unless the drawable is a BitmapDrawable.
        int c = ((BitmapDrawable) d).getBitmap().getPixel(4, 4);
        return (Color.red(c) * 0.299f + Color.green(c) * 0.587f + Color.blue(c) * 0.114f) / 255f;
    }

    @Test public void pickedWallpaperShowsOnOtherScreensAndItsDarknessMatches() {
        WallpaperSettingsActivity w = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup().get();
        // Auto is switched on first so the card click can be seen to turn it off.
        WPManager.setAuto(w, true);
        w.findViewById(R.id.cardWpDusk).performClick();
        assertEquals(WPManager.DUSK, WPManager.which(w));
        assertFalse(WPManager.auto(w));
        assertTrue(text(w, R.id.tvWpPick).contains(w.getString(R.string.wp_dusk)));

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Layer 0 of the settings page's background is the wallpaper. Its brightness must match
        // wall_violet's within 0.001, the picture this test expects for the dusk choice.
        Drawable bg = ((LayerDrawable) s.findViewById(R.id.scrollSettings).getBackground()).getDrawable(0);
        assertEquals(lum(s.getResources().getDrawable(R.drawable.wall_violet)), lum(bg), 0.001f);

        // home screen path: apply() shows the picture and hides the gradient; none hides it
        ImageView iv = new ImageView(s);
        View top = new View(s), bottom = new View(s);
        // apply returns true when it shows a picture and hides the gradient, and false when there
        // is none, leaving the gradient visible.
        assertTrue(WPManager.apply(s, iv, top, bottom));
        assertEquals(View.GONE, top.getVisibility());
        WPManager.setWhich(s, WPManager.NONE);
        assertFalse(WPManager.apply(s, iv, top, bottom));
        assertEquals(View.VISIBLE, bottom.getVisibility());

        // dark-or-light agrees with the picture shown for every built-in wallpaper
        for (int i : new int[]{WPManager.MORNING, WPManager.NIGHT, WPManager.DUSK, WPManager.FULL}) {
            // For each built-in wallpaper, the measured brightness is compared with AutoContrast's
            // threshold and isDarkWallpaper must agree, so changing a picture or the threshold can
            // break this loop.
            boolean dark = lum(WPManager.drawable(s, i)) < AutoContrast.LUMINANCE_THRESHOLD;
            assertEquals("wallpaper " + i, dark, WPManager.isDarkWallpaper(i));
        }

        // the auto button turns switching by time on, and the effective wallpaper follows the hour
        w.findViewById(R.id.btnWpAuto).performClick();
        assertTrue(WPManager.auto(w));
        // With auto on, effective() must equal byHour for the current local hour, whatever
        // wallpaper was picked before.
        int h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        assertEquals(WPManager.byHour(h), WPManager.effective(w));
    }

    @Test public void autoWallpaperByHour() {
        // hours and want are parallel arrays that pin each boundary: 6 through 16 give 0, 17 and
        // 18 give 3, and 19 through 5 wrap past midnight to 2.
        int[] hours = {0, 5, 6, 12, 16, 17, 18, 19, 23};
        int[] want = {2, 2, 0, 0, 0, 3, 3, 2, 2};
        for (int i = 0; i < hours.length; i++) assertEquals("hour " + hours[i], want[i], WPManager.byHour(hours[i]));
    }

    @Test public void customImageIsCopiedKeptAndShown() throws Exception {
        // A 32 x 18 bitmap of one opaque colour, encoded as PNG so the picked image decodes like a
        // real file.
        Bitmap red = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFCC2222);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/7");
        // Any read of this content URI through the app's ContentResolver returns these PNG bytes.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

        WallpaperSettingsActivity w = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup().get();
        w.findViewById(R.id.cardWpCustom).performClick();
        // The custom card starts a picker for a result. Feeding back RESULT_OK with the URI makes
        // the activity store the image at customPath.
        shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));

        assertEquals(WPManager.CUSTOM, WPManager.which(w));
        File f = new File(WPManager.customPath(w));
        // Reading the colour back proves the stored copy decodes to the same pixels; any pixel
        // works because the bitmap is uniform.
        assertEquals(0xFFCC2222, ((BitmapDrawable) WPManager.drawable(w, WPManager.CUSTOM)).getBitmap().getPixel(3, 3));
        // a custom image that is gone shows no wallpaper instead of a blank one
        assertTrue(f.delete());
        // Null gradient views are passed, and apply must still return false once the stored file
        // is gone.
        assertFalse(WPManager.apply(w, new ImageView(w), null, null));
    }

    @Test public void guardianShowsStatesOpensFixesAndRunsThePerfCheck() throws Exception {
        ActivityController<GuardianActivity> c = Robolectric.buildActivity(GuardianActivity.class).setup();
        GuardianActivity g = c.get();
        // The overlay grant starts off, so the overlay state reads bad and its fix button opens
        // the system permission page for this package.
        assertTrue(text(g, R.id.tvGuardVer).contains(g.getString(R.string.app_version)));
        // Robolectric resolves HOME to this app (the only launcher installed)
        assertEquals(g.getString(R.string.guardian_default_ok), text(g, R.id.tvGuardDefault));
        assertEquals(View.GONE, g.findViewById(R.id.btnFixDefault).getVisibility());
        assertEquals(g.getString(R.string.guardian_overlay_bad), text(g, R.id.tvGuardOverlay));
        g.findViewById(R.id.btnFixOverlay).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", i.getAction());
        assertEquals("package:" + g.getPackageName(), i.getDataString());

        // back from the system page with the grant: the state turns ok and its button goes
        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming reruns the state checks, which picks up the new grant.
        c.pause().resume();
        assertEquals(g.getString(R.string.guardian_overlay_ok), text(g, R.id.tvGuardOverlay));
        assertEquals(View.GONE, g.findViewById(R.id.btnFixOverlay).getVisibility());

        g.findViewById(R.id.btnPerfDiag).performClick();
        // The perf check finishes in the background; the loop idles up to 5 s until an
        // AlertDialog, the report, is the latest dialog.
        for (int n = 0; n < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); n++) {
            sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String report = dialogText();
        // The score text is formatted with 0 and every 0 is turned into \d+, so any score matches;
        // (?s) lets .* span the report's lines.
        assertTrue(report, report.matches("(?s).*" + g.getString(R.string.guardian_perf_score, 0).replace("0", "\\d+") + ".*"));
        // the speed service is not running here: its check is BAD and carries a suggestion
        assertTrue(report, report.contains("后台存活  [" + g.getString(R.string.guardian_perf_bad) + "]"));
    }

    @Test public void disclaimerClosesOnAgreeAndDonateShowsTheQr() {
        // Agreeing finishes the disclaimer; the donate screen only has to load some drawable into
        // its QR view.
        DisclaimerActivity d = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
        assertEquals(d.getString(R.string.disclaimer_body), text(d, R.id.tvDisclaimerBody));
        d.findViewById(R.id.btnAgree).performClick();
        assertTrue(d.isFinishing());
        DonateActivity n = Robolectric.buildActivity(DonateActivity.class).setup().get();
        assertNotNull(((ImageView) n.findViewById(R.id.ivQrWechat)).getDrawable());
    }

    private static void write(File f, int bytes) throws Exception {
        // Creates missing folders so nested paths such as exo_cache/1.v3.exo work; the file holds
        // that many zero bytes.
        f.getParentFile().mkdirs();
        FileOutputStream o = new FileOutputStream(f);
        o.write(new byte[bytes]);
        o.close();
    }

    @Test public void cleanupFreesWhatTheCachesHeldAndShowsTheSums() throws Exception {
        // The target line reads player_cache_mb, so 512 is set before the activity is built.
        app.getSharedPreferences("cdesk_settings", Context.MODE_PRIVATE).edit().putInt("player_cache_mb", 512).commit();
        // The three files add up to 1,048,576 + 524,288 + 262,144 = 1,835,008 bytes, which is 1.75
        // MB and shows to one decimal as 1.8 MB.
        write(new File(app.getCacheDir(), "a.bin"), 1 << 20);
        write(new File(app.getCacheDir(), "exo_cache/1.v3.exo"), 1 << 19);
        write(new File(app.getExternalCacheDir(), "deep/b.bin"), 1 << 18);
        CleanupActivity c = Robolectric.buildActivity(CleanupActivity.class).setup().get();
        String fmt = "1.8 MB";
        assertEquals(c.getString(R.string.cleanup_used, fmt), text(c, R.id.tvCleanupCacheUsed));
        assertEquals(c.getString(R.string.cleanup_target, "512 MB"), text(c, R.id.tvCleanupCacheTarget));

        // After cleaning, used() is 0, the freed line repeats the earlier total and the remainder
        // shows 0.0 MB.
        c.findViewById(R.id.btnCleanupGo).performClick();
        assertEquals(0, c.used());
        assertEquals(c.getString(R.string.cleanup_free, fmt), text(c, R.id.tvCleanupFreed));
        assertEquals(c.getString(R.string.cleanup_remain, "0.0 MB"), text(c, R.id.tvCleanupRemain));
    }

    @Test public void speedOverlayShowsFedSpeedsInReadableColoursAndGoesWithTheService() throws Exception {
        // without the overlay grant nothing is attached
        assertFalse(new SpeedOverlay(app).attach());

        // With the grant given, starting SpeedService attaches an overlay, which is reachable
        // through the static SpeedService.overlay().
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<SpeedService> sc = Robolectric.buildService(SpeedService.class).create().startCommand(0, 1);
        SpeedOverlay o = SpeedService.overlay();
        assertNotNull(o);
        assertTrue(o.tv.isAttachedToWindow());
        // 12.34 Mbps shows with one decimal as 12.3 Mbps, and 0.5 Mbps, being below 1, shows as
        // 500 Kbps.
        o.updateSpeed(12.34, 0.5);
        assertEquals("↓ 12.3 Mbps\n↑ 500 Kbps", o.tv.getText().toString());

        // no readable wallpaper counts as dark: white text on a dark fill
        assertEquals(0xFFFFFFFF, o.tv.getCurrentTextColor());
        // colours follow the wallpaper behind the window's top-right spot: light there, dark text
        Bitmap wall = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        wall.eraseColor(0xFFF5EFE0);
        Canvas cv = new Canvas(wall);
        Paint pt = new Paint();
        pt.setColor(0xFF101010);
        // The left 48 of 64 columns are painted near-black, so only x 48 to 63 stays light; the
        // dark text below shows the sample came from that right edge.
        cv.drawRect(0, 0, 48, 36, pt);   // only the right quarter is light
        // The bitmap and the current time are put into the contrast helper's private cache fields
        // by reflection, so applyTheme samples this bitmap.
        ReflectionHelpers.setField(o.contrast, "cachedWallpaper", wall);
        ReflectionHelpers.setField(o.contrast, "cachedAt", System.currentTimeMillis());
        o.applyTheme();
        assertEquals(0xFF0C0F16, o.tv.getCurrentTextColor());
        // Painting the whole bitmap dark makes the sample dark, and the text turns back to white.
        cv.drawRect(0, 0, 64, 36, pt);
        o.applyTheme();
        assertEquals(0xFFFFFFFF, o.tv.getCurrentTextColor());

        // Destroying the service clears the static overlay and detaches its view.
        sc.destroy();
        assertNull(SpeedService.overlay());
        assertFalse(o.tv.isAttachedToWindow());
    }
}
