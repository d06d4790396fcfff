/*
 * Checks the history store's rules and the library screen that lists favourites and history.
 * History.push keys entries by URL, keeping one per URL with the newest first, and remove deletes
 * by URL. The screen test seeds one favourite directly in the "cdesk_fav" preferences and two
 * history entries. It reaches LibraryActivity through the home screen's media page, then checks
 * each tab's rows, what a click starts and that a long press deletes.
 */
package com.c.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Favourites and history: the rules and the library screen. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * The same application is passed to History, Favorites and the activities, so they share one
     * set of preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void historyKeepsOneEntryPerUrlNewestFirst() {
        History.push(app, "A", "http://x/a", "vod", 0);
        History.push(app, "B", "http://x/b", "live", 0);
        // Pushing the same URL again replaces the old entry and its position, and moves it to the
        // front.
        History.push(app, "A2", "http://x/a", "vod", 42000);
        List<History.Entry> h = History.all(app);
        assertEquals(2, h.size());
        assertEquals("A2", h.get(0).name);
        assertEquals(42000, h.get(0).pos);
        // The at timestamp orders entries, newest first.
        assertTrue(h.get(0).at >= h.get(1).at);
        assertEquals("http://x/b", h.get(1).url);
        assertEquals("live", h.get(1).kind);
        History.remove(app, "http://x/a");
        assertEquals("B", History.all(app).get(0).name);
        assertEquals(1, History.all(app).size());
    }

    private static void click(ListView lv, int pos) {
        // Builds a real row view for the position and passes it as the clicked view.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
    }

    @Test public void libraryShowsBothTabsOpensEntriesAndRemovesThem() {
        // a favourite as VodShellActivity saves it (long press on a video)
        app.getSharedPreferences("cdesk_fav", 0).edit()
                .putString("vod:http://api/x:12", "{\"name\":\"片A\",\"api\":\"http://api/x\",\"vod\":\"12\"}").commit();
        History.push(app, "Song", "http://x/song.mp3", "music", 0);
        // Pushed last, Film becomes the newest history entry.
        History.push(app, "Film", "http://x/film.mp4", "vod", 65000);

        // the media page's library card opens the screen
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btnPagePrev).performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        GridView g = home.findViewById(R.id.gridApps);
        // The library card is the last cell of the media grid.
        g.performItemClick(null, g.getCount() - 1, 0);
        Intent in = shadowOf(app).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), in.getComponent().getClassName());

        LibraryActivity a = Robolectric.buildActivity(LibraryActivity.class, in).setup().get();
        ListView lv = a.findViewById(R.id.lvLib);
        TextView empty = a.findViewById(R.id.tvLibEmpty);
        assertEquals(1, lv.getCount());
        // Favourite rows are prefixed with their kind in brackets.
        assertEquals("[点播] 片A", lv.getAdapter().getItem(0));
        click(lv, 0);                                  // a favourite opens the video it names
        Intent d = shadowOf(app).getNextStartedActivity();
        assertEquals(VodDetailActivity.class.getName(), d.getComponent().getClassName());
        assertEquals("http://api/x", d.getStringExtra("base"));
        assertEquals("12", d.getStringExtra("id"));
        assertEquals("片A", d.getStringExtra("name"));
        // Long press deletes the favourite, leaving the tab empty, so the empty-view text shows.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        assertTrue(Favorites.all(app).isEmpty());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(a.getString(R.string.library_empty), empty.getText().toString());

        a.findViewById(R.id.tabHis).performClick();
        // The history tab has entries, so the empty view hides.
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(2, lv.getCount());
        // Worked example: Film's position of 65000 ms is 65 s, shown as 1m5s, after which the row
        // text continues.
        assertTrue((String) lv.getAdapter().getItem(0), ((String) lv.getAdapter().getItem(0)).startsWith("[点播] Film  ·  1m5s  ·  "));
        click(lv, 0);                                  // a history entry opens in the player
        Intent p = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), p.getComponent().getClassName());
        assertEquals("http://x/film.mp4", p.getStringExtra("url"));
        assertEquals("vod", p.getStringExtra("kind"));
        // Deleting the first row removes Film, so Song is left in both the list and the store.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        assertEquals(1, lv.getCount());
        assertEquals("Song", History.all(app).get(0).name);
    }
}
