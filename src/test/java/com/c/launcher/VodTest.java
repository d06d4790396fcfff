/*
 * Runs the launcher's video and music screens under Robolectric against a local HTTP server that
 * each test starts fresh, so every network call the activities make gets a canned answer built in
 * this class. serve() and answer() pick each body by path and query, and they count requests per
 * path in hits so tests can check how often an address was fetched. Tests drive views with clicks,
 * synthetic touches and key presses. They then poll with waitFor, which keeps draining the main
 * looper so results posted back from background loads get applied. Started activities are checked
 * through the intents popped by next(), and dialogs through the most recent AlertDialog.
 */
package com.c.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VodTest {
    private HttpServer server;
    /**
     * host is the server's base URL with its port, and api is host plus /api. Both are set only
     * after the server starts. The handler reads host at request time, so the bodies it returns
     * carry the real port.
     */
    private String host, api;
    /**
     * Request count per path. It is a concurrent map because the handler runs on the server's own
     * thread while the tests read it.
     */
    private final Map<String, Integer> hits = new java.util.concurrent.ConcurrentHashMap<>();
    private final Context app = RuntimeEnvironment.getApplication();

    /** A small video API: category 1 has 9 films (6 a page), category 2 two series. */
    @Before public void serve() throws Exception {
        // Port 0 lets the OS choose a free port, so repeated runs do not clash; the chosen port is
        // read back once the server is bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            // Keys are kept raw and values are URL-decoded as UTF-8, so a percent-encoded search
            // word compares equal to the literal in answer().
            for (String kv : raw == null ? new String[0] : raw.split("&"))
                q.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
            String p = ex.getRequestURI().getPath();
            // The request is counted before its body is chosen, so paths answered with 500 are
            // counted too.
            hits.merge(p, 1, Integer::sum);
            // The first site in /cfg points at /none, which falls through to the null branch, so a
            // config yields one failing site and one working one. The second entry of /list.m3u is
            // the one the tests expect the content filter to drop. /bad is HTML for the
            // parse-error check.
            String body = p.equals("/cfg") ? "{\"sites\":[{\"name\":\"坏站\",\"api\":\"" + host + "/none\"},{\"name\":\"站A\",\"api\":\"" + api + "\"}]}"
                    : p.equals("/list.m3u") ? "#EXTM3U\n#EXTINF:-1,片一\n" + host + "/a.mp4\n#EXTINF:-1,福利片\n" + host + "/b.mp4\n"
                    : p.equals("/two.m3u") ? "#EXTM3U\n#EXTINF:-1,曲二\n" + host + "/c.mp3\n"
                    : p.equals("/bad") ? "<html>oops" : p.equals("/api") ? answer(q) : null;
            // A null body becomes a 500 with no content.
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // Passing -1 tells HttpServer there is no body; a length of 0 would instead mean a
            // chunked body of unknown length.
            ex.sendResponseHeaders(body == null ? 500 : 200, b.length == 0 ? -1 : b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        api = host + "/api";
    }

    @After public void stop() { server.stop(0); }

    /**
     * Answers /api like a video site. It returns either the category list, a detail record by ids,
     * or one page of names from a search, from category 2, or from the default nine films.
     */
    private String answer(Map<String, String> q) {
        // An empty query or ac=list yields the two categories with an empty list; the home test
        // expects their names joined as tid_names.
        if (q.isEmpty() || "list".equals(q.get("ac"))) return "{\"class\":[{\"type_id\":1,\"type_name\":\"电影\"},{\"type_id\":2,\"type_name\":\"剧集\"}],\"list\":[]}";
        // ids=0 gives an empty list, which the parse test expects detail() to turn into null.
        if ("0".equals(q.get("ids"))) return "{\"list\":[]}";
        if ("9".equals(q.get("ids"))) return "{\"list\":[{\"vod_id\":9,\"vod_name\":\"空片\",\"vod_play_url\":\"\"}]}";
        // Every other ids value, 1 and 5 included, returns this same record. Its play_from leaves
        // line B's name empty. In line B, the first episode has no name$ part, the second has an
        // empty name, and a trailing # leaves an empty piece.
        if (q.containsKey("ids")) return "{\"list\":[{\"vod_id\":5,\"vod_name\":\"星一\",\"vod_year\":\"2020\",\"vod_area\":\"中国\","
                + "\"vod_content\":\"<p>剧情</p>\",\"vod_play_from\":\"线路A$$$\",\"vod_play_url\":\"第1集$" + host + "/a1#第2集$"
                + host + "/a2$$$" + host + "/b1#$" + host + "/b2#\"}]}";
        // vod_id below is the index in this list plus one, so ids belong to a result list rather
        // than to a film: the second item of category 2 gets id 2.
        List<String> names = new ArrayList<>();
        // Only the exact word 星 matches anything; any other search word gives an empty list, which
        // the search test relies on for the empty state.
        if (q.containsKey("wd")) { if (q.get("wd").equals("星")) { names.add("星一"); names.add("星二"); } }
        else if ("2".equals(q.get("t"))) { names.add("剧一"); names.add("福利片"); }
        else for (int i = 1; i <= 9; i++) names.add("片" + i);
        int pg = Integer.parseInt(q.getOrDefault("pg", "1"));
        StringBuilder b = new StringBuilder("{\"list\":[");
        // Page pg covers indices from (pg-1)*6 up to min(size, pg*6), exclusive: with nine films,
        // page 1 is 0..5, page 2 is 6..8 and page 3 is empty. A comma goes before every item
        // except the first of its page.
        for (int i = (pg - 1) * 6; i < Math.min(names.size(), pg * 6); i++)
            b.append(i > (pg - 1) * 6 ? "," : "").append("{\"vod_id\":").append(i + 1).append(",\"vod_name\":\"")
                    .append(names.get(i)).append("\",\"vod_remarks\":\"HD\"}");
        return b.append("]}").toString();
    }

    /**
     * Polls up to 250 times and sleeps 20 ms after each miss, so it waits about five seconds
     * before failing. Each round idles the main looper first, so callbacks posted by the app's
     * background loads run before the check.
     */
    private static void waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 250; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.call()) return;
        }
        fail("timed out");
    }

    /**
     * Measures and lays out the whole window at a fixed 960x540, so lists and grids create child
     * rows with real bounds for getChildAt and for touch coordinates.
     */
    private static void layout(Activity a) {
        View d = a.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 960, 540);
    }

    /**
     * Pops the next activity start recorded by the shadow application, or null once none remain.
     * Each call uses up one intent, which is why waiting loops store the one they find in an
     * array.
     */
    private Intent next() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    /**
     * After a button opens a second dialog, this returns the new one, so the form and the
     * confirmation are reached through it.
     */
    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * The dialog's custom content view. Tests index its children by position, so they depend on
     * the order the dialog adds them.
     */
    private static ViewGroup dialogView() { return (ViewGroup) shadowOf(dialog()).getView(); }

    /**
     * Saving an address typed into the add form must make it the active source and go straight to
     * the list screen with both categories of answer().
     */
    @Test public void homeWithNoSourceOpensManagerAndAnAddedSourceOpensItsFirstCategory() throws Exception {
        Robolectric.buildActivity(VodHomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog().isShowing());                            // 源管理自动打开
        ((Button) dialogView().getChildAt(1)).performClick();        // 添加源
        ViewGroup form = dialogView();
        ((EditText) form.getChildAt(1)).setText(api);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] got = new Intent[1];
        waitFor(() -> (got[0] = next()) != null);
        assertEquals(VodListActivity.class.getName(), got[0].getComponent().getClassName());
        assertEquals("电影|剧集", got[0].getStringExtra("tid_names"));
        assertEquals(api, SourceStore.getActiveUrl(app, true));
    }

    /**
     * The active index starts at 2. Removing row 0, which sits before it, must move the active
     * index to 1 so it still points at C. Removing row 1 then deletes the active source, and B at
     * index 0 takes over. The n= parameter only makes the three addresses differ, since answer()
     * ignores it. Finally the grid must be empty and the state text must show no source.
     */
    @Test public void deletingSourcesRepairsTheActiveIndexAndLoadsTheNewActiveOne() throws Exception {
        List<SourceStore.Source> s = new ArrayList<>();
        for (String n : new String[]{"A", "B", "C"}) s.add(new SourceStore.Source(n, api + "?n=" + n));
        SourceStore.saveSources(app, true, s);
        SourceStore.setActiveIndex(app, true, 2);
        VodHomeActivity a = Robolectric.buildActivity(VodHomeActivity.class).setup().get();
        a.findViewById(R.id.btnVodSource).performClick();
        ListView rows = (ListView) dialogView().getChildAt(0);
        for (int pos : new int[]{0, 1}) {                            // 先删 A（在当前之前），再删当前的 C
            rows.getOnItemLongClickListener().onItemLongClick(rows, null, pos, pos);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, SourceStore.getActiveIndex(app, true));
        assertEquals(api + "?n=B", SourceStore.getActiveUrl(app, true));
        assertTrue(rows.getAdapter().getItem(0).toString().contains("[当前]"));
        Intent[] got = new Intent[1];                                // 新的当前源 B 被加载，进它的第一栏目
        // Intents from earlier loads may still be queued, so the wait keeps popping until one
        // carries B's address as base.
        waitFor(() -> (got[0] = next()) != null && (api + "?n=B").equals(got[0].getStringExtra("base")));
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);   // 删掉最后一个源：栏目清空
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((GridView) a.findViewById(R.id.gridCats)).getCount());
        assertEquals(a.getString(R.string.vodpg_no_source), ((TextView) a.findViewById(R.id.tvVodState)).getText().toString());
    }

    /**
     * The old video address is imported as the active source. After the list is saved empty, a
     * second migration must not bring it back, even though the old key is still set.
     */
    @Test public void legacyShellAddressBecomesTheActiveSourceOnce() {
        app.getSharedPreferences("cdesk_shell", 0).edit().putString("vod_api", api).commit();
        SourceStore.migrateFromLegacy(app);
        assertEquals(api, SourceStore.getActiveUrl(app, true));
        SourceStore.saveSources(app, true, new ArrayList<SourceStore.Source>());
        SourceStore.migrateFromLegacy(app);
        assertTrue(SourceStore.getSources(app, true).isEmpty());
    }

    /**
     * The list is laid out on every poll so it can reach its end and request page 2. Item 1 of the
     * category dialog is category 2, and a down key sent before its results arrive must not
     * disturb the switch.
     */
    @Test public void listPagesOnScrollAndSwitchesCategory() throws Exception {
        Intent i = new Intent(app, VodListActivity.class).putExtra("base", api)
                .putExtra("tids", "1|2").putExtra("tid_names", "电影|剧集");
        VodListActivity a = Robolectric.buildActivity(VodListActivity.class, i).setup().get();
        ListView lv = a.findViewById(R.id.lvVideos);
        waitFor(() -> { layout(a); return lv.getCount() == 9; });   // 第 1 页 6 条，滚到底接上第 2 页
        a.findViewById(R.id.btnCats).performClick();
        shadowOf(dialog()).clickOnItem(1);
        lv.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));   // 新分类到来前按下键
        waitFor(() -> lv.getCount() == 2);
        assertEquals("剧集", ((TextView) a.findViewById(R.id.tvVodTitle)).getText().toString());
        // Position 1 is the second result, whose vod_id is 2.
        lv.performItemClick(null, 1, 1);
        assertEquals("2", next().getStringExtra("id"));
        // Picking 0 and then 1 leaves a category-1 request unanswered. After the pause the count
        // must be exactly 2, so a late page for a category the user has left must not be added.
        for (int pick : new int[]{0, 1}) {                           // 电影第一页还在路上就切回剧集
            a.findViewById(R.id.btnCats).performClick();
            shadowOf(dialog()).clickOnItem(pick);
        }
        Thread.sleep(300);
        waitFor(() -> lv.getCount() >= 2);
        assertEquals(2, lv.getCount());
    }

    @Test public void searchShowsMatchesOrTheEmptyState() throws Exception {
        for (String key : new String[]{"星", "无此片"}) {
            Intent i = new Intent(app, VodListActivity.class).putExtra("base", api).putExtra("key", key);
            VodListActivity a = Robolectric.buildActivity(VodListActivity.class, i).setup().get();
            TextView state = a.findViewById(R.id.tvVodState);
            ListView lv = a.findViewById(R.id.lvVideos);
            // The wait accepts either outcome, so the count assertion is what tells the two words
            // apart.
            waitFor(() -> lv.getCount() > 0 || state.getText().toString().equals(a.getString(R.string.vodpg_empty)));
            assertEquals(key.equals("星") ? 2 : 0, lv.getCount());
        }
    }

    /**
     * The record has two lines, so the bar shows two buttons. Picking line B and touching the
     * grid's second cell must start the player with host/b2, an episode whose name is empty in the
     * answer.
     */
    @Test public void detailShowsLinesAndATouchedEpisodePlays() throws Exception {
        Intent i = new Intent(app, VodDetailActivity.class).putExtra("base", api).putExtra("id", "5").putExtra("name", "?");
        VodDetailActivity a = Robolectric.buildActivity(VodDetailActivity.class, i).setup().get();
        LinearLayout bar = a.findViewById(R.id.lineBar);
        waitFor(() -> bar.getChildCount() == 2);
        bar.getChildAt(1).performClick();
        GridView grid = a.findViewById(R.id.gridEps);
        // Layout comes after the line switch, so the grid has cells for the chosen line to hit.
        layout(a);
        View cell = grid.getChildAt(1);
        long t = SystemClock.uptimeMillis();
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling lets the click that the release posts actually run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent p = next();
        assertEquals(PlayerActivity.class.getName(), p.getComponent().getClassName());
        assertEquals(host + "/b2", p.getStringExtra("url"));
    }

    /**
     * Line names come from play_from split on $$$. The unnamed first episode of line B must get a
     * numbered default and keep its url.
     */
    @Test public void answersAreParsedByTheRules() throws Exception {
        SourceApi.Detail d = SourceApi.detail(api, "5", app);
        assertEquals("线路A", d.lines.get(0).name);
        assertEquals("第2集", d.lines.get(0).eps.get(1).name);
        assertEquals(2, d.lines.get(1).eps.size());                  // 末尾空集被略过
        assertEquals("第 1 集", d.lines.get(1).eps.get(0).name);
        assertEquals(host + "/b1", d.lines.get(1).eps.get(0).url);
        assertTrue(SourceApi.detail(api, "9", app).lines.isEmpty());  // 无播放地址
        // For catsFrom, HTML means no categories rather than an error, and whitespace before the
        // JSON is accepted.
        assertTrue(SourceApi.catsFrom("<html>oops").isEmpty());
        assertEquals("2", SourceApi.catsFrom(" {\"class\":[{\"type_id\":2,\"type_name\":\"剧\"}]}").get(0).id);
        try { SourceApi.videos(host + "/bad", "1", 1); fail(); } catch (org.json.JSONException expected) {}
        // Unknown paths answer 500, which get() reports as an IOException with the message HTTP
        // 500.
        try { SourceApi.get(host + "/none"); fail(); } catch (java.io.IOException e) { assertEquals("HTTP 500", e.getMessage()); }
        assertNull(SourceApi.detail(api, "0", app));                  // 没有这部
        assertEquals("星一", SourceApi.detail(api + "?x=1", "5", app).name);  // 地址已带 ?
    }

    /**
     * Types an address into the shell and presses load; the returned list fills in later, from a
     * background load.
     */
    private ListView shell(ActivityController<VodShellActivity> c, String addr) throws Exception {
        VodShellActivity a = c.get();
        ((EditText) a.findViewById(R.id.etSource)).setText(addr);
        a.findViewById(R.id.btnLoad).performClick();
        return a.findViewById(R.id.lvItems);
    }

    /** Touches row pos of the list, held for ms. */
    private static void touch(ListView lv, int pos, long ms) {
        layout((Activity) lv.getContext());
        // ListView only has children for visible rows, so the row index is taken relative to the
        // first visible position.
        View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
        long t = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling while the finger is down lets a long-press timer fire: the tests use 50 ms for a
        // tap and 1000 ms for a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
        // The 300 ms idle lets the click posted on release run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Presses a key on the screen, held for ms, as the TV remote does out of touch mode. */
    private static void press(Activity a, int code, long ms) {
        View d = a.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        // Keys go to the decor view, so they reach whichever view has focus, as with a remote.
        d.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        d.dispatchKeyEvent(new KeyEvent(t, t + ms, KeyEvent.ACTION_UP, code, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * From a config the shell shows sites, then categories, then videos, then lines. Holding OK
     * for a second must store a favourite under vod:<api>:1 without opening the row, and a long
     * touch removes it again. Tapping the film lists its two lines, and tapping line A plays a1
     * with a2 passed as the alternate.
     */
    @Test public void shellRowsOpenByTouchAndByOkAndAVideoIsFavouredByALongPressOrHeldOk() throws Exception {
        ActivityController<VodShellActivity> c = Robolectric.buildActivity(VodShellActivity.class).setup();
        VodShellActivity a = c.get();
        ListView lv = shell(c, host + "/cfg");
        TextView status = a.findViewById(R.id.tvStatus);
        waitFor(() -> lv.getCount() == 2);                           // 配置 → 两个站点
        touch(lv, 0, 50);                                            // 坏站：分类取不到，仍是站点
        waitFor(() -> status.getText().toString().startsWith(a.getString(R.string.shell_failed)));
        assertEquals("坏站", lv.getAdapter().getItem(0));
        touch(lv, 1, 50);
        waitFor(() -> lv.getCount() == 2 && "电影".equals(lv.getAdapter().getItem(0)));
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, 50);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER, 50);                  // 遥控 OK 进剧集
        waitFor(() -> lv.getCount() == 1);                           // 福利片被过滤
        SharedPreferences fav = app.getSharedPreferences("cdesk_fav", 0);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER, 1000);                // 按住 OK 收藏
        assertTrue(fav.getString("vod:" + api + ":1", "").contains("剧一"));
        assertEquals(1, lv.getCount());
        touch(lv, 0, 1000);                                          // 长按再取消
        assertFalse(fav.contains("vod:" + api + ":1"));
        touch(lv, 0, 50);
        waitFor(() -> lv.getCount() == 2);
        touch(lv, 0, 50);
        Intent p = next();
        assertEquals(host + "/a1", p.getStringExtra("url"));
        assertEquals(host + "/a2", p.getStringArrayExtra("alt_urls")[0]);
    }

    /**
     * The same shell shows an API address as categories and a playlist as a flat list. With the
     * filter on, the playlist loses one entry; with it off, both show and the second plays b.mp4.
     */
    @Test public void shellTellsApiFromPlaylistAndFiltersByTheSetting() throws Exception {
        ListView lv = shell(Robolectric.buildActivity(VodShellActivity.class).setup(), api);
        waitFor(() -> lv.getCount() == 2 && "电影".equals(lv.getAdapter().getItem(0)));
        ListView flat = shell(Robolectric.buildActivity(VodShellActivity.class).setup(), host + "/list.m3u");
        waitFor(() -> flat.getCount() == 1);
        ContentFilter.setEnabled(app, false);
        ListView all = shell(Robolectric.buildActivity(VodShellActivity.class).setup(), host + "/list.m3u");
        waitFor(() -> all.getCount() == 2);
        all.performItemClick(null, 1, 1);
        assertEquals(host + "/b.mp4", next().getStringExtra("url"));
    }

    /**
     * The saved music address loads on start, and playing the second entry puts it first in
     * history. A pending link with an empty target is taken into the music shell's address field
     * and removed from preferences.
     */
    @Test public void musicShellReloadsItsPlaylistAndTakesAnUntargetedLink() throws Exception {
        SharedPreferences sp = app.getSharedPreferences("cdesk_shell", 0);
        sp.edit().putString("music_src", host + "/list.m3u").commit();
        MusicShellActivity a = Robolectric.buildActivity(MusicShellActivity.class).setup().get();
        waitFor(() -> a.lvItems.getCount() == 2);
        a.lvItems.performItemClick(null, 1, 1);
        assertEquals(host + "/b.mp4", History.all(app).get(0).url);
        sp.edit().putString("pending_src", host + "/cfg").putString("pending_target", "").commit();
        MusicShellActivity b = Robolectric.buildActivity(MusicShellActivity.class).setup().get();
        assertEquals(host + "/cfg", b.etSource.getText().toString());
        assertFalse(sp.contains("pending_src"));
    }

    /**
     * NATIVE graphics gives real text measurement, so getLineCount reflects the button's width.
     * For each language from SIMP to TRAD, MODE_COUNT clicks visit every mode, and each label must
     * fit on one line.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMusicShellsModeButtonShowsEveryModeOnOneLine() throws Exception {
        for (int lang = LangManager.SIMP; lang <= LangManager.TRAD; lang++) {
            LangManager.setIndex(app, lang);
            MusicShellActivity a = Robolectric.buildActivity(MusicShellActivity.class).setup().get();
            ViewGroup bar = a.findViewById(R.id.rootShell);
            bar = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
            Button mode = (Button) bar.getChildAt(bar.getChildCount() - 1);
            for (int i = 0; i < PlayQueue.MODE_COUNT; i++) {
                mode.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                layout(a);
                assertEquals(mode.getText().toString(), 1, mode.getLineCount());
            }
        }
    }

    /**
     * Pending links override the saved addresses: the video shell loads /cfg and the music shell
     * loads /two.m3u. The hit counts prove /cfg was fetched once in all and /list.m3u never.
     */
    @Test public void aWaitingLinkIsFetchedOnceInPlaceOfTheSavedAddress() throws Exception {
        SharedPreferences sp = app.getSharedPreferences("cdesk_shell", 0);
        sp.edit().putString("vod_api", host + "/cfg").putString("music_src", host + "/list.m3u")
                .putString("pending_src", host + "/cfg").putString("pending_target", "vod").commit();
        ListView lv = Robolectric.buildActivity(VodShellActivity.class).setup().get().findViewById(R.id.lvItems);
        waitFor(() -> lv.getCount() == 2);
        sp.edit().putString("pending_src", host + "/two.m3u").putString("pending_target", "music").commit();
        MusicShellActivity m = Robolectric.buildActivity(MusicShellActivity.class).setup().get();
        waitFor(() -> m.lvItems.getCount() == 1);
        // The pause gives any stray second load time to reach the server before the counts are
        // read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, lv.getCount());
        assertEquals("曲二", m.lvItems.getAdapter().getItem(0));
        assertEquals(Integer.valueOf(1), hits.get("/cfg"));
        assertNull(hits.get("/list.m3u"));
    }

    /**
     * Turning on the transfer page starts a server whose address is shown. Its page must mention
     * the target header, and text posted to /text with target vod must open the video shell with
     * that text as its address, which then loads.
     */
    @Test public void linkSentOnTheTransferPageOpensTheVodShellWhichLoadsIt() throws Exception {
        ActivityController<TransferActivity> tc = Robolectric.buildActivity(TransferActivity.class).setup();
        tc.get().findViewById(R.id.btnToggle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String addr = ((TextView) tc.get().findViewById(R.id.tvAddr)).getText().toString();
        // Keeps the port part of the shown address and uses loopback as the host.
        String base = "http://127.0.0.1" + addr.substring(addr.lastIndexOf(':'));
        try (InputStream in = new URL(base + "/").openStream()) { assertTrue(new String(in.readAllBytes()).contains("X-CDesk-Target")); }
        HttpURLConnection h = (HttpURLConnection) new URL(base + "/text").openConnection();
        h.setDoOutput(true);
        h.setRequestProperty("X-CDesk-Target", "vod");
        h.getOutputStream().write(api.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, h.getResponseCode());
        Intent[] got = new Intent[1];
        waitFor(() -> (got[0] = next()) != null);
        tc.destroy();
        assertEquals(VodShellActivity.class.getName(), got[0].getComponent().getClassName());
        SharedPreferences sp = app.getSharedPreferences("cdesk_shell", 0);
        VodShellActivity a = Robolectric.buildActivity(VodShellActivity.class, got[0]).setup().get();
        assertEquals(api, ((EditText) a.findViewById(R.id.etSource)).getText().toString());
        ListView lv = a.findViewById(R.id.lvItems);
        waitFor(() -> lv.getCount() == 2);
        sp.edit().putString("pending_src", host + "/cfg").putString("pending_target", "music").commit();
        Robolectric.buildActivity(VodShellActivity.class).setup();      // 目标不是点播：留给音乐壳
        assertEquals(host + "/cfg", sp.getString("pending_src", ""));
    }
}
