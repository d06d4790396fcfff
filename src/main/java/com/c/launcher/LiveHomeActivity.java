/*
 * Live TV page of the home screen's media cards. Its address is the active live source in
 * SourceStore (vod false), set with the livepg_api dialog or by a link sent from the phone's
 * transfer page for live (TransferActivity's pending_src). Loading reads the address: a TVBox
 * config gives its lives[] (TvBoxConfig.lives), each read in turn, anything else is one playlist;
 * PlaylistParser turns the text into items, and build groups them into LiveApi.CACHE in order of
 * first appearance, keeping every address. The grid shows the groups, then a chosen group's
 * channels, one per name; a chosen channel opens PlayerActivity as kind live with the name's other
 * addresses (LiveApi.urlsFor) as alt_urls. Back from the channels returns to the groups.
 */
package com.c.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 直播页：分组 → 频道，选台交给 PlayerActivity（同名多地址作备用线路）。 */
public class LiveHomeActivity extends Activity {
    /**
     * Status line under the grid title: load sets it to the loading, no-source or failed text, and
     * showGroup shows the empty text only while the grid has no rows and hides it otherwise.
     */
    private TextView tvState;
    /**
     * Grid rows mirror one list at a time: group names in LiveApi.CACHE order while openGroup is
     * -1, otherwise the names in shown, so a clicked position indexes that same list.
     */
    private ArrayAdapter<String> adapter;
    /** 打开的分组下标；-1 时网格显示分组。 */
    private int openGroup = -1;
    /** 打开的分组里按名去重后显示的频道，点击位置即此表下标。 */
    private final List<LiveApi.Channel> shown = new ArrayList<LiveApi.Channel>();

    /**
     * Hands the framework the context returned by LangManager.wrap, so later getString calls and
     * inflation in this screen resolve through it.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(LangManager.wrap(base)); }

    /**
     * tvState and adapter are assigned before load or useSource runs, because their callbacks and
     * showGroup write to both.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Screen.apply(this);
        setContentView(R.layout.activity_live_home);
        ThemeManager.Palette p = ThemeManager.current(this);
        findViewById(android.R.id.content).setBackgroundColor(p.bgTop);
        ((TextView) findViewById(R.id.tvLiveTitle)).setTextColor(p.fg);
        tvState = findViewById(R.id.tvLiveState);
        tvState.setTextColor(p.dim);
        GridView grid = findViewById(R.id.gridLive);
        adapter = ThemeManager.textRows(this, new ArrayList<String>(), p.fg);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Every click, whether on a group or a channel row, goes to pick with the row
            // position.
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) { pick(pos); }
        });
        Button btnApi = findViewById(R.id.btnLiveApi);
        ThemeManager.styleButton(btnApi, p);
        btnApi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openApiDialog(); }
        });
        // 手机推送、目标为直播的地址：像地址框一样作为直播源加入并加载（只取一次）
        SharedPreferences sp = getSharedPreferences("cdesk_shell", MODE_PRIVATE);
        // Only a pending link whose target is live is taken here; one meant for another target is
        // left untouched and a plain load runs instead.
        String pending = sp.getString("pending_src", "");
        if (pending.length() > 0 && "live".equals(sp.getString("pending_target", ""))) {
            // commit writes synchronously, so the three keys are gone before useSource stores and
            // loads the address; reopening the page cannot apply the same link twice.
            sp.edit().remove("pending_src").remove("pending_target").remove("pending_at").commit();
            useSource(pending);
        } else {
            load();
        }
    }

    /**
     * The Job only fetches and parses; CACHE and the grid change only inside ok and fail.
     */
    private void load() {
        final String base = SourceStore.getActiveUrl(this, false);
        // With no address the old CACHE and grid are left as they were; only the status text
        // changes.
        if (base == null || base.trim().length() == 0) {
            tvState.setVisibility(View.VISIBLE);
            tvState.setText(R.string.livepg_no_source);
            return;
        }
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(R.string.livepg_loading);
        VodAsync.go(this, new VodAsync.Job<List<PlaylistParser.Item>>() {
            public List<PlaylistParser.Item> run() throws Exception { return fetch(LiveHomeActivity.this, base.trim()); }
        }, new VodAsync.Done<List<PlaylistParser.Item>>() {
            public void ok(List<PlaylistParser.Item> r) {
                // CACHE 只在主线程改写，PlayerActivity 从中取 CH+/CH- 的频道全集
                LiveApi.CACHE.clear();
                LiveApi.CACHE.addAll(build(r));
                // Always returns to the group list, even if a group was open before the reload.
                showGroup(-1);
                CLog.i("live: loaded " + r.size() + " channels in " + LiveApi.CACHE.size() + " groups");
            }
            public void fail(String reason) {
                // Clearing on failure keeps the player from stepping through channels of the old
                // source.
                LiveApi.CACHE.clear();
                showGroup(-1);
                // The failed text must come after showGroup, which has just set the empty text on
                // the same view.
                tvState.setVisibility(View.VISIBLE);
                tvState.setText(getString(R.string.livepg_failed, reason));
                CLog.e("live: load failed " + reason);
            }
        });
    }

    /** 取地址正文：TVBox 配置逐个读其 lives[]，否则整段按一张播放列表解析。 */
    static List<PlaylistParser.Item> fetch(Context c, String url) throws Exception {
        String body = SourceApi.get(url);
        List<TvBoxConfig.Live> lives = TvBoxConfig.lives(body, c);
        // No lives entries means the body itself is the playlist.
        if (lives.isEmpty()) return PlaylistParser.parse(body);
        List<PlaylistParser.Item> out = new ArrayList<PlaylistParser.Item>();
        // Addresses are read one after another; if any one throws, fetch throws, fail gets the
        // reason and nothing from the earlier addresses is kept.
        for (TvBoxConfig.Live l : lives) out.addAll(PlaylistParser.parse(SourceApi.get(l.url)));
        return out;
    }

    /** 按 group 归组（首次出现的顺序）；同名频道的每个地址都留下，供 urlsFor 作备用线路。 */
    static List<LiveApi.Group> build(List<PlaylistParser.Item> items) {
        // LinkedHashMap keeps first-seen order: items (A, CCTV1, u1), (B, x, u2), (A, CCTV1, u3)
        // give groups A [CCTV1 u1, CCTV1 u3] and B [x u2].
        Map<String, LiveApi.Group> groups = new LinkedHashMap<String, LiveApi.Group>();
        for (PlaylistParser.Item it : items) {
            LiveApi.Group g = groups.get(it.group);
            if (g == null) { g = new LiveApi.Group(it.group); groups.put(it.group, g); }
            g.channels.add(new LiveApi.Channel(it.name, it.url));
        }
        return new ArrayList<LiveApi.Group>(groups.values());
    }

    /** g = -1 显示分组，否则显示该组频道（同名只列一次）。 */
    private void showGroup(int g) {
        // Set first because pick and onBackPressed read it to tell which list the grid shows.
        openGroup = g;
        shown.clear();
        adapter.clear();
        if (g < 0) {
            // 没有分组名的频道归在“直播”下
            for (LiveApi.Group grp : LiveApi.CACHE) adapter.add(grp.name.length() == 0 ? getString(R.string.live_title) : grp.name);
        } else {
            // Keeps the first entry of each name: CCTV1 u1, CCTV1 u3, CCTV2 u4 show as CCTV1 u1
            // and CCTV2 u4, and choosing CCTV1 plays u1 with u3 as its alternative.
            Set<String> seen = new HashSet<String>();
            for (LiveApi.Channel ch : LiveApi.CACHE.get(g).channels) {
                if (!seen.add(ch.name)) continue;
                shown.add(ch);
                adapter.add(ch.name);
            }
        }
        // The empty text is set every time but only visible when no rows were added.
        tvState.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        tvState.setText(R.string.livepg_empty);
    }

    private void pick(int pos) {
        // In group mode the position is a CACHE index, since group rows were added in CACHE order.
        if (openGroup < 0) { showGroup(pos); return; }
        LiveApi.Channel ch = shown.get(pos);
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra(PlayerActivity.EXTRA_URL, ch.url);
        i.putExtra(PlayerActivity.EXTRA_NAME, ch.name);
        i.putExtra(PlayerActivity.EXTRA_LIVE, true);
        i.putExtra(PlayerActivity.EXTRA_KIND, "live");
        // urlsFor scans every group in CACHE, so the same name filed under another group also
        // supplies alternatives; the chosen url itself is left out.
        i.putExtra(PlayerActivity.EXTRA_ALT, LiveApi.urlsFor(ch.name, ch.url));
        startActivity(i);
    }

    @Override public void onBackPressed() {
        // From a channel list Back returns to the groups; only from the groups does it leave the
        // page.
        if (openGroup >= 0) { showGroup(-1); return; }
        super.onBackPressed();
    }

    /** 直播源地址对话框。 */
    private void openApiDialog() {
        final EditText et = new EditText(this);
        et.setHint(R.string.livepg_api_hint);
        et.setSingleLine(true);
        String cur = SourceStore.getActiveUrl(this, false);
        // The field starts with the current active address, or empty when there is none.
        et.setText(cur == null ? "" : cur);
        new AlertDialog.Builder(this).setTitle(R.string.livepg_api_title)
                .setMessage(R.string.livepg_api_msg).setView(et)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        String u = et.getText().toString().trim();
                        // A blank entry closes the dialog without changing the source.
                        if (u.length() == 0) return;
                        useSource(u);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** 直播源地址：已在列表里则设为当前，否则作为新的直播源加入并设为当前，然后加载。 */
    private void useSource(String u) {
        List<SourceStore.Source> list = SourceStore.getSources(this, false);
        int idx = -1;
        // Exact string match; the loop has no break, so with duplicate entries the last match
        // wins.
        for (int k = 0; k < list.size(); k++) if (list.get(k).url.equals(u)) idx = k;
        if (idx < 0) {
            // The new entry is named by the fallback string with the next number: two existing
            // sources give number 3.
            list.add(new SourceStore.Source(getString(R.string.source_fallback, list.size() + 1), u));
            SourceStore.saveSources(this, false, list);
            idx = list.size() - 1;
        }
        // The active index must be stored before load, which reads the address back through
        // getActiveUrl.
        SourceStore.setActiveIndex(this, false, idx);
        CLog.i("live: source " + u);
        load();
    }
}
