/*
 * Browses on-demand video level by level and feeds the chosen item to PlayerActivity. The root
 * address is fetched on a worker thread and treated as a TvBox-style config (a list of sites), a
 * category API, or a plain playlist. The shared level, configMode and flatMode fields decide which
 * of sites, cats, videos, eps or flat refresh() copies into rows and which one open(pos) indexes
 * into, so a list must be filled before level changes and refresh() runs. Every loader fetches off
 * the UI thread and changes lists and views only inside a runnable posted to ui. The root address
 * and chosen site are kept in preferences so a later start reloads them.
 */
package com.c.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 点播管理：点播 API / TVBox 配置 → 源 → 分类 → 影片 → 选集播放。
 * 也兼容播放列表形式的源（平铺成列表直接播）。
 */
public class VodShellActivity extends BaseShellActivity {

    /**
     * Levels in navigation order: open() moves one level deeper and up() one level back, and
     * LEVEL_SITES is only entered when the root text was a config with at least one site.
     */
    private static final int LEVEL_SITES = 0, LEVEL_CATS = 1, LEVEL_VIDEOS = 2, LEVEL_EPS = 3;

    /**
     * Created while the activity is constructed, so it posts to the main looper; the posted
     * runnables are the only place loaded results reach the lists and views.
     */
    private final Handler ui = new Handler();

    private String base = ""; // 用户当前输入（源地址或配置 URL）
    /**
     * Starts equal to base and is replaced by a site's api in config mode; category, video and
     * episode requests and favourite keys all use it.
     */
    private String apiBase = ""; // 当前点播 API（config 模式下是所选源的 api）
    private int level = LEVEL_CATS;
    /**
     * configMode is true only when the root text was a config with sites, and flatMode only when
     * it gave playlist items; loadRoot resets both.
     */
    private boolean configMode = false;
    private boolean flatMode = false;

    /**
     * Only one of these lists is shown at a time, chosen by level and flatMode; open(pos) relies
     * on rows being built from the same list in the same order.
     */
    private final List<TvBoxConfig.Site> sites = new ArrayList<>();
    private final List<SourceApi.Cat> cats = new ArrayList<>();
    private final List<SourceApi.Video> videos = new ArrayList<>();
    private final List<SourceApi.Ep> eps = new ArrayList<>();
    private final List<PlaylistParser.Item> flat = new ArrayList<>();

    /**
     * Title suffixes; videoName is also prefixed to the episode name passed to the player.
     */
    private String catName = "";
    private String videoName = "";

    private ArrayAdapter<String> rowAdapter;
    private final List<String> rows = new ArrayList<>();
    private TextView tvTitle;

    @Override
    protected void attachBaseContext(Context base) {
        // The incoming context goes through LangManager.wrap before it becomes the base context,
        // so this activity's resource lookups use the wrapped context.
        super.attachBaseContext(LangManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.i("VodShellActivity onCreate");
    }

    @Override
    protected String prefKey() {
        // The same key is read in onShellReady and written in startFromInput to hold the root
        // address.
        return "vod_api";
    }

    @Override
    protected int titleRes() {
        return R.string.vod_title;
    }

    @Override
    protected int emptyTitleRes() {
        return R.string.vod_empty_title;
    }

    @Override
    protected String targetKind() {
        return "vod";
    }

    @Override
    protected void onItemSelected(PlaylistParser.Item it) {
        // 不做处理，点击由每一级的 open() 接管。
    }

    @Override
    protected void onShellReady(ThemeManager.Palette p) {
        tvTitle = findViewById(R.id.tvShellTitle);
        // getView ignores convertView and builds a new TextView on every bind, so the current
        // theme foreground colour is read each time a row is shown.
        rowAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                TextView tv = new TextView(VodShellActivity.this);
                tv.setText(rows.get(pos));
                tv.setTextSize(17f);
                tv.setTextColor(ThemeManager.current(VodShellActivity.this).fg);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setPadding(dp(20), dp(16), dp(20), dp(16));
                tv.setBackgroundResource(R.drawable.bg_row);
                return tv;
            }
        };
        // Rows are not focusable: the list keeps focus and its selection, so a tap, OK or long
        // press on a row reaches the item listeners below.
        lvItems.setAdapter(rowAdapter);
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                open(pos);
            }
        });

        // 影片级（非平铺模式）：长按收藏/取消收藏。
        lvItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
                // Favourites exist only for API videos; returning false leaves the long press
                // unconsumed at other levels and in flat mode.
                if (level != LEVEL_VIDEOS || flatMode) return false;
                if (pos < 0 || pos >= videos.size()) return false;
                SourceApi.Video vid = videos.get(pos);
                // Key combines the API and video id, e.g. apiBase A and id 12 give "vod:A:12", so
                // the same id from two sources is stored twice.
                String key = "vod:" + apiBase + ":" + vid.id;
                SharedPreferences fp = getSharedPreferences("cdesk_fav", MODE_PRIVATE);
                // Toggles: an existing key is removed, otherwise a JSON record of name, api and
                // vod id is written; commit writes synchronously.
                if (fp.contains(key)) {
                    fp.edit().remove(key).commit();
                    Toast.makeText(VodShellActivity.this, R.string.fav_removed, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject o = new JSONObject();
                        o.put("name", vid.name); o.put("api", apiBase); o.put("vod", vid.id);
                        fp.edit().putString(key, o.toString()).commit();
                        Toast.makeText(VodShellActivity.this, R.string.fav_added, Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignored) {}
                }
                // Consuming the long press stops it from also being handled as a click.
                return true;
            }
        });
        btnLoad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startFromInput();
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                up();
            }
        });
        // The paste button may be absent; when present, non-empty clipboard text replaces the
        // input and is loaded at once.
        if (btnPaste != null) {
            btnPaste.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String c = readClipboard();
                    if (c == null || c.length() == 0) {
                        Toast.makeText(VodShellActivity.this, R.string.shell_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    etSource.setText(c);
                    startFromInput();
                }
            });
        }
        // Renders the empty state before any load so the guidance box shows on first open.
        refresh();

        // 恢复上次保存的源地址并自动加载；有手机推送的地址在等时由 onResume 加载它。
        String saved = prefs().getString("vod_api", "");
        if (saved != null && saved.length() > 0 && pendingSrc().length() == 0) {
            base = saved;
            etSource.setText(base);
            loadRoot();
        }
    }

    /**
     * 待加载的源：记下后按输入框内容加载。
     */
    @Override
    protected void loadPending(String src) {
        // startFromInput reassigns base from the input box, so the box contents decide what is
        // loaded.
        base = src;
        startFromInput();
    }

    private void startFromInput() {
        // An empty box falls back to the clipboard and copies it into the box; if both are empty a
        // toast is shown and base and the lists stay as they were.
        String input = etSource.getText() == null ? "" : etSource.getText().toString().trim();
        if (input.length() == 0) {
            String c = readClipboard();
            if (c == null || c.length() == 0) {
                Toast.makeText(this, R.string.shell_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            input = c;
            etSource.setText(input);
        }
        base = input;
        // Saved before the fetch, so an address is restored next time even if this load fails.
        prefs().edit().putString("vod_api", base).commit();
        loadRoot();
    }

    private void loadRoot() {
        // Clears every list and flag before fetching so rows from a previous source are not shown
        // or clicked while the new one loads.
        level = LEVEL_CATS;
        configMode = false;
        flatMode = false;
        apiBase = base;
        sites.clear();
        cats.clear();
        videos.clear();
        eps.clear();
        flat.clear();
        refresh();
        tvStatus.setText(R.string.shell_loading);
        new Thread(new Runnable() {
            public void run() {
                String text = null;
                String err = null;
                try {
                    // Fetch runs off the UI thread; only the exception's simple class name is kept
                    // for the status line.
                    text = SourceApi.get(base);
                } catch (Throwable t) {
                    err = t.getClass().getSimpleName();
                }
                final List<TvBoxConfig.Site> loadedSites = new ArrayList<>();
                final List<SourceApi.Cat> loadedCats = new ArrayList<>();
                final List<PlaylistParser.Item> loadedItems = new ArrayList<>();
                boolean isConfig = false;
                // Order matters: config detection first, then categories, and the playlist parser
                // only when no categories were found; null text leaves all three lists empty and
                // ends in the failure branch.
                if (text != null) {
                    if (TvBoxConfig.looks(text)) {
                        isConfig = true;
                        loadedSites.addAll(TvBoxConfig.sites(text));
                    } else {
                        loadedCats.addAll(SourceApi.catsFrom(text));
                        if (loadedCats.isEmpty()) loadedItems.addAll(PlaylistParser.parse(text));
                    }
                }
                final boolean config = isConfig;
                final String errorText = err;
                ui.post(new Runnable() {
                    public void run() {
                        // Skips view updates once the activity is finishing.
                        if (isFinishing()) return;   // Activity 正在结束则不更新视图
                        if (config && !loadedSites.isEmpty()) {
                            configMode = true;
                            sites.addAll(loadedSites);
                            // 恢复上次选中的源(vod_site_api)；若仍在源列表中则直接进分类。
                        String lastApi = prefs().getString("vod_site_api", "");
                            boolean hit = false;
                            for (int i = 0; i < sites.size(); i++) {
                                if (sites.get(i).api.equals(lastApi)) { hit = true; break; }
                            }
                            if (hit) {
                                apiBase = lastApi;
                                level = LEVEL_CATS;
                                tvStatus.setText(getString(R.string.shell_loaded) + " " + sites.size());
                                refresh();
                                loadCats();
                                // Returns early because loadCats posts its own refresh when its
                                // result arrives.
                                return;
                            } else {
                                level = LEVEL_SITES;
                                tvStatus.setText(getString(R.string.shell_loaded) + " " + loadedSites.size());
                            }
                        } else if (!loadedCats.isEmpty()) {
                            cats.addAll(loadedCats);
                            level = LEVEL_CATS;
                            tvStatus.setText(getString(R.string.shell_loaded) + " " + loadedCats.size());
                        } else if (!loadedItems.isEmpty()) {
                            // Playlist items are filtered through ContentFilter and shown at the
                            // video level, where up() finishes the activity instead of going to
                            // categories.
                            flatMode = true;
                            for (int i = 0; i < loadedItems.size(); i++) {
                                if (!ContentFilter.blocked(VodShellActivity.this,
                                        loadedItems.get(i).name)) flat.add(loadedItems.get(i));
                            }
                            level = LEVEL_VIDEOS;
                            tvStatus.setText(getString(R.string.shell_loaded) + " " + loadedItems.size());
                        } else {
                            // Nothing usable: the empty category level is shown and the status
                            // appends the exception name, e.g. " (IOException)".
                            level = LEVEL_CATS;
                            tvStatus.setText(getString(R.string.shell_failed) +
                                    (errorText == null ? "" : " (" + errorText + ")"));
                        }
                        refresh();
                    }
                });
            }
        }).start();
    }

    /**
     * Loads categories of apiBase; a null or empty result only changes the status and leaves the
     * lists and level untouched.
     */
    private void loadCats() {
        tvStatus.setText(R.string.shell_loading);
        new Thread(new Runnable() {
            public void run() {
                List<SourceApi.Cat> got = null;
                String err = null;
                try {
                    got = SourceApi.categories(apiBase);
                } catch (Throwable t) {
                    err = t.getClass().getSimpleName();
                }
                final List<SourceApi.Cat> loaded = got;
                final String errorText = err;
                ui.post(new Runnable() {
                    public void run() {
                        if (isFinishing()) return;
                        if (loaded == null || loaded.isEmpty()) {
                            tvStatus.setText(getString(R.string.shell_failed) + (errorText == null ? "" : " (" + errorText + ")"));
                            return;
                        }
                        cats.clear();
                        cats.addAll(loaded);
                        level = LEVEL_CATS;
                        tvStatus.setText(getString(R.string.shell_loaded) + " " + loaded.size());
                        refresh();
                    }
                });
            }
        }).start();
    }

    /**
     * Requests page 1 only; an empty list is accepted and shown as the empty state, but null is
     * treated as a failure and keeps the current level.
     */
    private void loadVideos(final String typeId) {
        tvStatus.setText(R.string.shell_loading);
        new Thread(new Runnable() {
            public void run() {
                List<SourceApi.Video> got = null;
                String err = null;
                try {
                    got = SourceApi.videos(apiBase, typeId, 1);
                } catch (Throwable t) {
                    err = t.getClass().getSimpleName();
                }
                final List<SourceApi.Video> loaded = got;
                final String errorText = err;
                ui.post(new Runnable() {
                    public void run() {
                        if (isFinishing()) return;
                        if (loaded == null) {
                            tvStatus.setText(getString(R.string.shell_failed) + (errorText == null ? "" : " (" + errorText + ")"));
                            return;
                        }
                        videos.clear();
                        for (int i = 0; i < loaded.size(); i++) {
                            // Videos whose names ContentFilter blocks are dropped before they
                            // reach the list.
                            if (!ContentFilter.blocked(VodShellActivity.this, loaded.get(i).name)) videos.add(loaded.get(i));
                        }
                        level = LEVEL_VIDEOS;
                        tvStatus.setText(getString(R.string.shell_loaded) + " " + loaded.size());
                        refresh();
                    }
                });
            }
        }).start();
    }

    /**
     * Loads the episodes of one video; on a null or empty result the status shows a play failure
     * and the video list stays shown.
     */
    private void loadEps(final String vodId, final String name) {
        tvStatus.setText(R.string.shell_loading);
        new Thread(new Runnable() {
            public void run() {
                List<SourceApi.Ep> got = null;
                String err = null;
                try {
                    got = SourceApi.episodes(apiBase, vodId, VodShellActivity.this);
                } catch (Throwable t) {
                    err = t.getClass().getSimpleName();
                }
                final List<SourceApi.Ep> loaded = got;
                final String errorText = err;
                ui.post(new Runnable() {
                    public void run() {
                        if (isFinishing()) return;
                        if (loaded == null || loaded.isEmpty()) {
                            tvStatus.setText(getString(R.string.shell_play_failed) + (errorText == null ? "" : " (" + errorText + ")"));
                            return;
                        }
                        eps.clear();
                        eps.addAll(loaded);
                        // videoName changes only on success, so the title and player name match
                        // the episodes on screen.
                        videoName = name;
                        level = LEVEL_EPS;
                        tvStatus.setText(getString(R.string.shell_loaded) + " " + loaded.size());
                        refresh();
                    }
                });
            }
        }).start();
    }

    /**
     * Dispatches on level; each branch bounds-checks pos against the list that refresh() used for
     * rows.
     */
    private void open(int pos) {
        if (pos < 0) return;
        if (level == LEVEL_SITES) {
            if (pos >= sites.size()) return;
            apiBase = sites.get(pos).api;
            // 记住选中的源，下次进入点播自动沿用。
            prefs().edit().putString("vod_site_api", apiBase).commit();
            // loadCats moves to the categories level once they have loaded; a dead site leaves the
            // sites shown and clickable.
            loadCats();
        } else if (level == LEVEL_CATS) {
            if (pos >= cats.size()) return;
            // catName is recorded before the request so the video level's title carries it.
            catName = cats.get(pos).name;
            loadVideos(cats.get(pos).id);
        } else if (level == LEVEL_VIDEOS) {
            if (flatMode) {
                if (pos >= flat.size()) return;
                PlaylistParser.Item it = flat.get(pos);
                // Flat items already carry a playable URL, so they go straight to the player
                // without episode lookup.
                play(it.url, it.name);
            } else {
                if (pos >= videos.size()) return;
                SourceApi.Video v = videos.get(pos);
                loadEps(v.id, v.name);
            }
        } else {
            if (pos >= eps.size()) return;
            SourceApi.Ep e = eps.get(pos);
            // Player name joins video and episode, e.g. videoName "Show" and episode "EP2" give
            // "Show EP2".
            Intent i = new Intent(this, PlayerActivity.class);
            i.putExtra(PlayerActivity.EXTRA_URL, e.url);
            i.putExtra(PlayerActivity.EXTRA_NAME, videoName + " " + e.name);
            i.putExtra(PlayerActivity.EXTRA_LIVE, false);
            i.putExtra(PlayerActivity.EXTRA_KIND, "vod");
            // 所选集之后各集的地址作为 alt_urls 交给播放页。
            i.putExtra(PlayerActivity.EXTRA_ALT, laterEpisodeUrls(eps, pos));
            startActivity(i);
        }
    }

    /**
     * Steps one level back without refetching, reusing the lists already held; where there is no
     * earlier level the activity finishes.
     */
    private void up() {
        if (level == LEVEL_EPS) {
            level = LEVEL_VIDEOS;
            refresh();
        } else if (level == LEVEL_VIDEOS) {
            if (flatMode) finish();
            else {
                level = LEVEL_CATS;
                refresh();
            }
        } else if (level == LEVEL_CATS) {
            if (configMode && !sites.isEmpty()) {
                level = LEVEL_SITES;
                refresh();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Same extras as an episode launch except alt_urls, used for flat playlist items.
     */
    private void play(String url, String name) {
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra(PlayerActivity.EXTRA_URL, url);
        i.putExtra(PlayerActivity.EXTRA_NAME, name);
        i.putExtra(PlayerActivity.EXTRA_LIVE, false);
        i.putExtra(PlayerActivity.EXTRA_KIND, "vod");
        startActivity(i);
    }

    /**
     * 返回下标 from 之后各集中有效（长度大于 4）的地址。
     */
    static String[] laterEpisodeUrls(List<SourceApi.Ep> eps, int from) {
        List<String> out = new ArrayList<String>();
        for (int i = from + 1; i < eps.size(); i++) {
            String u = eps.get(i).url;
            if (u != null && u.length() > 4) out.add(u);
        }
        return out.toArray(new String[out.size()]);
    }

    /**
     * Rebuilds rows from the list for the current level, then notifies the adapter; must run after
     * any list or level change.
     */
    private void refresh() {
        rows.clear();
        if (level == LEVEL_SITES) {
            for (int i = 0; i < sites.size(); i++) rows.add(sites.get(i).name);
        } else if (level == LEVEL_CATS) {
            for (int i = 0; i < cats.size(); i++) rows.add(cats.get(i).name);
        } else if (level == LEVEL_VIDEOS) {
            if (flatMode) {
                for (int i = 0; i < flat.size(); i++) rows.add(flat.get(i).name);
            } else {
                for (int i = 0; i < videos.size(); i++) {
                    SourceApi.Video v = videos.get(i);
                    // Video rows add the remarks after "  ·  " when remarks are non-empty.
                    rows.add(v.remarks == null || v.remarks.length() == 0 ? v.name : v.name + "  ·  " + v.remarks);
                }
            }
        } else {
            for (int i = 0; i < eps.size(); i++) rows.add(eps.get(i).name);
        }
        rowAdapter.notifyDataSetChanged();
        boolean empty = rows.isEmpty();
        // The empty guidance views are found by tag, so their layout must carry tags "emptyTitle"
        // and "emptyBody".
        if (boxEmpty != null) {
            boxEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
            // 空白引导文案（按约定 tag 查找）。
            if (empty) {
                TextView et = boxEmpty.findViewWithTag("emptyTitle");
                TextView eb = boxEmpty.findViewWithTag("emptyBody");
                if (et != null) et.setText(R.string.vod_empty_title);
                if (eb != null) eb.setText(R.string.vod_empty_body);
            }
        }
        lvItems.setVisibility(empty ? View.GONE : View.VISIBLE);

        // 根级时按钮为"返回"（退出本页），否则为"返回上一级"。
        boolean root = (level == LEVEL_SITES) || (level == LEVEL_CATS && !configMode)
                || (level == LEVEL_VIDEOS && flatMode);
        btnBack.setText(root ? R.string.transfer_back : R.string.shell_back_up);

        // Title gets the category name at the API video level, the video name at the episode
        // level, and nothing otherwise.
        String suffix = "";
        if (level == LEVEL_CATS && configMode) suffix = "";
        if (level == LEVEL_VIDEOS && !flatMode) suffix = " · " + catName;
        if (level == LEVEL_EPS) suffix = " · " + videoName;
        tvTitle.setText(getString(R.string.vod_title) + suffix);
        // Moves focus to the list only when it has rows, since it is hidden when empty.
        if (!empty) lvItems.requestFocus();
    }
}
