/*
 * Drives the launcher's home screen under Robolectric, covering page switching, the apps and
 * recent lists, launch fallbacks, wallpaper cycling, language, media and dock shortcuts, the mini
 * player bar, transfer status icons, remote keys and crash reporting. Each test registers fake
 * launchable apps with the shadow package manager and starts MainActivity through start(). It then
 * acts through click, key or launch and reads results back through title, shown and started. Every
 * helper action ends by idling the main looper, so posted UI work has run before an assertion.
 * started() consumes the next queued started intent, so checks must follow the launches in the
 * same order.
 */
package com.c.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test runs on a landscape, medium-density screen of 960 by 540 dp, the layout that the grid
 * positions used in the D-pad checks assume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class HomeTest {

    /**
     * The shadow of this application holds the queue of started intents that start(), started()
     * and the tests drain.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task already posted to the main looper, so handlers and posted refreshes finish
     * before the caller asserts.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume before the looper is idled.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Drains every intent queued while the home screen started, so the next started() call
        // sees only intents the test itself caused.
        while (shadowOf(app).getNextStartedActivity() != null) { } // 首次运行的悬浮窗授权页等
        return a;
    }

    /** A remote's key as the device delivers it: out of touch mode, to the view holding focus. */
    private static void key(Activity a, int code) throws Exception {
        View decor = a.getWindow().getDecorView();
        // Leaving touch mode through the hidden ViewRootImpl method lets focus and D-pad keys
        // behave as on a remote rather than a touchscreen.
        Method touch = decor.getViewRootImpl().getClass().getDeclaredMethod("ensureTouchMode", boolean.class);
        touch.setAccessible(true);
        touch.invoke(decor.getViewRootImpl(), false);
        // Without this, the key event would go to Robolectric's stale focus record instead of the
        // view the window really focuses.
        shadowOf(a).setCurrentFocus(decor.findFocus());   // Robolectric keeps its own current focus
        // A full press is a DOWN followed by an UP, so handlers listening on either edge see it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.tvPageTitle)).getText().toString();
    }

    private static void click(Activity a, int id) { a.findViewById(id).performClick(); idle(); }

    /**
     * Returns the started class name, the intent's text when it has no explicit component, or null
     * when nothing was started; each call removes that intent from the queue.
     */
    private String started() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.toString();
    }

    /**
     * Registers an activity carrying a MAIN/LAUNCHER filter, so a query for launchable apps finds
     * it with the given label; reusing a package with a new class adds a second entry under that
     * package.
     */
    private ComponentName addApp(String pkg, String label, String cls) throws Exception {
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        ComponentName cn = new ComponentName(pkg, cls);
        ActivityInfo ai = spm.addActivityIfNotPresent(cn);
        ai.nonLocalizedLabel = label;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(cn, f);
        return cn;
    }

    /** Packages the grid shows, in order. */
    private static List<String> shown(Activity a) {
        GridView g = a.findViewById(R.id.gridApps);
        List<String> out = new ArrayList<String>();
        // Each grid item is cast to AppAdapter.AppItem, so this helper works only while the grid
        // shows that adapter's items.
        for (int i = 0; i < g.getAdapter().getCount(); i++) out.add(((AppAdapter.AppItem) g.getAdapter().getItem(i)).pkg);
        return out;
    }

    private static void launch(Activity a, int pos) {
        ((GridView) a.findViewById(R.id.gridApps)).performItemClick(null, pos, pos);
        idle();
    }

    /**
     * The pages form a loop: two Next steps after the apps page return to recent, and Prev from
     * recent wraps to media.
     */
    @Test public void pagesStepByButtonsAndGridEdgesAndComeBackAfterRestart() throws Exception {
        addApp("com.a.alpha", "Alpha", "com.a.alpha.Main");
        addApp("com.b.beta", "Beta", "com.b.beta.Main");
        MainActivity a = start();
        assertEquals(a.getString(R.string.page_recent), title(a));
        click(a, R.id.btnPageNext);
        assertEquals(a.getString(R.string.page_apps), title(a));
        click(a, R.id.btnPageNext);
        click(a, R.id.btnPageNext);   // 多媒体 → 最近：循环
        assertEquals(a.getString(R.string.page_recent), title(a));
        click(a, R.id.btnPagePrev);   // 最近 → 多媒体：反向循环
        assertEquals(a.getString(R.string.page_media), title(a));

        // D-pad：首列按左上一页，末列 / 最后一格按右下一页，列内移动不翻页，末行按下到底栏
        GridView g = a.findViewById(R.id.gridApps);
        // On the media page, cell 0 is in the first column, so LEFT must turn back one page to
        // apps.
        g.requestFocus();
        g.setSelection(0);
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(a.getString(R.string.page_apps), title(a));
        assertTrue(g.hasFocus());     // 翻页后焦点仍在网格
        // With self, Alpha and Beta on the apps page, cell 1 sits mid-row, so LEFT moves within
        // the grid and the title stays on apps.
        g.setSelection(1);
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(a.getString(R.string.page_apps), title(a));
        g.setSelection(2);            // 三个应用：最后一格
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(a.getString(R.string.page_media), title(a));
        // Cell 4 is on the media grid's last row, so DOWN leaves the grid for the dock's palette
        // button.
        g.setSelection(4);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(a.findViewById(R.id.btnPalette).isFocused());

        // A fresh activity reads back the last page shown, which was media.
        MainActivity b = start();      // 重启后回到上次的页
        assertEquals(b.getString(R.string.page_media), title(b));
    }

    @Test public void appsPageListsLaunchablesSelfFirstAndLaunchedAppsLeadRecent() throws Exception {
        addApp("com.z.zeta", "Zeta", "com.z.zeta.Main");
        addApp("com.a.alpha", "alpha", "com.a.alpha.Main");
        MainActivity a = start();
        click(a, R.id.btnPageNext);
        // The launcher's own package comes first; "alpha" sorts ahead of "Zeta" despite its
        // lower-case first letter.
        assertEquals(Arrays.asList("com.c.launcher", "com.a.alpha", "com.z.zeta"), shown(a));
        launch(a, 1);
        assertEquals("com.a.alpha.Main", started());
        launch(a, 2);
        assertEquals("com.z.zeta.Main", started());
        click(a, R.id.btnPagePrev);
        // Recent lists the last launched first: Zeta was opened after alpha.
        assertEquals(Arrays.asList("com.z.zeta", "com.a.alpha"), shown(a));

        // 自己的卡片：打开桌面选择
        click(a, R.id.btnPageNext);
        // Position 0 is the launcher itself, which asks for a HOME-category chooser and shows a
        // hint instead of launching.
        launch(a, 0);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(a.getString(R.string.choose_home_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test public void recentKeepsTwelveNewestFirstWithoutDuplicates() throws Exception {
        // Numbers 1 to 9 are zero-padded, so labels and packages sort as app01..app13 and app i
        // sits at grid position i behind the self card.
        for (int i = 1; i <= 13; i++) addApp("com.t.app" + (i < 10 ? "0" : "") + i, "App " + (i < 10 ? "0" : "") + i, "com.t.Main");
        MainActivity a = start();
        click(a, R.id.btnPageNext);
        for (int i = 1; i <= 13; i++) launch(a, i);
        // Worked example: thirteen launches leave 13..2 (app01 falls off at twelve). Relaunching
        // app05 moves it to the front without a second copy, giving 05, 13, 12, ... with twelve
        // entries.
        launch(a, 5);
        click(a, R.id.btnPagePrev);
        List<String> r = shown(a);
        assertEquals(12, r.size());
        assertEquals(Arrays.asList("com.t.app05", "com.t.app13", "com.t.app12"), r.subList(0, 3));
        assertFalse(r.contains("com.t.app01"));
        assertEquals(r.indexOf("com.t.app05"), r.lastIndexOf("com.t.app05"));
    }

    @Test public void launchFallsBackToLaunchIntentThenFailsWithToast() throws Exception {
        ComponentName gone = addApp("com.f.fox", "Fox", "com.f.fox.Old");
        MainActivity a = start();
        click(a, R.id.btnPageNext);
        // From here startActivity fails for any component the shadow package manager does not
        // know, which makes the removal below matter.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        spm.removeActivity(gone);                       // 列表里的类已不在：改用包的启动 Intent
        ComponentName now = addApp("com.f.fox", "Fox", "com.f.fox.New");
        // The listed class com.f.fox.Old is gone, so launch must fall back to the package's launch
        // intent, which now resolves to New.
        launch(a, 1);
        assertEquals("com.f.fox.New", started());
        spm.removeActivity(now);                        // 三种方式都不行：提示启动失败，不进最近
        launch(a, 1);
        // With no activity left in the package, every launch route fails and only a toast
        // containing the failure text remains.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(a.getString(R.string.launch_failed)));
        click(a, R.id.btnPagePrev);
        // The failed attempt adds nothing: recent holds only the one earlier successful launch.
        assertEquals(Arrays.asList("com.f.fox"), shown(a));
    }

    @Test public void paletteCyclesSkipping4AndEmptyCustomHKeyStepsAllLongPressOpensSettings() throws Exception {
        TimeZone was = TimeZone.getDefault();                    // 22:00，深色主题
        // Worked example: if the UTC hour is 5, ((22 - 5 + 36) % 24) - 12 = -7, and GMT-7 puts
        // local time at 22:00; the formula keeps offsets between -12 and +11.
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", ((22 - utc + 36) % 24) - 12)));
        MainActivity a = start();
        List<Integer> seen = new ArrayList<Integer>();
        try {
            // The activity was started under the night zone, so each click and which() read
            // happens before the finally block restores the zone.
            for (int i = 0; i < 5; i++) { click(a, R.id.btnPalette); seen.add(WPManager.which(a)); }
        } finally { TimeZone.setDefault(was); }
        // From the night default, clicks step 1, 2, 3, then past 4 and the unset custom slot back
        // to 0.
        assertEquals(Arrays.asList(1, 2, 3, 0, 1), seen);
        assertFalse("清晨壁纸之后无壁纸：深色主题上的浅色字", ((AppAdapter) ((GridView) a.findViewById(R.id.gridApps)).getAdapter()).isLightBg());
        // Once a custom path is set, a click from 3 skips 4 but lands on 5.
        WPManager.setCustomPath(a, "/sdcard/wall.png");
        WPManager.setWhich(a, 3);
        click(a, R.id.btnPalette);
        assertEquals(5, WPManager.which(a));
        WPManager.setWhich(a, 3);
        // The H key from 3 goes to 4, the index the palette button never stops on.
        key(a, KeyEvent.KEYCODE_H);
        assertEquals(4, WPManager.which(a));
        // Long press goes to the wallpaper settings screen instead of cycling.
        a.findViewById(R.id.btnPalette).performLongClick();
        assertEquals(WallpaperSettingsActivity.class.getName(), started());
    }

    @Test public void languageFromHomeOrSettingsShowsOnHome() {
        // The language is set before start(), so the first activity renders Simplified text.
        LangManager.setIndex(app, LangManager.SIMP);
        MainActivity a = start();
        assertEquals("下一页", ((TextView) a.findViewById(R.id.btnPageNext)).getText().toString());
        // The home toggle moves Simplified to Traditional and stores it; only the newly started
        // activity b is checked for the new text.
        click(a, R.id.btnLang);
        assertEquals(LangManager.TRAD, LangManager.index(app));
        MainActivity b = start();
        assertEquals("下一頁", ((TextView) b.findViewById(R.id.btnPageNext)).getText().toString());
        // The toggle label brackets the active language.
        assertEquals("简 【繁】", ((TextView) b.findViewById(R.id.btnLang)).getText().toString());

        // switched back in Settings: home, stopped behind it, comes back in Simplified
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // This home is stopped before Settings changes the language, so only its restart can
        // refresh the text.
        c.pause().stop();
        click(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.btnSetLang);
        // Restarting and resuming the stopped home must re-read the stored language, here back to
        // Simplified.
        c.restart().start().resume();
        idle();
        assertEquals("下一页", ((TextView) c.get().findViewById(R.id.btnPageNext)).getText().toString());
    }

    @Test public void mediaCardsAndDockButtonsStartTheirScreens() throws Exception {
        MainActivity a = start();
        // Long press on Prev jumps straight to the media page.
        a.findViewById(R.id.btnPagePrev).performLongClick();   // 长按上一页：多媒体
        idle();
        GridView g = a.findViewById(R.id.gridApps);
        Class<?>[] want = {VodHomeActivity.class, LiveHomeActivity.class, MusicHomeActivity.class,
                RadioHomeActivity.class, SettingsActivity.class};
        for (int i = 0; i < want.length; i++) {
            // Media cards at positions 0 to 4 open video, live, music, radio and settings, in that
            // order.
            g.performItemClick(null, i, i);
            assertEquals(want[i].getName(), started());
        }
        // Clicking a built card view takes the touch path, separate from the grid's item-click
        // path above.
        g.getAdapter().getView(3, null, g).performClick();      // 触屏点卡片
        assertEquals(RadioHomeActivity.class.getName(), started());

        int[] ids = {R.id.btnTransfer, R.id.btnDonate, R.id.btnSettings, R.id.ivHubQr};
        Class<?>[] to = {TransferActivity.class, DonateActivity.class, SettingsActivity.class, RemoteActivity.class};
        for (int i = 0; i < ids.length; i++) {
            click(a, ids[i]);
            assertEquals(to[i].getName(), started());
        }
        // Long press on the version text opens the log viewer.
        a.findViewById(R.id.tvVersion).performLongClick();
        assertEquals(LogViewActivity.class.getName(), started());
        // Back on the home screen must be consumed so the launcher does not finish.
        key(a, KeyEvent.KEYCODE_BACK);                           // 返回键不关桌面
        assertFalse(a.isFinishing());
    }

    @Test public void miniBarFollowsMusicKernelAndItsButtonsActOnIt() {
        MainActivity a = start();
        View bar = a.findViewById(R.id.miniPlaybar);
        assertEquals(View.GONE, bar.getVisibility());
        // MusicKernel is shared by the process, so the finally block stops it to leave no queue
        // behind for later tests.
        MusicKernel k = MusicKernel.get(app);
        try {
            k.setQueue(Arrays.asList("http://127.0.0.1:9/a.wav", "http://127.0.0.1:9/b.wav"), Arrays.asList("Song A", "Song B"));
            // Starting the queue is what makes the hidden bar appear, showing the first title and
            // a Next button because a second song is queued.
            k.playAt(0);
            idle();
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals("Song A", ((TextView) a.findViewById(R.id.tvMiniTitle)).getText().toString());
            assertEquals(View.VISIBLE, a.findViewById(R.id.btnMiniNext).getVisibility());
            click(a, R.id.btnMiniNext);
            assertEquals("Song B", ((TextView) a.findViewById(R.id.tvMiniTitle)).getText().toString());
            click(a, R.id.btnMiniPause);
            // After pause, the button shows the play symbol.
            assertEquals("▶", ((TextView) a.findViewById(R.id.btnMiniPause)).getText().toString());
            click(a, R.id.btnMiniStop);
            // Stop empties the kernel state, so the bar hides again.
            assertEquals(View.GONE, bar.getVisibility());
        } finally {
            k.stop();
        }
    }

    @Test public void downloadAndUploadIconsFollowTheirBadges() throws Exception {
        // The download badge is set before the activity is built, so its first render shows the
        // down icon only.
        MainActivity.showDownloadBadge(app, true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.ivStatusDown).getVisibility());
        assertEquals(View.GONE, c.get().findViewById(R.id.ivStatusUp).getVisibility());
        MainActivity.showDownloadBadge(app, false);

        // a file arriving on the transfer page shows the upload icon until it has all arrived
        TransferActivity t = Robolectric.buildActivity(TransferActivity.class).setup().get();
        // Toggling starts the transfer server; its address text ends in ":port", which is reused
        // below on 127.0.0.1.
        click(t, R.id.btnToggle);
        String addr = ((TextView) t.findViewById(R.id.tvAddr)).getText().toString();
        HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1" + addr.substring(addr.lastIndexOf(':')) + "/upload").openConnection();
        h.setDoOutput(true);
        // Declaring 8 bytes but writing 4 keeps the upload open and unfinished while the icons are
        // checked.
        h.setFixedLengthStreamingMode(8);
        OutputStream o = h.getOutputStream();
        o.write(new byte[4]);
        o.flush();
        // Polls the shared "up" counter every 10 ms for up to about 3 s, until the server thread
        // has marked an upload running.
        for (int i = 0; i < 300 && app.getSharedPreferences("cdesk_status", 0).getInt("up", 0) == 0; i++) Thread.sleep(10);
        // Pause and resume make the home screen re-read the badges; the download badge was already
        // cleared.
        c.pause().resume();
        assertEquals(View.GONE, c.get().findViewById(R.id.ivStatusDown).getVisibility());
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.ivStatusUp).getVisibility());
        // The last 4 bytes complete the declared length, and reading the response code waits for
        // the server to finish.
        o.write(new byte[4]);
        assertEquals(200, h.getResponseCode());
        c.pause().resume();
        assertEquals(View.GONE, c.get().findViewById(R.id.ivStatusUp).getVisibility());
    }

    @Test public void appSendsCrashesToCrashActivityAndRemoteKeysToTheResumedScreen() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Dismissing the licence dialog first lets keys reach the activity.
        ShadowAlertDialog.getLatestDialog().dismiss();            // the licence dialog would take the keys
        int w = WPManager.which(app);
        // send() returns true only while a screen is resumed to take the key; H steps the
        // wallpaper by one, as in the palette test.
        assertTrue(RemoteKeys.send(KeyEvent.KEYCODE_H));        // 手机遥控的按键到了前台的桌面
        idle();
        assertEquals(w + 1, WPManager.which(app));
        c.pause();
        // After pause, no resumed screen is left, so send() reports failure.
        assertFalse(RemoteKeys.send(KeyEvent.KEYCODE_H));

        // This log line must appear in the crash report, so the report includes recent log output.
        CLog.i("before the crash 77");
        Thread t = new Thread(new Runnable() {
            @Override public void run() { throw new IllegalStateException("boom 42"); }
        }, "worker-x");
        t.start();
        // join() waits until the uncaught exception has been handled on the worker thread.
        t.join();
        Intent i;
        // Skips any other started intents until the crash screen's intent; the report in "msg"
        // must carry the thread name, the exception text and the earlier log line.
        while ((i = shadowOf(app).getNextStartedActivity()) != null
                && !CrashActivity.class.getName().equals(i.getComponent().getClassName())) { }
        String msg = i.getStringExtra("msg");
        assertTrue(msg, msg.contains("worker-x") && msg.contains("boom 42") && msg.contains("before the crash 77"));
    }
}
