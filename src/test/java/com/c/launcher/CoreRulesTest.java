/*
 * JUnit tests run under Robolectric that pin down observable behaviour: how PlayQueue steps in
 * each mode, that a seeded shuffle covers every entry evenly, how PlaylistParser reads M3U,
 * "#genre#" text, JSON and broken input, how TvBoxConfig picks sites and lives, and how KeyMap
 * maps keys. Each test builds its input inline and checks only results, so the assertions act as
 * the contract these classes keep. A real Application from RuntimeEnvironment supplies string
 * resources wherever expected names come from R.string.
 */
package com.c.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the player, pages and shells rest on, in the first commit's pure classes. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private static PlayQueue queue(int n, int mode) {
        String[] u = new String[n];
        for (int i = 0; i < n; i++) u[i] = "http://h/" + i;
        PlayQueue q = new PlayQueue();
        q.set(Arrays.asList(u), null, false);
        q.setMode(mode);
        return q;
    }

    @Test public void queueModesStepAsDocumented() {
        PlayQueue seq = queue(3, PlayQueue.MODE_SEQUENCE);
        // A fresh queue's next step is entry 0, before any index has been set.
        assertEquals(0, seq.nextIndex());
        seq.setIndex(2);
        // In sequence mode the last entry has no next: -1, and hasNext is false.
        assertEquals(-1, seq.nextIndex());
        assertFalse(seq.hasNext());

        PlayQueue loop = queue(3, PlayQueue.MODE_LOOP);
        loop.setIndex(2);
        // Loop mode wraps both ways: 2 steps on to 0, and 0 steps back to 2.
        assertEquals(0, loop.nextIndex());
        loop.setIndex(0);
        assertEquals(2, loop.prevIndex());

        PlayQueue single = queue(3, PlayQueue.MODE_SINGLE);
        single.setIndex(1);
        // Single mode repeats the entry when it advances by itself, but a manual next still moves
        // on from 1 to 2.
        assertEquals(1, single.autoNextIndex());
        assertEquals(2, single.nextIndex());

        PlayQueue q = queue(3, 9);
        // An unknown mode is stored as loop, and shuffle follows loop in the mode cycle.
        assertEquals(PlayQueue.MODE_LOOP, q.mode());
        assertEquals(PlayQueue.MODE_SHUFFLE, q.nextMode());
    }

    @Test public void shuffleReachesEveryEntryAndStepsBackTheSameWay() {
        PlayQueue q = queue(6, PlayQueue.MODE_SHUFFLE);
        // A fixed seed makes the shuffle order repeat the same way on every run.
        q.setRandom(new Random(7));
        q.setIndex(q.nextIndex());
        int[] plays = new int[6];
        for (int i = 0; i < 60; i++) {
            // The entry is counted before moving, so 60 steps count 60 plays, 10 per entry on
            // average over 6 entries.
            plays[q.index()]++;
            int next = q.nextIndex();
            assertTrue("same entry twice in a row", next != q.index());
            int here = q.index();
            q.setIndex(next);
            // On step 3, stepping back must land on the entry just left, not on a fresh random
            // pick.
            if (i == 3) assertEquals(here, q.prevIndex());
        }
        // after the first round each round plays every entry once, so 60 steps give each 9 to 11
        for (int n : plays) assertTrue(Arrays.toString(plays), n >= 9 && n <= 11);
    }

    @Test public void playlistFormatsAreDetected() {
        // The leading byte-order mark must not hide the #EXTM3U header.
        List<PlaylistParser.Item> m3u = PlaylistParser.parse("\uFEFF#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"央视,高清\",CCTV-1\nhttp://a/1.m3u8\nhttp://a/2.m3u8\n");
        assertEquals(2, m3u.size());
        assertEquals("CCTV-1", m3u.get(0).name);
        // The second URL has no #EXTINF line of its own, yet keeps the quoted group with its comma
        // intact, and its name matches its file name without the extension.
        assertEquals("央视,高清", m3u.get(1).group);
        assertEquals("2", m3u.get(1).name);

        List<PlaylistParser.Item> genre = PlaylistParser.parse(
                "卫视,#genre#\n湖南卫视,http://b/hn\n,http://b/x\n坏行,\n");
        // A "#genre#" line sets the group; of the three entry lines after it, only one yields an
        // item.
        assertEquals(1, genre.size());
        assertEquals("卫视", genre.get(0).group);

        List<PlaylistParser.Item> json = PlaylistParser.parse(
                "{\"list\":[{\"title\":\"T\",\"src\":\"http://c/t.mp4\",\"category\":\"G\"},7]}");
        assertEquals("T", json.get(0).name);
        // The keys title, src and category fill name and group.
        assertEquals("G", json.get(0).group);

        List<PlaylistParser.Item> broken = PlaylistParser.parse("[not json\nNews,http://d/n\nhttp://d/bare.mp3");
        // Text that starts like JSON but does not parse falls back to line parsing: a name,URL
        // line plus a bare URL, named by its file name.
        assertEquals(2, broken.size());
        assertEquals("bare", broken.get(1).name);
        assertTrue(PlaylistParser.parse("  ").isEmpty());
    }

    @Test public void musicJsonFoldsArtistIntoTheName() {
        List<PlaylistParser.Item> songs = PlaylistParser.parseMusicJson(
                "{\"songs\":[{\"song\":\"晴天\",\"singer\":\"周\",\"album\":\"叶\",\"url\":\"http://m/1.mp3\"},"
                        + "{\"url\":\"http://m/2.mp3\"},{\"name\":\"short\",\"url\":\"x\"}]}");
        // Of the three songs, the one whose url is just "x" yields no item.
        assertEquals(2, songs.size());
        // Song and singer join as "song - singer", and the album becomes the group.
        assertEquals("晴天 - 周", songs.get(0).name);
        assertEquals("叶", songs.get(0).group);
        assertEquals("2", songs.get(1).name);
        // Malformed JSON gives an empty list rather than an exception.
        assertTrue(PlaylistParser.parseMusicJson("{oops").isEmpty());
    }

    @Test public void tvBoxConfigSitesAndLives() {
        String cfg = " {\"sites\":[{\"name\":\"A\",\"api\":\"http://s/api\",\"type\":1},{\"api\":\"ftp:x\"},"
                + "{\"api\":\"https://s/b\"}],\"lives\":[{\"url\":\"http://l/1.m3u\"},{\"name\":\"L\",\"url\":\"x\"}]}";
        assertTrue(TvBoxConfig.looks(cfg));
        // A config with an empty sites array is not recognised, and neither is M3U text.
        assertFalse(TvBoxConfig.looks("{\"sites\":[]}"));
        assertFalse(TvBoxConfig.looks("#EXTM3U"));
        List<TvBoxConfig.Site> sites = TvBoxConfig.sites(cfg);
        // The ftp site is dropped, and a site with no name takes its api URL as its name.
        assertEquals(2, sites.size());
        assertEquals("https://s/b", sites.get(1).name);
        List<TvBoxConfig.Live> lives = TvBoxConfig.lives(cfg, RuntimeEnvironment.getApplication());
        assertEquals(1, lives.size());
        // The live whose url is just "x" is dropped, and the unnamed one gets source_fallback with
        // the number 1.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.source_fallback, 1),
                lives.get(0).name);
    }

    @Test public void keyMapCoversEveryListedKey() {
        assertEquals(KeyMap.NEXT, KeyMap.action(KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals(KeyMap.PLAY_PAUSE, KeyMap.action(KeyEvent.KEYCODE_HEADSETHOOK));
        assertEquals(KeyMap.NONE, KeyMap.action(KeyEvent.KEYCODE_DPAD_CENTER));
        // Every key that mappedKeys lists must map to an action, so a new key added to that list
        // needs an action too.
        for (int k : KeyMap.mappedKeys()) assertTrue(KeyMap.action(k) != KeyMap.NONE);
        // describe() prints each key as name(code) -> action.
        assertTrue(KeyMap.describe().contains("KEYCODE_MEDIA_NEXT(87) -> NEXT"));
    }
}
