/*
 * Shows a paged list of videos for one category, or the results of a search key, fetched through
 * SourceApi in a background job run by VodAsync. onCreate reads the intent extras, falls back to
 * the first entry of the pipe-separated category lists, wires the list and requests the first
 * page. Scrolling near the bottom calls loadMore again. The fields items, page, loading and ended
 * are shared state: loadMore appends to items and advances page on success, and showCats resets
 * them when the category changes. Tapping a row opens VodDetailActivity for that video.
 */
package com.c.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// ==================================================================
//  VodListActivity  ·  点击分类后的第一级页面
//  ------------------------------------------------------------------
//  职责：用 tid 拉当前分类下的视频列表，或按 key 搜索；
//        有多个分类时可通过 btnCats 切换分类
// ==================================================================
public class VodListActivity extends Activity {

    /**
     * EXTRA_TIDS and EXTRA_TID_NAMES carry pipe-separated lists that are paired by index, since
     * showCats uses names[w] with ids[w].
     */
    public static final String EXTRA_BASE      = "base";
    public static final String EXTRA_TID       = "tid";
    public static final String EXTRA_KEY       = "key";
    public static final String EXTRA_TITLE     = "title";
    public static final String EXTRA_TIDS      = "tids";
    public static final String EXTRA_TID_NAMES = "tid_names";

    private String   base, tid, key;
    /**
     * These start as empty arrays so the length checks never meet null.
     */
    private String[] tids = new String[0];
    private String[] tidNames = new String[0];
    private final List<SourceApi.Video> items = new ArrayList<SourceApi.Video>();
    private VideoAdapter adapter;
    /**
     * The next page number to request; it only advances after a non-empty result.
     */
    private int     page = 1;
    /**
     * loading blocks overlapping requests from repeated scroll callbacks, and ended stops requests
     * after an empty or failed page, or after a search.
     */
    private boolean loading = false;
    private boolean ended   = false;
    /** Bumped on each category switch, so a page still on its way for the old one is dropped. */
    private int     gen     = 0;
    private ListView list;
    private TextView tvState;

    @Override protected void attachBaseContext(Context newBase) {
        // The wrapped context becomes the base context before onCreate runs, so every getString
        // call in this activity resolves through it.
        super.attachBaseContext(LangManager.wrap(newBase));
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_vod_list);
        Screen.apply(this);

        base  = getIntent().getStringExtra(EXTRA_BASE);
        tid   = getIntent().getStringExtra(EXTRA_TID);
        key   = getIntent().getStringExtra(EXTRA_KEY);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        tids     = splitPipe(getIntent().getStringExtra(EXTRA_TIDS));
        tidNames = splitPipe(getIntent().getStringExtra(EXTRA_TID_NAMES));

        // A missing tid, or an empty one when a list exists, falls back to the first entry: tid ""
        // with tids "5|7" gives "5". If both are absent, tid stays null and is passed on as null.
        if (tid == null || (tid.length() == 0 && tids.length > 0)) {
            tid = tids.length > 0 ? tids[0] : null;
        }
        // The title falls back the same way, and the string resource is used only when no name is
        // found.
        if (title == null || (title.length() == 0 && tidNames.length > 0)) {
            title = tidNames.length > 0 ? tidNames[0] : null;
        }

        ((TextView) findViewById(R.id.tvVodTitle))
                .setText(title != null ? title : getString(R.string.vod_title));

        list = findViewById(R.id.lvVideos);
        tvState = findViewById(R.id.tvVodState);
        adapter = new VideoAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                open(pos);
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView v, int s) {}
            @Override public void onScroll(AbsListView v, int first, int visible, int total) {
                // Loads ahead once the last visible row is within two of the end: total 20, first
                // 12, visible 6 gives 18 >= 18. The total > 0 check leaves the first load to
                // onCreate, and loading and ended make repeated calls harmless.
                if (total > 0 && first + visible >= total - 2) loadMore();
            }
        });

        // 切换分类按钮：tids.length>1 才显示
        Button btnCats = findViewById(R.id.btnCats);
        // Switching only makes sense with more than one category, so with zero or one the button
        // is left as the layout defines it.
        if (btnCats != null && tids.length > 1) {
            btnCats.setVisibility(View.VISIBLE);
            btnCats.setText(R.string.vod_cats_title);
            btnCats.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showCats(); }
            });
        }

        loadMore();
    }

    /** "a|b|c" → new String[]{a,b,c} / 空或 null → 空数组 */
    private static String[] splitPipe(String s) {
        if (s == null || s.length() == 0) return new String[0];
        // The pipe is escaped because split takes a regex, and trailing empty strings are dropped,
        // so "a|b|" gives two entries.
        return s.split("\\|");
    }

    /** 点击切换按钮：显示分类列表供切换 */
    private void showCats() {
        final String[] names = tidNames;
        final String[] ids   = tids;
        // With no names there is nothing to pick. The index w comes from names, so ids must have
        // at least as many entries.
        if (names.length == 0) return;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.vod_cats_title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // 切换到选中分类
                        tid = ids[w];
                        TextView tvTitle = findViewById(R.id.tvVodTitle);
                        tvTitle.setText(names[w]);
                        // 重置列表状态
                        items.clear();
                        adapter.notifyDataSetChanged();
                        // Clearing loading and ended lets loadMore start at once for the new
                        // category from page 1.
                        page = 1; ended = false; loading = false; gen++;
                        loadMore();
                        CLog.i("plugin: switch category to " + names[w]);
                    }
                })
                .create();
        dialog.show();
    }

    private void loadMore() {
        if (loading || ended) return;
        loading = true;
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(R.string.vodpg_loading);
        // want captures the page at request time, so the job and the log lines use the same number
        // even if page changes before the reply; g marks the category the reply belongs to.
        final int want = page, g = gen;
        VodAsync.<List<SourceApi.Video>>go(this,
                new VodAsync.Job<List<SourceApi.Video>>() {
                    @Override public List<SourceApi.Video> run() throws Exception {
                        // A non-empty key switches to search, which takes neither tid nor the page
                        // number.
                        if (key != null && key.length() > 0) {
                            return SourceApi.search(base, key);
                        }
                        return SourceApi.videos(base, tid, want);
                    }
                },
                new VodAsync.Done<List<SourceApi.Video>>() {
                    @Override public void ok(List<SourceApi.Video> v) {
                        if (g != gen) return;  // 已切换分类，丢弃
                        loading = false;
                        if (key != null && key.length() > 0) ended = true;  // 搜索只有一页
                        // A null or empty page ends paging, and the state text shows only when
                        // nothing was ever loaded.
                        if (v == null || v.isEmpty()) {
                            ended = true;
                            // 已有数据时隐藏状态，列表为空时提示"暂无数据"
                            if (items.isEmpty()) {
                                tvState.setVisibility(View.VISIBLE);
                                tvState.setText(R.string.vodpg_empty);
                            } else {
                                tvState.setVisibility(View.GONE);
                            }
                        } else {
                            items.addAll(v);
                            // page advances only here, so a page that returned items is never
                            // requested again.
                            page++;
                            adapter.notifyDataSetChanged();
                            tvState.setVisibility(View.GONE);
                        }
                        CLog.i("plugin: category tid=" + tid
                                + " page=" + want
                                + " got=" + (v == null ? 0 : v.size())
                                + " total=" + items.size());
                    }
                    @Override public void fail(String reason) {
                        if (g != gen) return;
                        loading = false;
                        // A failure also sets ended, so scrolling does not retry; only choosing a
                        // category in showCats clears it.
                        ended = true;
                        tvState.setVisibility(View.VISIBLE);
                        tvState.setText(getString(R.string.vodpg_failed, reason));
                        CLog.e("plugin: category tid=" + tid
                                + " page=" + want + " failed " + reason);
                    }
                });
    }

    private void open(int pos) {
        // pos indexes items directly, matching getItemId, which returns the position.
        SourceApi.Video v = items.get(pos);
        Intent i = new Intent(this, VodDetailActivity.class);
        i.putExtra(VodDetailActivity.EXTRA_BASE, base);
        i.putExtra(VodDetailActivity.EXTRA_ID, v.id);
        i.putExtra(VodDetailActivity.EXTRA_NAME, v.name);
        startActivity(i);
    }

    private final class VideoAdapter extends BaseAdapter {
        @Override public int    getCount()        { return items.size(); }
        @Override public Object getItem(int p)    { return items.get(p); }
        @Override public long   getItemId(int p)  { return p; }
        @Override public View   getView(int pos, View cv, ViewGroup parent) {
            View v = cv;
            // A recycled row is reused when given; otherwise a new one is inflated.
            if (v == null) {
                v = LayoutInflater.from(VodListActivity.this)
                        .inflate(R.layout.item_vod_video, parent, false);
            }
            SourceApi.Video it = items.get(pos);
            ((TextView) v.findViewById(R.id.tvName)).setText(it.name);
            TextView r = v.findViewById(R.id.tvRemark);
            // The remark visibility is set on both branches so a recycled row never keeps an
            // earlier video's remark.
            if (it.remarks != null && it.remarks.length() != 0) {
                r.setVisibility(View.VISIBLE); r.setText(it.remarks);
            } else {
                r.setVisibility(View.GONE);
            }
            return v;
        }
    }
}
