/*
 * Exercises the media player screen, the on-demand disk cache, live channel alternates, the
 * background music kernel and media-key handling against a local HTTP server. The server runs on a
 * free port and serves generated WAV tones, recording every requested path in asked. Each player
 * test opens PlayerActivity through an Intent carrying url, name, live, kind and optional alt_urls
 * extras. It then pumps the main looper with waitFor until history, finishing or an error shows
 * up, and checks saved positions, history entries and the requested paths. stop() resets the
 * static live cache, the disk cache and the MusicKernel singleton so no test leaks state into the
 * next.
 */
package com.c.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Player, live channels, background music kernel and media keys. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private Application app;
    private HttpServer server;
    private String host;
    /** Paths the server was asked for, in order. */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

    @Before public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, so parallel runs cannot clash; the real port
        // is read back after start().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /media/<n>s/... is an n-second WAV; everything else is 404
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            asked.add(p);
            // substring(7, 8) reads the single character after "/media/", so "/media/3s/tone.wav"
            // gives a 3-second tone; durations are therefore limited to one digit, and any other
            // path gets an empty body.
            byte[] b = p.startsWith("/media/") ? wav(Integer.parseInt(p.substring(7, 8))) : new byte[0];
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of -1 tells the server there is no body, so unknown paths answer 404 with
            // nothing; the WAV content type is set even then.
            ex.sendResponseHeaders(b.length > 0 ? 200 : 404, b.length > 0 ? b.length : -1);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After public void stop() throws Exception {
        server.stop(0);
        LiveApi.CACHE.clear();
        DiskCache.clear(app);
        // The singleton lives in a private static field, so reflection is the only way to stop its
        // playback and clear it; the next MusicKernel.get then builds a fresh one.
        Field f = MusicKernel.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) ((MusicKernel) f.get(null)).stop();
        f.set(null, null);
    }

    /**
     * Builds a mono 16-bit PCM WAV at 8 kHz: a 44-byte header plus two bytes per sample; for 3
     * seconds that is 24000 samples, 48000 data bytes, a 48044-byte array and a RIFF size of
     * 48036.
     */
    static byte[] wav(int seconds) {
        int rate = 8000, n = rate * seconds, len = n * 2;
        byte[] b = new byte[44 + len];
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: chunk size 36 plus data length, fmt chunk size 16, format 1
        // (PCM), 1 channel, sample rate, byte rate rate*2, block align 2, 16 bits per sample, then
        // the data length; all little-endian as WAV requires.
        bb.put("RIFF".getBytes()).putInt(36 + len).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(len);
        // A 440 Hz sine at amplitude 8000, well inside the signed 16-bit range, so no sample
        // overflows.
        for (int i = 0; i < n; i++) bb.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b;
    }

    /** Runs the main looper with the clock moving (ExoPlayer needs it) until c holds. */
    private static void waitFor(Callable<Boolean> c) throws Exception {
        // Up to 600 rounds of 50 ms looper time, that is 30 s of virtual time; the short real
        // sleep lets the server thread and loader threads make progress between rounds.
        for (int i = 0; i < 600; i++) {
            if (c.call()) return;
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        fail("timed out");
    }

    /**
     * live is true only for kind "live"; alt_urls is added only when alternates are passed, so the
     * activity sees no extra otherwise; setup() drives create, start and resume.
     */
    private ActivityController<PlayerActivity> player(String url, String name, String kind, String... alts) {
        Intent i = new Intent(app, PlayerActivity.class).putExtra("url", url).putExtra("name", name)
                .putExtra("live", "live".equals(kind)).putExtra("kind", kind);
        if (alts.length > 0) i.putExtra("alt_urls", alts);
        return Robolectric.buildActivity(PlayerActivity.class, i).setup();
    }

    /**
     * Holds saved playback positions under keys "pos_<kind>_<url hashCode>", the form the tests
     * build by hand.
     */
    private SharedPreferences positions() { return app.getSharedPreferences("cdesk_player", Context.MODE_PRIVATE); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void playsAStreamToItsEndAndLeavesItInHistoryWithoutAPosition() throws Exception {
        String url = host + "/media/3s/tone.wav";
        ActivityController<PlayerActivity> c = player(url, "Tone", "vod");
        PlayerActivity a = c.get();
        assertEquals("Tone", text(a, R.id.tvPlayerTitle));
        // The player writes a history entry once the stream plays, so its presence means playback
        // started.
        waitFor(() -> !History.all(app).isEmpty());
        History.Entry e = History.all(app).get(0);
        assertEquals(url, e.url); assertEquals("Tone", e.name); assertEquals("vod", e.kind);
        waitFor(a::isFinishing);                      // the on-demand screen closes at the end
        c.pause().stop().destroy();                   // what the host does after finish()
        // At the natural end the saved position is removed rather than left at the duration.
        assertFalse("progress dropped at the end", positions().contains("pos_vod_" + url.hashCode()));
        // the stream went through the disk cache (on-demand, cache on by default)
        assertTrue(new File(app.getCacheDir(), "exo_cache").list().length > 0);
        DiskCache.clear(app);
        // clear deletes the whole exo_cache directory, not just its files.
        assertFalse(new File(app.getCacheDir(), "exo_cache").exists());
    }

    @Test public void resumesASavedPositionShowsItAndSavesItOnPauseButNotForLive() throws Exception {
        String url = host + "/media/5s/film.wav";
        // Seeds a saved position of 3000 ms before the screen opens, plus a seek step of 10
        // seconds in the settings.
        positions().edit().putLong("pos_vod_" + url.hashCode(), 3000).commit();
        app.getSharedPreferences("cdesk_settings", Context.MODE_PRIVATE).edit().putInt("player_seek_step", 10).commit();
        ActivityController<PlayerActivity> c = player(url, "Film", "vod");
        PlayerActivity a = c.get();
        a.findViewById(R.id.btnPlayPause).performClick();   // paused before it is ready: stays put
        assertEquals("▶", text(a, R.id.btnPlayPause));
        waitFor(() -> !History.all(app).isEmpty());
        // 24 rounds of 50 ms give 1.2 s of looper time so the position, duration, buffer and clock
        // labels get refreshed.
        for (int i = 0; i < 24; i++) ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // The seeded 3000 ms shows as 00:03, proving the screen resumed there.
        assertEquals("00:03", text(a, R.id.tvPos));
        // A 5-second file may show as 00:04 or 00:05 depending on how the duration rounds.
        assertTrue(text(a, R.id.tvDur), text(a, R.id.tvDur).matches("00:0[45]"));
        assertTrue(text(a, R.id.tvBuf), text(a, R.id.tvBuf).matches("Buf \\d+%"));
        assertTrue(text(a, R.id.tvClockP).matches("\\d\\d:\\d\\d"));
        c.pause();
        long saved = positions().getLong("pos_vod_" + url.hashCode(), -1);
        // Pausing saves the current position, which must lie between the resumed 3 s and the 5 s
        // end.
        assertTrue("resumed at the saved 3 s, saved " + saved, saved >= 3000 && saved <= 5000);
        assertEquals(saved, History.all(app).get(0).pos);
        // Left seeks back by the 10-second step; from about 3 s it lands at 00:00, not below.
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("00:00", text(a, R.id.tvPos));
        assertEquals("-10s", text(a, R.id.btnRew));        // the settings step
        a.findViewById(R.id.btnResize).performClick();
        assertEquals("ZOOM", text(a, R.id.btnResize));
        a.findViewById(R.id.btnLockOrient).performClick();
        assertEquals("🔒", text(a, R.id.btnLockOrient));
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        c.stop().destroy();

        // Same flow for a live stream: history records it, but no position is saved and the
        // progress bar is hidden.
        String live = host + "/media/5s/live.wav";
        ActivityController<PlayerActivity> l = player(live, "Live", "live");
        waitFor(() -> !History.all(app).isEmpty() && History.all(app).get(0).url.equals(live));
        l.pause().stop().destroy();
        assertEquals("live", History.all(app).get(0).kind);
        assertFalse(positions().contains("pos_live_" + live.hashCode()));
        assertEquals(View.GONE, l.get().findViewById(R.id.sbProgress).getVisibility());
    }

    /**
     * With no settings, on-demand sources get a caching factory and live ones never do; a size
     * setting keeps caching on, while player_disk_cache false turns it off even for on-demand.
     */
    @Test public void diskCacheFollowsTheSettingsAndNeverCachesLive() {
        SharedPreferences s = app.getSharedPreferences("cdesk_settings", Context.MODE_PRIVATE);
        assertTrue(DiskCache.factory(app, false) instanceof CacheDataSource.Factory);
        assertFalse(DiskCache.factory(app, true) instanceof CacheDataSource.Factory);
        s.edit().putInt("player_cache_mb", 128).commit();
        assertTrue(DiskCache.factory(app, false) instanceof CacheDataSource.Factory);
        s.edit().putBoolean("player_disk_cache", false).commit();
        assertFalse(DiskCache.factory(app, false) instanceof CacheDataSource.Factory);
    }

    @Test public void aFailingStreamTriesItsAlternatesInOrder() throws Exception {
        String url = host + "/dead/a";
        ActivityController<PlayerActivity> c = player(url, "Film", "vod", host + "/dead/b", host + "/media/2s/c.wav");
        waitFor(() -> !History.all(app).isEmpty());
        // The player may request a path more than once, so a LinkedHashSet keeps only the first
        // request of each path in order: dead a, dead b, then the working third address.
        assertEquals(Arrays.asList("/dead/a", "/dead/b", "/media/2s/c.wav"), new ArrayList<String>(new LinkedHashSet<String>(asked)));
        assertEquals(View.GONE, c.get().findViewById(R.id.tvPlayerError).getVisibility());
        assertEquals(url, History.all(app).get(0).url);   // kept under the address it was opened with
        c.pause().stop().destroy();
    }

    @Test public void whenEveryLineFailsTheErrorShowsWithTheDiagnosis() throws Exception {
        // Both addresses answer 404, so no alternate is left and the error view must appear.
        ActivityController<PlayerActivity> c = player(host + "/dead/a", "Film", "vod", host + "/dead/b");
        PlayerActivity a = c.get();
        waitFor(() -> a.findViewById(R.id.tvPlayerError).getVisibility() == View.VISIBLE
                && text(a, R.id.tvPlayerError).contains("http 404"));
        String t = text(a, R.id.tvPlayerError);
        assertTrue(t, t.startsWith(a.getString(R.string.shell_play_failed)));
        // The diagnosis names the host and port that failed along with the HTTP status.
        assertTrue(t, t.contains("diag http 127.0.0.1:" + server.getAddress().getPort()));
        // Nothing played, so no history entry was written.
        assertTrue(History.all(app).isEmpty());
        c.pause().stop().destroy();
    }

    /**
     * Channel names in list order are CCTV-1, CCTV-2 and the opened one; CH+ from that last name
     * wraps to CCTV-1, whose first line is dead, so playback falls back to its other line in the
     * second group.
     */
    @Test public void chPlusWalksTheLiveChannelsAndWrapsWithTheirAlternates() throws Exception {
        LiveApi.Group g1 = new LiveApi.Group("央视"), g2 = new LiveApi.Group("卫视");
        g1.channels.add(new LiveApi.Channel("CCTV-1", host + "/dead/1"));
        g1.channels.add(new LiveApi.Channel("CCTV-2", host + "/media/2s/2.wav"));
        g2.channels.add(new LiveApi.Channel("湖南卫视", host + "/media/2s/3.wav"));
        g2.channels.add(new LiveApi.Channel("CCTV-1", host + "/media/2s/1b.wav"));
        LiveApi.CACHE.add(g1); LiveApi.CACHE.add(g2);
        ActivityController<PlayerActivity> c = player(host + "/media/2s/3.wav", "湖南卫视", "live");
        PlayerActivity a = c.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnNext).getVisibility());
        assertEquals("CH+", text(a, R.id.btnNext));
        a.findViewById(R.id.btnNext).performClick();   // from the last channel back to the first
        assertEquals("CCTV-1", text(a, R.id.tvPlayerTitle));
        // History keeps the dead first line's address even though the sound came from the
        // alternate.
        waitFor(() -> !History.all(app).isEmpty() && History.all(app).get(0).url.equals(host + "/dead/1"));
        assertTrue(asked.contains("/media/2s/1b.wav"));    // the other line of the same name
        assertEquals(View.GONE, a.findViewById(R.id.tvPlayerError).getVisibility());
        // Channel down steps back one name, returning to the channel opened first.
        a.onKeyDown(KeyEvent.KEYCODE_CHANNEL_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        assertEquals("湖南卫视", text(a, R.id.tvPlayerTitle));
        c.pause().stop().destroy();
    }

    @Test public void alternatesAreTheOtherLinesOfTheNameInListOrder() {
        LiveApi.Group g1 = new LiveApi.Group("a"), g2 = new LiveApi.Group("b");
        g1.channels.add(new LiveApi.Channel("X", "u1"));
        g1.channels.add(new LiveApi.Channel("Y", "u2"));
        g1.channels.add(new LiveApi.Channel("X", "u3"));
        g2.channels.add(new LiveApi.Channel("X", "u1"));
        g2.channels.add(new LiveApi.Channel("X", "u4"));
        LiveApi.CACHE.add(g1); LiveApi.CACHE.add(g2);
        // Alternates are every other address with the same name across all groups, skipping the
        // current one and repeats: for X at u1 that leaves u3 then u4; for X at u3 the two u1
        // entries collapse into one, giving u1 then u4.
        assertArrayEquals(new String[]{"u3", "u4"}, LiveApi.urlsFor("X", "u1"));
        assertArrayEquals(new String[]{"u1", "u4"}, LiveApi.urlsFor("X", "u3"));
        // Y has a single line, so it has no alternates.
        assertEquals(0, LiveApi.urlsFor("Y", "u2").length);
    }

    /**
     * A local music file keeps playing in the kernel after its screen is destroyed, with the same
     * address and title.
     */
    @Test public void leavingTheScreenOnALocalFileHandsItToTheMusicKernel() throws Exception {
        File f = new File(app.getFilesDir(), "song.wav");
        Files.write(f.toPath(), wav(5));
        String url = "file://" + f.getAbsolutePath();
        ActivityController<PlayerActivity> c = player(url, "Song", "music");
        waitFor(() -> !History.all(app).isEmpty());
        c.pause().stop().destroy();
        MusicKernel k = MusicKernel.get(app);
        assertEquals(url, k.url());
        assertEquals("Song", k.title());
        assertTrue("keeps playing", k.isPlaying());
    }

    /**
     * Track A is queued as a bare path and B as a file URL; the kernel reports B's URL back
     * exactly as given.
     */
    @Test public void musicKernelPlaysLocalFilesInQueueOrderPausesSeeksStopsAndTellsItsListeners() throws Exception {
        File fa = new File(app.getFilesDir(), "a.wav"), fb = new File(app.getFilesDir(), "b.wav");
        Files.write(fa.toPath(), wav(3)); Files.write(fb.toPath(), wav(3));
        String b = "file://" + fb.getAbsolutePath();
        MusicKernel k = MusicKernel.get(app);
        final List<String> heard = new ArrayList<String>();
        k.addListener(new MusicKernel.Listener() {
            public void onStateChanged(boolean playing, String title, String url, boolean isLive) { heard.add(playing + " " + title); }
        });
        k.addListener(new MusicKernel.Listener() {                   // one that leaves during its own call
            public void onStateChanged(boolean playing, String title, String url, boolean isLive) { k.removeListener(this); }
        });
        // Sequence mode plays A then B and stops after the last track; shuffle is set afterwards
        // only to check that the mode outlives the instance.
        k.setQueue(Arrays.asList(fa.getAbsolutePath(), b), Arrays.asList("A", "B"));
        k.setPlayMode(PlayQueue.MODE_SEQUENCE);
        k.playAt(0);
        waitFor(() -> heard.contains("true A"));
        k.pause();
        assertTrue(k.isPaused()); assertFalse(k.isPlaying());
        k.resume();
        assertTrue(k.isPlaying());
        // Seeking 10 s back from near the start must not break playback; both tracks still reach
        // their ends.
        k.seekBy(-10000);
        // both tracks play to their end, then the sequence stops (a failing track would be skipped, not paused)
        waitFor(() -> k.url().equals(b) && k.isPaused());
        assertTrue(heard.contains("true B"));
        k.stop();
        // Stopping notifies listeners with playing false and an empty title, hence the string
        // "false ".
        waitFor(() -> heard.get(heard.size() - 1).equals("false "));
        assertEquals("", k.url());

        k.setPlayMode(PlayQueue.MODE_SHUFFLE);
        Field f = MusicKernel.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Clearing the singleton forces a new kernel, which must read the saved shuffle mode back.
        f.set(null, null);
        assertEquals(PlayQueue.MODE_SHUFFLE, MusicKernel.get(app).playMode());   // the mode persists
    }

    @Test public void aFailingTrackIsSkippedAtMostThreeTimesInARow() throws Exception {
        MusicKernel k = MusicKernel.get(app);
        List<String> u = new ArrayList<String>();
        // Six addresses that all answer 404, used as both URLs and titles.
        for (int i = 0; i < 6; i++) u.add(host + "/dead/" + i);
        k.setQueue(u, u);
        k.setPlayMode(PlayQueue.MODE_SEQUENCE);
        k.playAt(0);
        // Starting at 0 fails and moves on to 1, 2 and 3: three skips in a row.
        waitFor(() -> asked.contains("/dead/3"));
        // 2 s more of looper time gives the kernel a chance to skip again; it must not, so /dead/4
        // is never requested.
        for (int i = 0; i < 40; i++) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(5); }
        assertFalse("stops after three skips", asked.contains("/dead/4"));
        k.playAt(4);                                    // a chosen track starts a new count
        // Track 4 fails and is skipped to 5, so the fresh count allows at least one more skip.
        waitFor(() -> asked.contains("/dead/5"));
    }

    @Test public void mediaKeysDriveTheKernelAndOtherKeysPassThrough() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        MusicKernel k = MusicKernel.get(app);
        k.setQueue(Arrays.asList(host + "/media/5s/a.wav", host + "/media/5s/b.wav"), Arrays.asList("A", "B"));
        k.playAt(0);
        // handle returns false for keys it does not act on, such as DPAD_UP and BACK, so the
        // caller passes them on.
        assertFalse(MediaControl.handle(a, KeyEvent.KEYCODE_DPAD_UP));
        assertFalse(MediaControl.handle(a, KeyEvent.KEYCODE_BACK));
        assertTrue(MediaControl.handle(a, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("B", k.title());
        assertTrue(MediaControl.handle(a, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals("A", k.title());
        assertTrue(MediaControl.handle(a, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertTrue(k.isPaused());
        assertTrue(MediaControl.handle(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(k.isPlaying());
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Volume down lowers the music stream by one step, from 5 to 4.
        assertTrue(MediaControl.handle(a, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Stop clears the kernel's current URL to the empty string.
        assertTrue(MediaControl.handle(a, KeyEvent.KEYCODE_MEDIA_STOP));
        assertEquals("", k.url());
    }
}
