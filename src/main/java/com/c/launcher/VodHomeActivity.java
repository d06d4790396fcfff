/*
 * Serves as the entry screen for browsing a video source: it takes the active source URL from
 * SourceStore, loads that source's categories through VodAsync and, once they arrive, opens
 * VodListActivity for the first one straight away. The base field is the state that ties
 * everything together; category taps, search and the source manager dialog all read or overwrite
 * it, and every change of source that should show new categories is followed by load(). The
 * loadSeq counter tags each request so that callbacks belonging to a replaced source are dropped.
 * When no source is configured, the manager dialog is opened automatically once the screen is laid
 * out.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 影视源浏览入口：栏目、关键词搜索与多源管理。
 */
public class VodHomeActivity extends Activity {
    private GridView grid;
    private TextView tvState;
    private String base;
    /**
     * Categories of the current source; refilled by a successful load and cleared by a load with
     * no source, and read by the grid adapter, open and putAllCats.
     */
    private final List<SourceApi.Cat> cats = new ArrayList<SourceApi.Cat>();
    private CatAdapter adapter;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(LangManager.wrap(base)); }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_vod_home);
        // Migration runs before the first SourceStore read in this method.
        SourceStore.migrateFromLegacy(this);
        Screen.apply(this);
        findViewById(android.R.id.content).setBackgroundColor(ThemeManager.current(this).bgTop);
        // May be null or blank when nothing is configured; load and autoPromptIfEmpty both test
        // for that.
        base = SourceStore.getActiveUrl(this, true);

        grid = findViewById(R.id.gridCats);
        tvState = findViewById(R.id.tvVodState);
        adapter = new CatAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) { open(pos); }
        });

        Button btnSource = findViewById(R.id.btnVodSource);
        // A styling error is swallowed so the click listener below is still attached.
        try { ThemeManager.styleButton(btnSource, ThemeManager.current(this)); } catch (Throwable ignore) {}
        btnSource.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openSourceSettings(); }
        });

        Button btnSearch = findViewById(R.id.btnVodSearch);
        try { ThemeManager.styleButton(btnSearch, ThemeManager.current(this)); } catch (Throwable ignore) {}
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openSearch(); }
        });

        load();
        // Runs after load, so with no source the no-source message is already on screen when the
        // manager dialog opens.
        autoPromptIfEmpty();
    }

    private int loadSeq = 0;   // 快切源时丢弃老请求的回调，防旧结果闪现/覆盖

    private void load() {
        // A null or blank base shows the no-source message and sends no request; the old source's
        // categories go, and a reply still on its way for it is dropped.
        if (base == null || base.trim().length() == 0) {
            cats.clear(); adapter.notifyDataSetChanged(); loadSeq++;
            tvState.setVisibility(View.VISIBLE);
            tvState.setText(R.string.vodpg_no_source);
            CLog.i("plugin: home skipped, no source");
            return;
        }
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(R.string.vodpg_loading);
        // Each load bumps the counter and captures its own value; switching source twice gives seq
        // 1 then 2, and if request 1 finishes late its seq no longer equals loadSeq, so both of
        // its callbacks return without touching the screen.
        final int seq = ++loadSeq;
        VodAsync.go(this, new VodAsync.Job<List<SourceApi.Cat>>() {
            public List<SourceApi.Cat> run() throws Exception { return SourceApi.categories(base); }
        }, new VodAsync.Done<List<SourceApi.Cat>>() {
            public void ok(List<SourceApi.Cat> r) {
                if (seq != loadSeq) return;  // 已不是当前源，丢弃
                cats.clear();
                // A null result is treated as an empty category list.
                if (r != null) cats.addAll(r);
                adapter.notifyDataSetChanged();
                if (cats.isEmpty()) {
                    tvState.setVisibility(View.VISIBLE);
                    tvState.setText(R.string.vodpg_empty);
                } else {
                    tvState.setVisibility(View.GONE);
                    // A non-empty result opens the first category at once, so this grid is what
                    // appears after backing out of the list screen.
                    openDirect(0);  // 直接进第一栏目
                }
                CLog.i("plugin: home ok cats=" + cats.size());
            }
            public void fail(String reason) {
                if (seq != loadSeq) return;  // 已不是当前源，丢弃
                tvState.setVisibility(View.VISIBLE);
                tvState.setText(getString(R.string.vodpg_failed, reason));
                CLog.e("plugin: home failed " + reason);
            }
        });
    }

    /** 把首页已加载的栏目一起透传给列表页。 */
    private void putAllCats(Intent i) {
        // Sent only with two or more categories; ids and names are joined with '|' in the same
        // order, so cats (1, Movies) and (2, Series) give tids "1|2" and tid_names
        // "Movies|Series", and field k of one matches field k of the other.
        if (cats.size() > 1) {
            StringBuilder ids = new StringBuilder(), names = new StringBuilder();
            for (int k = 0; k < cats.size(); k++) {
                if (k > 0) { ids.append('|'); names.append('|'); }
                ids.append(cats.get(k).id);
                names.append(cats.get(k).name);
            }
            i.putExtra(VodListActivity.EXTRA_TIDS, ids.toString());
            i.putExtra(VodListActivity.EXTRA_TID_NAMES, names.toString());
        }
    }

    private void open(int pos) {
        // pos comes from a grid tap or from openDirect(0) after a non-empty load, both within
        // cats.
        SourceApi.Cat c = cats.get(pos);
        Intent i = new Intent(this, VodListActivity.class);
        i.putExtra(VodListActivity.EXTRA_BASE, base);
        i.putExtra(VodListActivity.EXTRA_TID, c.id);
        i.putExtra(VodListActivity.EXTRA_TITLE, c.name);
        putAllCats(i);
        startActivity(i);
    }

    /** 进首页时直接进第一栏目。 */
    private void openDirect(int pos) {
        open(pos);
    }

    // ── 多源管理 ──

    private void openSourceSettings() {
        // This one list object is edited in place by delete and add, then written back with
        // saveSources; the dialog rows are always rebuilt from it.
        final List<SourceStore.Source> sources = SourceStore.getSources(this, true);
        SourceStore.getActiveIndex(this, true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding values here are raw pixels, not dp.
        root.setPadding(24, 20, 24, 20);

        final ListView list = new ListView(this);
        final ArrayAdapter<String> rowsAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(rowsAdapter);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        list.setLayoutParams(lp);
        root.addView(list);

        Button addBtn = new Button(this);
        addBtn.setText(R.string.source_add);
        try { ThemeManager.styleButton(addBtn, ThemeManager.current(this)); } catch (Throwable ignore) {}
        root.addView(addBtn);

        Button closeBtn = new Button(this);
        closeBtn.setText(R.string.source_close);
        try { ThemeManager.styleButton(closeBtn, ThemeManager.current(this)); } catch (Throwable ignore) {}
        root.addView(closeBtn);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.source_manager_title).setView(root).create();

        // Rebuilds every row from sources and the stored active index; it runs after each add or
        // delete so the active marker follows any index shift.
        final Runnable refreshList = new Runnable() { public void run() {
            rowsAdapter.clear();
            int cur = SourceStore.getActiveIndex(VodHomeActivity.this, true);
            for (int i = 0; i < sources.size(); i++) {
                String label = sources.get(i).name + "  \n" + sources.get(i).url;
                // The active source's row gets an extra marker line.
                if (i == cur) label += "\n[\u5f53\u524d]";
                rowsAdapter.add(label);
            }
        }};
        refreshList.run();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                SourceStore.Source s = sources.get(pos);
                // Persists the choice, switches base and reloads; the new seq in load makes any
                // pending result from the old source drop out.
                SourceStore.setActiveIndex(VodHomeActivity.this, true, pos);
                base = s.url;
                CLog.i("plugin: source switched to " + s.name);
                dialog.dismiss();
                load();
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                SourceStore.Source s = sources.get(pos);
                DialogInterface.OnClickListener del = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Removal is by position, then the stored active index is repaired:
                        // deleting the active entry makes the first remaining one active, and
                        // deleting an entry before it shifts it down by one, so active 3 with
                        // entry 1 deleted becomes active 2.
                        sources.remove(pos);
                        int cur = SourceStore.getActiveIndex(VodHomeActivity.this, true);
                        if (cur == pos) {
                            // -1 is written first, so that when the list is now empty no index is
                            // left active.
                            SourceStore.setActiveIndex(VodHomeActivity.this, true, -1);
                            base = sources.isEmpty() ? "" : sources.get(0).url;
                            // The newly active source is loaded, as picking one does; with none
                            // left, load clears the grid.
                            if (!sources.isEmpty()) SourceStore.setActiveIndex(VodHomeActivity.this, true, 0);
                            load();
                        } else if (cur > pos) {
                            SourceStore.setActiveIndex(VodHomeActivity.this, true, cur - 1);
                        }
                        // Saved after the index is repaired, so the list and the index are written
                        // in agreeing states.
                        SourceStore.saveSources(VodHomeActivity.this, true, sources);
                        refreshList.run();
                        CLog.i("plugin: source deleted " + s.name);
                        if (dialog.isShowing()) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                };
                new AlertDialog.Builder(VodHomeActivity.this)
                        .setTitle(R.string.source_delete_title)
                        .setMessage(getString(R.string.source_delete_msg, s.name))
                        .setPositiveButton(R.string.source_delete_yes, del)
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                // Returning true consumes the long press, so no item click fires for the same
                // gesture.
                return true;
            }
        });

        addBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final EditText nameEt = new EditText(VodHomeActivity.this);
                nameEt.setHint(R.string.source_name_hint);
                nameEt.setSingleLine(true);
                final EditText urlEt = new EditText(VodHomeActivity.this);
                urlEt.setHint(R.string.vodpg_api_hint);
                urlEt.setSingleLine(true);
                LinearLayout form = new LinearLayout(VodHomeActivity.this);
                form.setOrientation(LinearLayout.VERTICAL);
                form.setPadding(24, 10, 24, 10);
                form.addView(nameEt);
                form.addView(urlEt);
                new AlertDialog.Builder(VodHomeActivity.this)
                        .setTitle(R.string.source_add_title).setView(form)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                String n = nameEt.getText().toString().trim();
                                String u = urlEt.getText().toString().trim();
                                // An empty URL ends the add with nothing saved; an empty name
                                // becomes a default prefix plus the count after adding, so a third
                                // source with no name gets the number 3.
                                if (u.length() == 0) return;
                                if (n.length() == 0) n = "\u6e90" + (sources.size() + 1);
                                sources.add(new SourceStore.Source(n, u));
                                SourceStore.saveSources(VodHomeActivity.this, true, sources);
                                // The new source becomes active at the last index, stored after
                                // the list itself is saved.
                                SourceStore.setActiveIndex(VodHomeActivity.this, true, sources.size() - 1);
                                base = u;
                                CLog.i("plugin: source added " + n);
                                refreshList.run();
                                load();
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // 关闭时若没有激活的源，则激活第一个并加载
                int idx = SourceStore.getActiveIndex(VodHomeActivity.this, true);
                // Only a negative stored index with a non-empty list triggers this; otherwise
                // closing just dismisses the dialog.
                if (idx < 0 && !sources.isEmpty()) {
                    SourceStore.setActiveIndex(VodHomeActivity.this, true, 0);
                    base = sources.get(0).url;
                    load();
                }
            }
        });

        dialog.show();
    }

    /** 关键词搜索。 */
    private void openSearch() {
        final EditText et = new EditText(this);
        et.setHint(R.string.vodpg_search_hint);
        new AlertDialog.Builder(this).setTitle(R.string.vodpg_search).setView(et)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        String key = et.getText().toString().trim();
                        // A blank keyword opens nothing; the keyword also serves as the list
                        // screen's title.
                        if (key.length() == 0) return;
                        Intent i = new Intent(VodHomeActivity.this, VodListActivity.class);
                        i.putExtra(VodListActivity.EXTRA_BASE, base);
                        // Search passes "key" where a category tap passes "tid" and the joined
                        // category extras.
                        i.putExtra(VodListActivity.EXTRA_KEY, key);
                        i.putExtra(VodListActivity.EXTRA_TITLE, key);
                        startActivity(i);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** 没有配置源时，布局完成后自动聚焦并点开源管理。 */
    private void autoPromptIfEmpty() {
        if (base != null && base.trim().length() > 0) return;
        final View root = findViewById(android.R.id.content);
        if (root == null) return;
        root.post(new Runnable() { public void run() {
            View b = findViewById(R.id.btnVodSource);
            if (b != null) {
                b.requestFocus();
                // performClick runs openSourceSettings through the button's listener exactly as a
                // user tap would.
                b.performClick();
            }
        }});
    }

    /**
     * Grid adapter over cats; each cell is item_vod_cat inflated once and then reused, and the
     * cast requires that layout's root view to be a TextView.
     */
    private class CatAdapter extends BaseAdapter {
        public int getCount() { return cats.size(); }
        public Object getItem(int p) { return cats.get(p); }
        public long getItemId(int p) { return p; }
        public View getView(int p, View cv, ViewGroup parent) {
            View v = cv != null ? cv : LayoutInflater.from(VodHomeActivity.this)
                    .inflate(R.layout.item_vod_cat, parent, false);
            ((TextView) v).setText(cats.get(p).name);
            return v;
        }
    }
}
