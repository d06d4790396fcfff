/*
 * Radio page of the home screen's media cards. It loads the station list from the address in prefs
 * cdesk_music, key radio_url (any list PlaylistParser reads; a station's group is its country
 * code, "CN" for China), and lists the stations under the All / China / International filter.
 * The test button asks the stations for their streams, eight at a time, and marks those that do
 * not answer.
 * A chosen station plays through MusicKernel as live, with the shown stations as the queue.
 */
package com.c.launcher;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** 电台页：全部 / 国内 / 国际筛选，测速标出失效台，经 MusicKernel 按直播播放。 */
public class RadioHomeActivity extends Activity {
    /**
     * Stored in the cdesk_music prefs file shared with the music page.
     */
    static final String KEY_URL = "radio_url";
    /**
     * The values match the order of the three filter buttons set up in onCreate.
     */
    static final int ALL = 0, CN = 1, INTL = 2;

    /**
     * Full list from the last successful load; filtering only ever reads it.
     */
    private final List<PlaylistParser.Item> stations = new ArrayList<PlaylistParser.Item>();
    /** 当前筛选下显示的台，点击位置即此表下标。 */
    final List<PlaylistParser.Item> shown = new ArrayList<PlaylistParser.Item>();
    /** 测速没有应答的台的 url。 */
    private final Set<String> dead = new HashSet<String>();
    /**
     * Kept across reloads and tests, so refreshed rows stay under the same filter.
     */
    private int filter = ALL;
    private ArrayAdapter<String> adapter;
    private TextView tvState;
    private Button btnTest;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(LangManager.wrap(base)); }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Screen.apply(this);
        setContentView(R.layout.activity_radio_home);
        ThemeManager.Palette p = ThemeManager.current(this);
        findViewById(android.R.id.content).setBackgroundColor(p.bgTop);
        ((TextView) findViewById(R.id.tvRadioTitle)).setTextColor(p.fg);
        tvState = findViewById(R.id.tvRadioState);
        tvState.setTextColor(p.dim);
        btnTest = findViewById(R.id.btnRadioTest);
        ListView lv = findViewById(R.id.lvRadio);
        adapter = ThemeManager.textRows(this, new ArrayList<String>(), p.fg);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) { play(pos); }
        });
        int[] ids = {R.id.btnRadioAll, R.id.btnRadioCn, R.id.btnRadioIntl};
        for (int i = 0; i < ids.length; i++) {
            final int f = i;  // 按钮顺序即 ALL / CN / INTL
            Button b = findViewById(ids[i]);
            ThemeManager.styleButton(b, p);
            b.setOnClickListener(new View.OnClickListener() {
                // Only rows are rebuilt; the loaded stations and dead marks stay as they are.
                public void onClick(View v) { filter = f; refresh(); }
            });
        }
        ThemeManager.styleButton(btnTest, p);
        btnTest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { test(); }
        });
        load();
    }

    private void load() {
        // With no address refresh runs on an empty station list and shows the empty text.
        final String url = getSharedPreferences(MusicHomeActivity.PREFS, MODE_PRIVATE).getString(KEY_URL, "").trim();
        if (url.length() == 0) { refresh(); return; }
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(R.string.musicpg_loading);
        VodAsync.go(this, new VodAsync.Job<List<PlaylistParser.Item>>() {
            public List<PlaylistParser.Item> run() throws Exception { return PlaylistParser.parse(SourceApi.get(url)); }
        }, new VodAsync.Done<List<PlaylistParser.Item>>() {
            public void ok(List<PlaylistParser.Item> r) {
                // A successful load replaces the stations; dead marks from an earlier test remain
                // and still match by url.
                stations.clear();
                stations.addAll(r);
                refresh();
                CLog.i("radio: loaded " + r.size() + " from " + url);
            }
            // A failed load keeps the previous stations; only the status text changes.
            public void fail(String reason) {
                tvState.setVisibility(View.VISIBLE);
                tvState.setText(getString(R.string.musicpg_failed, reason));
                CLog.e("radio: load failed " + reason);
            }
        });
    }

    /** 筛选：国内台的 group 为国家代码 CN，其余都算国际台。 */
    static boolean inFilter(PlaylistParser.Item it, int f) {
        // Trimmed and case-insensitive: a group of " cn " counts as China.
        boolean cn = "CN".equalsIgnoreCase(it.group.trim());
        // For CN a station passes when cn is true, for INTL when it is false; ALL passes
        // everything.
        return f == ALL || (f == CN) == cn;
    }

    private void refresh() {
        shown.clear();
        adapter.clear();
        for (PlaylistParser.Item it : stations) {
            if (!inFilter(it, filter)) continue;
            shown.add(it);
            adapter.add(dead.contains(it.url) ? "✗ " + it.name : it.name);
        }
        tvState.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        tvState.setText(R.string.musicpg_empty);
    }

    /** 后台逐台探测，结束后在列表里标出失效台。 */
    private void test() {
        // Snapshot taken on the UI thread, so the probe works on a fixed list even if a reload
        // replaces stations meanwhile.
        final List<PlaylistParser.Item> all = new ArrayList<PlaylistParser.Item>(stations);
        // Disabled until the result is applied, so only one test runs at a time.
        btnTest.setEnabled(false);
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(R.string.musicpg_testing);
        new Thread(new Runnable() { public void run() {
            final Set<String> bad = deadOf(all);
            runOnUiThread(new Runnable() { public void run() {
                // A new result replaces all earlier marks rather than adding to them.
                dead.clear();
                dead.addAll(bad);
                btnTest.setEnabled(true);
                refresh();
                CLog.i("radio: test done, dead " + bad.size() + "/" + all.size());
            }});
        }}, "cdesk-radio-test").start();
    }

    /** 8 路并发探测，返回没有应答的台的 url。 */
    static Set<String> deadOf(List<PlaylistParser.Item> list) {
        // Synchronized because up to eight pool threads add to the set at once.
        final Set<String> bad = Collections.synchronizedSet(new HashSet<String>());
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (final PlaylistParser.Item it : list) {
            pool.execute(new Runnable() { public void run() { if (!answers(it.url)) bad.add(it.url); } });
        }
        // shutdown lets queued probes still run; the wait is capped at 60 s and an interrupt ends
        // it early, so stations not finished by then are not in the result and count as answering.
        pool.shutdown();
        try { pool.awaitTermination(60, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        return bad;
    }

    /** 连得上且 HTTP 码小于 400 即算在播；只读响应头，不下载流。 */
    static boolean answers(String u) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            // Each limit is 5 s, so one silent station can hold a pool thread for about 10 s.
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestProperty("User-Agent", "CDesk/1.0");
            // getResponseCode sends the request and reads only the status: 200 or 302 count as
            // answering, 404 does not.
            return c.getResponseCode() < 400;
        } catch (Throwable t) {
            // Any exception, such as a malformed address, a timeout or a non-HTTP address failing
            // the cast, counts as no answer.
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private void play(int pos) {
        List<String> u = new ArrayList<String>(), t = new ArrayList<String>();
        for (PlaylistParser.Item x : shown) { u.add(x.url); t.add(x.name); }
        MusicKernel k = MusicKernel.get(this);
        // pos is a shown index, matching the queue just built from shown; unlike the music page
        // nothing is pushed to History.
        k.setQueue(u, t, true);
        k.playAt(pos);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Media and volume keys go to the kernel first; any other key keeps its normal handling.
        if (MediaControl.handle(this, keyCode)) return true;
        return super.onKeyDown(keyCode, event);
    }
}
