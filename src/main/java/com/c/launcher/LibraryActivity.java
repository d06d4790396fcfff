package com.c.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * LibraryActivity — two-tab combined view of Favorites + History.
 *
 * - Fav tab: list of {@link Favorites.Item}; tap → play.
 * - Hist tab: list of {@link History.Entry}; tap → play.
 * - Long-press removes the entry from the shown tab.
 * - Back button → finish().
 */
public class LibraryActivity extends Activity {

    private static final int TAB_FAV = 0;
    private static final int TAB_HIST = 1;

    private int tab = TAB_FAV;

    private TextView tvTabFav;
    private TextView tvTabHis;
    private ListView lv;
    private TextView tvEmpty;

    // parallel rows / data so long-press deletes work regardless of which tab is shown
    private final List<String> rows = new ArrayList<String>();
    private final List<Object> data = new ArrayList<Object>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LangManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Screen.apply(this);
        setContentView(R.layout.activity_library);
        ThemeManager.Palette p = ThemeManager.current(this);
        View root = findViewById(R.id.rootLibrary);
        WPManager.applyToRoot(this, root);

        TextView tvLibTitle = findViewById(R.id.tvLibTitle);
        tvLibTitle.setTextColor(p.isLight ? p.fg : p.accent);

        tvTabFav = findViewById(R.id.tabFav);
        tvTabHis = findViewById(R.id.tabHis);
        lv = findViewById(R.id.lvLib);
        tvEmpty = findViewById(R.id.tvLibEmpty);

        View.OnClickListener tabClick = new View.OnClickListener() {
            public void onClick(View v) {
                tab = (v.getId() == R.id.tabFav) ? TAB_FAV : TAB_HIST;
                refresh();
            }
        };
        tvTabFav.setOnClickListener(tabClick);
        tvTabHis.setOnClickListener(tabClick);

        findViewById(R.id.btnLibBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = new TextView(LibraryActivity.this);
                tv.setText(rows.get(position));
                tv.setTextSize(16);
                tv.setTextColor(ThemeManager.current(LibraryActivity.this).fg);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setPadding(dp(18), dp(14), dp(18), dp(14));
                tv.setBackgroundResource(R.drawable.bg_row);
                return tv;
            }
        };
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(position);
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0 || position >= data.size()) return false;
                if (tab == TAB_FAV) {
                    Favorites.Item fav = (Favorites.Item) data.get(position);
                    Favorites.remove(LibraryActivity.this, fav.url);
                } else {
                    History.Entry e = (History.Entry) data.get(position);
                    History.remove(LibraryActivity.this, e.url);
                }
                Toast.makeText(LibraryActivity.this,
                        R.string.fav_removed, Toast.LENGTH_SHORT).show();
                refresh();
                return true;
            }
        });

        refresh();
    }

    private String kindTag(String kind) {
        int r;
        if ("vod".equals(kind)) r = R.string.kind_vod;
        else if ("live".equals(kind)) r = R.string.kind_live;
        else r = R.string.kind_music;
        return "[" + getString(r) + "] ";
    }

    private void refresh() {
        rows.clear();
        data.clear();
        if (tab == TAB_FAV) {
            tvTabFav.setTextColor(ThemeManager.PRIMARY); // active tab
            tvTabHis.setTextColor(ThemeManager.TEXT_SUB); // inactive tab
            for (Favorites.Item it : Favorites.all(this)) {
                String tag = kindTag(it.kind);
                rows.add(tag + it.name);
                data.add(it);
            }
        } else {
            tvTabFav.setTextColor(ThemeManager.TEXT_SUB);
            tvTabHis.setTextColor(ThemeManager.PRIMARY);
            List<History.Entry> hs = History.all(this);
            SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
            for (History.Entry e : hs) {
                String tag = kindTag(e.kind);
                String resume = "";
                if (e.pos > 0) resume = "  ·  " + fmtShort(e.pos);
                rows.add(tag + e.name + resume + "  ·  " + f.format(new Date(e.at)));
                data.add(e);
            }
        }
        adapter.notifyDataSetChanged();

        boolean empty = rows.isEmpty();
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        lv.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private void open(int pos) {
        if (pos < 0 || pos >= data.size()) return;
        String url, name, kind;
        if (tab == TAB_FAV) {
            Favorites.Item fav = (Favorites.Item) data.get(pos);
            url = fav.url; name = fav.name; kind = fav.kind;
        } else {
            History.Entry e = (History.Entry) data.get(pos);
            url = e.url; name = e.name; kind = e.kind;
        }
        // 收藏指向点播影片(api + vod id)：进详情页选集；历史直接进播放器
        Intent i = new Intent(this, tab == TAB_FAV ? VodDetailActivity.class : PlayerActivity.class);
        if (tab == TAB_FAV) {
            Favorites.Item fav = (Favorites.Item) data.get(pos);
            i.putExtra(VodDetailActivity.EXTRA_BASE, fav.api);
            i.putExtra(VodDetailActivity.EXTRA_ID, fav.id);
        }
        i.putExtra(PlayerActivity.EXTRA_URL, url);
        i.putExtra(PlayerActivity.EXTRA_NAME, name);
        i.putExtra(PlayerActivity.EXTRA_LIVE, "live".equals(kind));
        i.putExtra(PlayerActivity.EXTRA_KIND, kind == null ? "vod" : kind);
        startActivity(i);
    }

    private static String fmtShort(long ms) {
        long s = ms / 1000L;
        if (s >= 3600) {
            long h = s / 3600L;
            long m = (s % 3600L) / 60L;
            return h + "h" + m + "m";
        }
        if (s >= 60) {
            long m = s / 60L;
            long ss = s % 60L;
            return m + "m" + ss + "s";
        }
        return s + "s";
    }

    private int dp(float v) {
        return (int) (getResources().getDisplayMetrics().density * v + 0.5f);
    }
}
