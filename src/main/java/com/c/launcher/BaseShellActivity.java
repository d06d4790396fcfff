/*
 * The frame both shells (VodShellActivity, MusicShellActivity) extend: layout activity_playlist
 * with a title, an address field, load / paste / back buttons, a status line, the list and an
 * empty box whose texts are tagged emptyTitle / emptyBody. By default it loads a plain playlist
 * (PlaylistParser) from the address into items and hands a chosen row to onItemSelected; a
 * subclass may take the list over in onShellReady. Addresses are kept in prefs cdesk_shell under
 * prefKey(), and the saved one is reloaded unless a link sent from the phone waits. Such a link
 * (TransferActivity stores pending_src / pending_target in the same prefs) is taken when its target
 * is empty or equals targetKind(): it is put in the address field and passed to loadPending.
 */
package com.c.launcher;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The row list shows names, but a click is resolved against items; showList rebuilds names from
 * items in the same order, so row i and items.get(i) are the same entry.
 */
public abstract class BaseShellActivity extends Activity {
    /**
     * Replaced only on the UI thread, inside the runnable that load posts back. A row click reads
     * it by list position.
     */
    protected final List<PlaylistParser.Item> items = new ArrayList<PlaylistParser.Item>();
    protected ListView lvItems;
    protected EditText etSource;
    protected Button btnLoad, btnBack, btnPaste;
    protected TextView tvStatus;
    protected View boxEmpty;

    /**
     * Created while the activity is being built on the main thread, so load's worker thread can
     * post its result through it to the thread that owns the views.
     */
    private final Handler ui = new Handler();
    /**
     * Row labels for nameAdapter. Only showList changes it, always by clearing it and copying each
     * item's name.
     */
    private final List<String> names = new ArrayList<String>();
    private ArrayAdapter<String> nameAdapter;

    /** 本壳在 cdesk_shell 里保存地址用的键。 */
    protected abstract String prefKey();
    protected abstract int titleRes();
    protected abstract int emptyTitleRes();
    /** 手机推送的目标（vod / music）。 */
    protected abstract String targetKind();
    protected abstract void onItemSelected(PlaylistParser.Item it);

    /** 界面就绪；默认恢复上次保存的地址并加载（有手机推送的地址在等时由 onResume 加载它），子类可接管列表。 */
    protected void onShellReady(ThemeManager.Palette p) {
        String saved = prefs().getString(prefKey(), "");
        // A waiting phone link wins over the saved address. onResume runs after onCreate and loads
        // the link, so loading the saved one as well would start two fetches whose results land in
        // items in whichever order they finish.
        if (saved.length() > 0 && pendingSrc().length() == 0) {
            etSource.setText(saved);
            load(saved);
        }
    }

    /** 手机推送来的地址（已填入输入框）；默认直接加载。 */
    protected void loadPending(String src) {
        load(src);
    }

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(LangManager.wrap(base));
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_playlist);
        Screen.apply(this);
        ThemeManager.Palette p = ThemeManager.current(this);
        findViewById(R.id.rootShell).setBackgroundColor(p.bgTop);
        TextView title = findViewById(R.id.tvShellTitle);
        title.setText(titleRes());
        title.setTextColor(p.fg);
        etSource = findViewById(R.id.etSource);
        etSource.setTextColor(p.fg);
        etSource.setHintTextColor(p.dim);
        btnLoad = findViewById(R.id.btnLoad);
        btnPaste = findViewById(R.id.btnPaste);
        btnBack = findViewById(R.id.btnBack);
        ThemeManager.styleButton(btnLoad, p);
        ThemeManager.styleButton(btnPaste, p);
        ThemeManager.styleButton(btnBack, p);
        tvStatus = findViewById(R.id.tvStatus);
        tvStatus.setTextColor(p.dim);
        lvItems = findViewById(R.id.lvItems);
        boxEmpty = findViewById(R.id.boxEmpty);
        TextView emptyTitle = boxEmpty.findViewWithTag("emptyTitle");
        TextView emptyBody = boxEmpty.findViewWithTag("emptyBody");
        emptyTitle.setText(emptyTitleRes());
        emptyTitle.setTextColor(p.fg);
        emptyBody.setTextColor(p.dim);

        nameAdapter = ThemeManager.textRows(this, names, p.fg);
        lvItems.setAdapter(nameAdapter);
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // The bounds check keeps a click from indexing past items if the row count and
                // item count ever differ.
                if (pos >= 0 && pos < items.size()) onItemSelected(items.get(pos));
            }
        });
        btnLoad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimmed so that an address of only spaces counts as empty: it gets the toast and
                // nothing is saved or fetched.
                String u = etSource.getText().toString().trim();
                if (u.length() == 0) {
                    Toast.makeText(BaseShellActivity.this, R.string.shell_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                load(u);
            }
        });
        btnPaste.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // readClipboard already trims and returns null when the clipboard has nothing, so
                // both cases end in the same toast.
                String c = readClipboard();
                if (c == null || c.length() == 0) {
                    Toast.makeText(BaseShellActivity.this, R.string.shell_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                etSource.setText(c);
                load(c);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        // items is still empty here, so this shows the empty box and hides the list until the
        // first load finishes.
        showList();
        onShellReady(p);
    }

    @Override protected void onResume() {
        super.onResume();
        // 手机推送的地址：目标为空或就是本壳时取走（只取一次）
        String src = pendingSrc();
        if (src.length() == 0) return;
        // The keys are removed and committed before loading, so the link is taken once; coming
        // back to this screen later runs onResume again but finds nothing waiting.
        prefs().edit().remove("pending_src").remove("pending_target").remove("pending_at").commit();
        CLog.i("shell " + targetKind() + ": pending " + src);
        Toast.makeText(this, R.string.shell_recv_from_phone, Toast.LENGTH_SHORT).show();
        etSource.setText(src);
        loadPending(src);
    }

    /** 在等本壳取走的手机推送地址（目标为空或就是本壳），没有时为空串。 */
    protected String pendingSrc() {
        SharedPreferences sp = prefs();
        String target = sp.getString("pending_target", "");
        // Example: with pending_target "music", the vod shell gets "" and leaves the link for the
        // music shell. With target "" or "vod" it returns pending_src.
        return target.length() > 0 && !target.equals(targetKind()) ? "" : sp.getString("pending_src", "");
    }

    /** 取地址正文，按播放列表解析进 items。 */
    private void load(final String url) {
        // The address is saved before the fetch, so an address that fails to load is still
        // restored next time the shell opens.
        prefs().edit().putString(prefKey(), url).commit();
        tvStatus.setText(R.string.shell_loading);
        new Thread(new Runnable() { public void run() {
            final List<PlaylistParser.Item> got = new ArrayList<PlaylistParser.Item>();
            String err = null;
            try {
                // Results go into the local list got, not items, so nothing the UI reads is
                // changed off the main thread.
                got.addAll(PlaylistParser.parse(SourceApi.get(url)));
            } catch (Throwable t) {
                // Only the exception's simple class name reaches the status line, e.g.
                // "(UnknownHostException)".
                err = t.getClass().getSimpleName();
            }
            final String errorText = err;
            ui.post(new Runnable() { public void run() {
                // A result that arrives after the screen started closing is dropped.
                if (isFinishing()) return;
                items.clear();
                items.addAll(got);
                showList();
                // An empty result counts as failure even without an exception: 0 items shows
                // "failed" with no suffix, while 12 items shows "loaded 12".
                tvStatus.setText(got.isEmpty()
                        ? getString(R.string.shell_failed) + (errorText == null ? "" : " (" + errorText + ")")
                        : getString(R.string.shell_loaded) + " " + got.size());
            }});
        }}).start();
    }

    private void showList() {
        names.clear();
        for (PlaylistParser.Item it : items) names.add(it.name);
        nameAdapter.notifyDataSetChanged();
        boxEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        lvItems.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    protected SharedPreferences prefs() {
        return getSharedPreferences("cdesk_shell", MODE_PRIVATE);
    }

    /** 剪贴板里的文字（去首尾空白），没有时为 null。 */
    protected String readClipboard() {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = cm == null ? null : cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return null;
            // coerceToText also turns a clip item holding a URI or intent into text, so a copied
            // link works as well as plain text.
            CharSequence t = clip.getItemAt(0).coerceToText(this);
            return t == null ? null : t.toString().trim();
        } catch (Throwable t) { return null; }
    }

    protected int dp(int v) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, 10 dp gives
        // 15.0 + 0.5 = 15.5, which becomes 15; at density 1.33, 3 dp gives 3.99 + 0.5, which
        // becomes 4.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
