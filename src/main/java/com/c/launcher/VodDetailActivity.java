/*
 * Shows one video entry: it reads a source base URL, an item id and a provisional title from the
 * launching Intent, fetches the detail through VodAsync, then fills the header text, a row of line
 * buttons and an episode grid. The epNames and epUrls lists are the grid's shared data; showLine
 * rebuilds them from one line of the loaded detail, and a grid tap hands the URL and name at that
 * index to PlayerActivity. The cover image is downloaded on its own thread after the text is shown
 * and posted back to the UI thread.
 */
package com.c.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 影视详情页：播放线路 + 剧集网格，选集进 PlayerActivity 播放。
 */
public class VodDetailActivity extends Activity {
    /**
     * Intent extra keys a caller must fill; base and id go straight into SourceApi.detail, and
     * name is shown before the detail arrives.
     */
    public static final String EXTRA_BASE = "base";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";

    private GridView gridEps;
    private LinearLayout lineBar;
    private ImageView ivCover;
    private TextView tvName, tvMeta, tvDesc, tvState;

    private String base, vodId;
    /**
     * Null until load's success callback stores it; showLine checks for null, and buildLines runs
     * only after it is set.
     */
    private SourceApi.Detail detail;
    /**
     * Index-aligned with epUrls: grid position p shows epNames[p] and plays epUrls[p], and
     * showLine clears and fills both together.
     */
    private final List<String> epNames = new ArrayList<String>();
    private final List<String> epUrls = new ArrayList<String>();
    private EpAdapter adapter;

    @Override protected void attachBaseContext(Context newBase) {
        // The context returned by LangManager.wrap becomes the activity's base, so every resource
        // and string lookup here goes through it.
        super.attachBaseContext(LangManager.wrap(newBase)); }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_vod_detail);
        Screen.apply(this);
        base = getIntent().getStringExtra(EXTRA_BASE);
        vodId = getIntent().getStringExtra(EXTRA_ID);
        tvState = findViewById(R.id.tvVodState);
        tvName = findViewById(R.id.tvDetailName);
        tvMeta = findViewById(R.id.tvDetailMeta);
        tvDesc = findViewById(R.id.tvDetailDesc);
        ivCover = findViewById(R.id.ivCover);
        lineBar = findViewById(R.id.lineBar);
        gridEps = findViewById(R.id.gridEps);

        // The Intent's title shows at once and is replaced by the server's name only if the detail
        // carries one.
        tvName.setText(getIntent().getStringExtra(EXTRA_NAME));

        adapter = new EpAdapter();
        gridEps.setAdapter(adapter);
        gridEps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                play(pos);
            }
        });

        load();
    }

    private void load() {
        tvState.setText(R.string.vodpg_loading);
        // run only makes the network call; all view changes happen in the ok and fail callbacks.
        VodAsync.go(this, new VodAsync.Job<SourceApi.Detail>() {
            public SourceApi.Detail run() throws Exception {
                return SourceApi.detail(base, vodId, VodDetailActivity.this);
            }
        }, new VodAsync.Done<SourceApi.Detail>() {
            public void ok(SourceApi.Detail d) {
                detail = d;
                // A null result and a result with no lines are handled alike: the empty message
                // stays visible and no buttons or episodes are built.
                if (d == null || d.lines.isEmpty()) {
                    tvState.setVisibility(View.VISIBLE);
                    tvState.setText(R.string.vodpg_empty);
                    CLog.e("plugin: detail id=" + vodId + " no playable lines");
                    return;
                }
                tvState.setVisibility(View.GONE);
                if (d.name != null) tvName.setText(d.name);
                StringBuilder m = new StringBuilder();
                // Year and area are joined with two spaces, and trim drops the gap when area is
                // missing, so a year of "2020" alone gives "2020".
                if (d.year != null) m.append(d.year).append("  ");
                if (d.area != null) m.append(d.area);
                tvMeta.setText(m.toString().trim());
                // Anything shaped like an HTML tag is replaced with a space, so "<p>Plot</p>"
                // becomes " Plot " and then "Plot" after trim.
                tvDesc.setText(d.desc == null ? "" : d.desc.replaceAll("<[^>]+>", " ").trim());
                // Buttons must exist before showLine(0), because showLine marks the active line by
                // setting alpha on lineBar's children.
                buildLines();
                showLine(0);
                CLog.i("plugin: detail id=" + vodId + " lines=" + d.lines.size()
                        + " eps=" + d.lines.get(0).eps.size());
                // The cover is requested last, so a slow image never delays the text and episodes.
                loadCover(d.pic);
            }
            public void fail(String reason) {
                tvState.setVisibility(View.VISIBLE);
                tvState.setText(getString(R.string.vodpg_failed, reason));
                CLog.e("plugin: detail id=" + vodId + " failed " + reason);
            }
        });
    }

    private void buildLines() {
        lineBar.removeAllViews();
        // One button per line, in list order, so child i of lineBar is line i; showLine's
        // highlighting relies on that match.
        for (int i = 0; i < detail.lines.size(); i++) {
            final int idx = i;
            Button b = new Button(this);
            b.setText(detail.lines.get(i).name);
            b.setTextSize(13);
            b.setFocusable(true);
            b.setBackgroundResource(R.drawable.bg_dock_item);
            b.setTextColor(getResources().getColor(R.color.text_primary));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(42));
            lp.rightMargin = dp(8);
            b.setLayoutParams(lp);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { showLine(idx); }
            });
            lineBar.addView(b);
        }
    }

    private void showLine(int idx) {
        epNames.clear(); epUrls.clear();
        // With no detail yet, or an index past the end, both lists stay empty and the grid goes
        // blank instead of throwing.
        if (detail != null && idx < detail.lines.size()) {
            for (SourceApi.Ep e : detail.lines.get(idx).eps) {
                epNames.add(e.name); epUrls.add(e.url);
            }
        }
        adapter.notifyDataSetChanged();
        // 高亮当前线路
        for (int i = 0; i < lineBar.getChildCount(); i++) {
            // The active line is fully opaque and the others are dimmed to 0.55.
            lineBar.getChildAt(i).setAlpha(i == idx ? 1f : 0.55f);
        }
        CLog.i("plugin: line=" + (detail != null && idx < detail.lines.size()
                ? detail.lines.get(idx).name : "?") + " eps=" + epNames.size());
    }

    private void play(int pos) {
        if (pos < 0 || pos >= epUrls.size()) return;
        Intent i = new Intent(this, PlayerActivity.class);
        // PlayerActivity receives its own url and name extras, not the EXTRA_ keys declared in
        // this class.
        i.putExtra(PlayerActivity.EXTRA_URL, epUrls.get(pos));
        i.putExtra(PlayerActivity.EXTRA_NAME, epNames.get(pos));
        startActivity(i);
        CLog.i("plugin: play ep=" + epNames.get(pos));
    }

    private void loadCover(final String pic) {
        // Null values and strings shorter than eight characters are skipped without a request.
        if (pic == null || pic.length() < 8) return;
        new Thread(new Runnable() { public void run() {
            Bitmap bmp = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(pic).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(10000);
                c.setRequestProperty("User-Agent", "CDesk/1.0");
                InputStream in = c.getInputStream();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Throwable t) { CLog.e("cover failed: " + t); }
            finally { if (c != null) c.disconnect(); }
            final Bitmap b = bmp;
            if (b == null) return;
            // The ImageView is changed only on the UI thread, hence the hop through runOnUiThread.
            runOnUiThread(new Runnable() { public void run() { ivCover.setImageBitmap(b); } });
        }}).start();
    }

    private class EpAdapter extends BaseAdapter {
        public int getCount() { return epNames.size(); }
        public Object getItem(int p) { return epNames.get(p); }
        public long getItemId(int p) { return p; }
        public View getView(int p, View cv, ViewGroup parent) {
            TextView t;
            // Cells are built in code on first use and recycled afterwards; only the text changes
            // per position.
            if (cv == null) {
                t = new TextView(VodDetailActivity.this);
                t.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
                t.setBackgroundResource(R.drawable.bg_media_card);
                t.setGravity(Gravity.CENTER);
                t.setTextColor(getResources().getColor(R.color.text_primary));
                t.setTextSize(14);
                t.setSingleLine(true);
            } else {
                t = (TextView) cv;
            }
            t.setText(epNames.get(p));
            return t;
        }
    }

    private int dp(int v) {
        // Adding 0.5 before the cast rounds to nearest: dp(8) at density 1.5 gives 8*1.5+0.5=12.5,
        // cast to 12.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
