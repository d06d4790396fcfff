/*
 * Tests the live, music and radio pages and their parsers against a local HTTP server that the
 * test fills with playlists and a silent WAV. serve() starts the server on a free port before each
 * test and stores texts by path in files. Tests point a page at a URL, either through the address
 * dialog, preferences or a transfer push, then poll with until() while loading runs off the main
 * thread. stop() shuts the server and clears the process-wide MusicKernel, so state does not leak
 * between tests. The same server also backs the daytime palette check and the station probe.
 */
package com.c.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MediaPagesTest {
    /**
     * Started fresh per test on an ephemeral port; host holds its base URL.
     */
    private HttpServer server;
    private String host;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Looked up at request time, so entries added after start() are still served.
     */
    private final Map<String, String> files = new HashMap<>();

    /** Serves the texts in files, /tone.wav (a short WAV) for every stream, else 404. */
    @Before public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            // getPath drops the query, so every "?x" variant of /tone.wav serves the same bytes
            // while staying a distinct URL.
            byte[] b = p.equals("/tone.wav") ? wav() : files.containsKey(p) ? files.get(p).getBytes(StandardCharsets.UTF_8) : new byte[0];
            // An empty body is sent as 404 with length -1, meaning no body follows.
            ex.sendResponseHeaders(b.length == 0 ? 404 : 200, b.length == 0 ? -1 : b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        String t = host + "/tone.wav";
        // CCTV-1 appears twice in one group, so the page should merge it into one channel with ?b
        // as its alternate.
        files.put("/live.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"央视\",CCTV-1\n" + t + "?a\n#EXTINF:-1 group-title=\"央视\",CCTV-1\n" + t + "?b\n"
                + "#EXTINF:-1 group-title=\"央视\",CCTV-13\n" + t + "?c\n#EXTINF:-1 group-title=\"卫视\",湖南卫视\n" + t + "?d\n");
        // Lines ending ",#genre#" open a group; CCTV-1 is listed in both groups.
        files.put("/live.txt", "央视频道,#genre#\nCCTV-1," + t + "?a\nCCTV-5," + t + "?e\n地方,#genre#\nCCTV-1," + t + "?b\n北京卫视," + t + "?f\n");
        // A config whose lives entry points at /live.txt, letting fetch follow the link.
        files.put("/cfg.json", "{\"sites\":[],\"lives\":[{\"name\":\"\",\"url\":\"" + host + "/live.txt\"}]}");
        // Six songs using different keys for title, artist and URL; the entry without a URL and
        // the one with "a:b" are the two the page must drop.
        files.put("/music.json", "{\"songs\":[{\"name\":\"晴天\",\"artist\":\"周杰伦\",\"album\":\"叶惠美\",\"url\":\"" + t + "?1\"},"
                + "{\"title\":\"后来\",\"singer\":\"刘若英\",\"url\":\"" + t + "?2\"},{\"song\":\"Yesterday\",\"author\":\"The Beatles\",\"src\":\"" + t + "?3\"},"
                + "{\"name\":\"Tone\",\"link\":\"" + t + "?4\"},{\"name\":\"no url\",\"artist\":\"x\"},{\"name\":\"short\",\"url\":\"a:b\"}]}");
        // /gone.mp3 is not in files, so that station answers 404 and counts as dead.
        files.put("/radio.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"CN\",中国之声\n" + t + "?cnr\n#EXTINF:-1 group-title=\"CN\",停播台\n" + host + "/gone.mp3\n"
                + "#EXTINF:-1 group-title=\"GB\",BBC\n" + t + "?bbc\n");
    }

    @After public void stop() throws Exception {
        server.stop(0);
        // MusicKernel is a process-wide singleton: drop it so the next test gets one on its own app
        Field f = MusicKernel.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) ((MusicKernel) f.get(null)).stop();
        f.set(null, null);
    }

    private static byte[] wav() {
        int n = 8000;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Each pair is a value and its byte count; both header data-size fields are derived from
        // n, the sample count, times 2 bytes.
        int[][] head = {{0x46464952, 4}, {36 + n * 2, 4}, {0x45564157, 4}, {0x20746d66, 4}, {16, 4}, {1, 2}, {1, 2}, {8000, 4}, {16000, 4}, {2, 2}, {16, 2}, {0x61746164, 4}, {n * 2, 4}};
        // Writes each value low byte first, using exactly its byte count.
        for (int[] h : head) for (int i = 0; i < h[1]; i++) b.write((h[0] >> (8 * i)) & 0xFF);
        // The samples are 8000 two-byte zeros, so the tone is silent.
        b.writeBytes(new byte[n * 2]);
        return b.toByteArray();
    }

    private static void until(BooleanSupplier c) throws Exception {
        // Checks up to 300 times, 20 ms apart, about 6 s in all, idling the main looper each time
        // so results posted by background loads reach the views.
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
        assertTrue(c.getAsBoolean());
    }

    /** Types an address into the dialog a page's address button opens and presses OK. */
    private static void setAddress(android.app.Activity a, int button, String url) {
        a.findViewById(button).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(url);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static List<String> rows(AdapterView<?> v) {
        List<String> out = new ArrayList<>();
        // String.valueOf lets rows compare any adapter items as text.
        for (int i = 0; i < v.getAdapter().getCount(); i++) out.add(String.valueOf(v.getAdapter().getItem(i)));
        return out;
    }

    private static void pick(AdapterView<?> v, int pos) {
        v.performItemClick(null, pos, pos);
    }

    @Test public void livePageShowsGroupsPlaysAChannelWithItsAlternateAndShowsFailure() throws Exception {
        LiveHomeActivity a = Robolectric.buildActivity(LiveHomeActivity.class).setup().get();
        TextView state = a.findViewById(R.id.tvLiveState);
        assertEquals(a.getString(R.string.livepg_no_source), state.getText().toString());

        setAddress(a, R.id.btnLiveApi, host + "/live.m3u");
        AdapterView<?> grid = a.findViewById(R.id.gridLive);
        // The two groups, not the four entries, fill the grid first.
        until(() -> rows(grid).size() == 2);
        assertEquals(Arrays.asList("央视", "卫视"), rows(grid));
        // Opening a group swaps the grid to its channels; the doubled CCTV-1 shows once.
        pick(grid, 0);
        assertEquals(Arrays.asList("CCTV-1", "CCTV-13"), rows(grid));
        pick(grid, 0);
        Intent i = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("live", i.getStringExtra("kind"));
        assertEquals(host + "/tone.wav?a", i.getStringExtra("url"));
        // The duplicate entry's URL travels as the alternate line.
        assertArrayEquals(new String[]{host + "/tone.wav?b"}, i.getStringArrayExtra("alt_urls"));

        // CH+ in the player walks the channels the page put into LiveApi.CACHE
        ActivityController<PlayerActivity> pc = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        // Next steps to the following channel in the cached group, CCTV-13.
        pc.get().findViewById(R.id.btnNext).performClick();
        assertEquals("CCTV-13", ((TextView) pc.get().findViewById(R.id.tvPlayerTitle)).getText().toString());
        pc.pause().stop().destroy();

        // Back from the channel list returns to the groups.
        a.onBackPressed();
        assertEquals(Arrays.asList("央视", "卫视"), rows(grid));
        setAddress(a, R.id.btnLiveApi, host + "/missing.m3u");
        // A 404 address shows the failure status and empties the grid.
        until(() -> state.getText().toString().equals(a.getString(R.string.livepg_failed, "HTTP 404")));
        assertEquals(0, rows(grid).size());
    }

    @Test public void linkSentForLiveOpensTheLivePageWhichAddsAndLoadsIt() throws Exception {
        TransferActivity t = Robolectric.buildActivity(TransferActivity.class).setup().get();
        t.findViewById(R.id.btnToggle).performClick();
        ShadowLooper.idleMainLooper();
        String addr = ((TextView) t.findViewById(R.id.tvAddr)).getText().toString();
        HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1" + addr.substring(addr.lastIndexOf(':')) + "/text").openConnection();
        h.setDoOutput(true);
        // This header routes the pushed text to the live page.
        h.setRequestProperty("X-CDesk-Target", "live");
        h.getOutputStream().write((host + "/live.m3u").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, h.getResponseCode());
        // The transfer server starts the activity from its own thread, so this waits until the
        // intent is queued.
        until(() -> shadowOf(t.getApplication()).peekNextStartedActivity() != null);
        Intent i = shadowOf(t.getApplication()).getNextStartedActivity();
        assertEquals(LiveHomeActivity.class.getName(), i.getComponent().getClassName());

        LiveHomeActivity a = Robolectric.buildActivity(LiveHomeActivity.class, i).setup().get();
        AdapterView<?> grid = a.findViewById(R.id.gridLive);
        until(() -> rows(grid).size() == 2);
        assertEquals(Arrays.asList("央视", "卫视"), rows(grid));
        // The live page stores the pushed URL as the active live source and clears the pending
        // entry.
        assertEquals(host + "/live.m3u", SourceStore.getActiveUrl(app, false));
        assertEquals("", app.getSharedPreferences("cdesk_shell", 0).getString("pending_src", ""));
    }

    @Test public void liveConfigListsAreGroupedInOrderWithDoubledNamesAsAlternates() throws Exception {
        // build() keeps groups in file order; CCTV-1's second line sits in the other group.
        List<LiveApi.Group> g = LiveHomeActivity.build(LiveHomeActivity.fetch(app, host + "/cfg.json"));
        assertEquals(2, g.size());
        assertEquals("央视频道", g.get(0).name);
        assertEquals(2, g.get(0).channels.size());
        assertEquals("地方", g.get(1).name);
        // urlsFor searches the shared cache, so the groups are loaded into it first.
        LiveApi.CACHE.clear();
        LiveApi.CACHE.addAll(g);
        // the same name in another group still counts as the same channel's other line
        assertArrayEquals(new String[]{host + "/tone.wav?b"}, LiveApi.urlsFor("CCTV-1", host + "/tone.wav?a"));
        // CCTV-5 has a single line, so it has no alternates.
        assertEquals(0, LiveApi.urlsFor("CCTV-5", host + "/tone.wav?e").length);
    }

    @Test public void musicPageListsSongsPlaysThemAsAQueueSwitchesModeAndSearches() throws Exception {
        MusicHomeActivity a = Robolectric.buildActivity(MusicHomeActivity.class).setup().get();
        setAddress(a, R.id.btnMusicApi, host + "/music.json");
        AdapterView<?> lv = a.findViewById(R.id.lvMusic);
        until(() -> rows(lv).size() == 4);
        // A row joins title and artist with " - ", or shows the title alone when no artist is
        // given.
        assertEquals(Arrays.asList("晴天 - 周杰伦", "后来 - 刘若英", "Yesterday - The Beatles", "Tone"), rows(lv));

        // Picking row 1 queues all four songs and starts at that index, also recording a music
        // history entry.
        pick(lv, 1);
        MusicKernel k = MusicKernel.get(a);
        assertEquals(4, k.queueSize());
        assertEquals(1, k.queueIndex());
        assertEquals(host + "/tone.wav?2", k.url());
        assertEquals("后来 - 刘若英", k.title());
        History.Entry h = History.all(a).get(0);
        assertEquals("music", h.kind);
        assertEquals(host + "/tone.wav?2", h.url);

        Button mode = a.findViewById(R.id.btnPlayMode);
        int before = k.playMode();
        mode.performClick();
        ShadowLooper.idleMainLooper();
        // Each click advances the mode by one, wrapping at MODE_COUNT.
        assertEquals((before + 1) % PlayQueue.MODE_COUNT, k.playMode());
        assertEquals(a.getString(R.string.play_mode_full, a.getString(MusicKernel.modeLabelRes(k.playMode()))), mode.getText().toString());

        ((EditText) a.findViewById(R.id.etJsSearch)).setText("beatles");
        a.findViewById(R.id.btnJsSearch).performClick();
        // The search matches the artist text regardless of case.
        assertEquals(Arrays.asList("Yesterday - The Beatles"), rows(lv));
    }

    @Test public void radioPageFiltersChinaMarksTheDeadStationAndPlaysLive() throws Exception {
        // The radio address comes from preferences, so the page loads on start.
        app.getSharedPreferences("cdesk_music", 0).edit().putString("radio_url", host + "/radio.m3u").commit();
        RadioHomeActivity a = Robolectric.buildActivity(RadioHomeActivity.class).setup().get();
        AdapterView<?> lv = a.findViewById(R.id.lvRadio);
        until(() -> rows(lv).size() == 3);
        a.findViewById(R.id.btnRadioCn).performClick();
        // The CN filter keeps the two stations of the CN group.
        assertEquals(Arrays.asList("中国之声", "停播台"), rows(lv));

        a.findViewById(R.id.btnRadioTest).performClick();
        TextView state = a.findViewById(R.id.tvRadioState);
        assertEquals(a.getString(R.string.musicpg_testing), state.getText().toString());
        // The test button is disabled while probing and re-enabled once results are in.
        until(() -> a.findViewById(R.id.btnRadioTest).isEnabled());
        // Only the 404 station gets the cross mark.
        assertEquals(Arrays.asList("中国之声", "✗ 停播台"), rows(lv));

        pick(lv, 0);
        MusicKernel k = MusicKernel.get(a);
        // Radio plays through the kernel in live mode.
        assertTrue(k.live());
        assertEquals(host + "/tone.wav?cnr", k.url());
        a.findViewById(R.id.btnRadioIntl).performClick();
        assertEquals(Arrays.asList("BBC"), rows(lv));
    }

    /** By day the pages' texts take the light palette's colours, and a themed button keeps its light pill in a dark dialog. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @SuppressWarnings("unchecked")
    public void byDayThePagesTextsAndDialogButtonsFollowTheLightPalette() throws Exception {
        TimeZone was = TimeZone.getDefault();
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Same offset formula as the night test, aimed at 10:00 local; the zone is restored in
        // finally.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", ((10 - utc + 36) % 24) - 12)));
        try {
            // Index 1 is taken as the palette in force by day.
            ThemeManager.Palette p = ThemeManager.PALETTES[1];
            // Each page is given a source up front, so it loads without the dialog.
            SourceStore.saveSources(app, false, Arrays.asList(new SourceStore.Source("s", host + "/live.m3u")));
            SourceStore.setActiveIndex(app, false, 0);
            app.getSharedPreferences("cdesk_music", 0).edit().putString("music_api", host + "/music.json")
                    .putString("radio_url", host + "/radio.m3u").commit();
            Class<?>[] pages = {LiveHomeActivity.class, MusicHomeActivity.class, RadioHomeActivity.class};
            int[][] ids = {{R.id.tvLiveTitle, R.id.tvLiveState, R.id.gridLive}, {R.id.tvMusicTitle, R.id.tvMusicState, R.id.lvMusic},
                    {R.id.tvRadioTitle, R.id.tvRadioState, R.id.lvRadio}};
            for (int i = 0; i < pages.length; i++) {
                Activity a = Robolectric.buildActivity((Class<Activity>) pages[i]).setup().get();
                AdapterView<?> list = a.findViewById(ids[i][2]);
                // Waits until the list has at least one row, so getView(0) below has an item.
                until(() -> list.getAdapter().getCount() > 0);
                assertEquals(p.fg, ((TextView) a.findViewById(ids[i][0])).getCurrentTextColor());
                assertEquals(p.dim, ((TextView) a.findViewById(ids[i][1])).getCurrentTextColor());
                assertEquals(p.fg, ((TextView) list.getAdapter().getView(0, null, list)).getCurrentTextColor());
            }

            // the video source manager's close button, drawn on the dark dialog, sits on a light pill
            Robolectric.buildActivity(VodHomeActivity.class).setup();
            ShadowLooper.idleMainLooper();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ViewGroup box = (ViewGroup) shadowOf(d).getView();
            // The close button is the dialog view's last child.
            Button close = (Button) box.getChildAt(box.getChildCount() - 1);
            close.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
            close.layout(0, 0, 300, 60);
            Bitmap bmp = Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888);
            // The bitmap is filled with an opaque dark colour first, so a red channel above 0xC0
            // at (60,30) must come from the button's own light pill.
            bmp.eraseColor(0xFF424242);
            close.draw(new Canvas(bmp));
            assertEquals(p.fg, close.getCurrentTextColor());
            assertTrue(Color.red(bmp.getPixel(60, 30)) > 0xC0);
        } finally {
            TimeZone.setDefault(was);
        }
    }

    @Test public void stationFilterAndProbe() throws Exception {
        PlaylistParser.Item cn = new PlaylistParser.Item("a", " cn ", "u"), none = new PlaylistParser.Item("b", "", "u");
        // The group text " cn " still matches CN, so the filter ignores surrounding spaces and
        // case.
        assertTrue(RadioHomeActivity.inFilter(cn, RadioHomeActivity.CN) && !RadioHomeActivity.inFilter(cn, RadioHomeActivity.INTL));
        // A station with no group counts as international, and every station passes the ALL
        // filter.
        assertTrue(RadioHomeActivity.inFilter(none, RadioHomeActivity.INTL) && RadioHomeActivity.inFilter(none, RadioHomeActivity.ALL));

        // a refused port and a non-http address count as dead as well as a 404
        List<PlaylistParser.Item> st = Arrays.asList(new PlaylistParser.Item("ok", "", host + "/tone.wav"),
                new PlaylistParser.Item("404", "", host + "/x"), new PlaylistParser.Item("closed", "", "http://127.0.0.1:1/"),
                new PlaylistParser.Item("rtmp", "", "rtmp://127.0.0.1/live"));
        // deadOf returns the URLs that failed; only the reachable tone is left out.
        assertEquals(new java.util.HashSet<>(Arrays.asList(host + "/x", "http://127.0.0.1:1/", "rtmp://127.0.0.1/live")), RadioHomeActivity.deadOf(st));
    }
}
