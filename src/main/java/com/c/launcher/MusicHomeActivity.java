/*
 * Music page of the home screen's media cards. It keeps one music source address (prefs
 * cdesk_music, key music_api, set with the musicpg_api dialog), loads that JSON through
 * PlaylistParser.parseMusicJson and lists the songs as "name - artist"; the local button lists the
 * device's audio files from MediaStore instead. The search field narrows the list to rows holding
 * a keyword. A chosen row plays through MusicKernel with the shown list as its queue and goes into
 * History as music; the play-mode button cycles MusicKernel's mode and shows it.
 */
package com.c.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 音乐页：在线音乐接口（JSON）/ 本地音乐，关键词过滤，经 MusicKernel 播放。 */
public class MusicHomeActivity extends Activity implements MusicKernel.ModeListener {
    /**
     * RadioHomeActivity reads its station address from the same prefs file through this constant.
     */
    static final String PREFS = "cdesk_music";
    static final String KEY_API = "music_api";

    /** 当前来源（接口或本地）的全部歌曲。 */
    private final List<PlaylistParser.Item> items = new ArrayList<PlaylistParser.Item>();
    /** items 按关键词过滤后显示的行，点击位置即此表下标。 */
    final List<PlaylistParser.Item> shown = new ArrayList<PlaylistParser.Item>();
    /**
     * Rows are added in the same order as shown, so a list position indexes shown directly.
     */
    private ArrayAdapter<String> adapter;
    private TextView tvState;
    private EditText etSearch;
    private Button btnMode;

    /**
     * Hands the framework the context returned by LangManager.wrap, so later string lookups and
     * inflation here resolve through it.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(LangManager.wrap(base)); }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Screen.apply(this);
        setContentView(R.layout.activity_music_home);
        ThemeManager.Palette p = ThemeManager.current(this);
        findViewById(android.R.id.content).setBackgroundColor(p.bgTop);
        ((TextView) findViewById(R.id.tvMusicTitle)).setTextColor(p.fg);
        tvState = findViewById(R.id.tvMusicState);
        tvState.setTextColor(p.dim);
        etSearch = findViewById(R.id.etJsSearch);
        etSearch.setTextColor(p.fg);
        etSearch.setHintTextColor(p.dim);
        btnMode = findViewById(R.id.btnPlayMode);
        ListView lv = findViewById(R.id.lvMusic);
        adapter = ThemeManager.textRows(this, new ArrayList<String>(), p.fg);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) { play(pos); }
        });

        Button btnApi = findViewById(R.id.btnMusicApi);
        Button btnLocal = findViewById(R.id.btnMusicLocal);
        Button btnSearch = findViewById(R.id.btnJsSearch);
        // All four buttons get the palette styling in one pass.
        Button[] all = {btnApi, btnLocal, btnSearch, btnMode};
        for (Button b : all) ThemeManager.styleButton(b, p);
        btnApi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openApiDialog(); }
        });
        btnLocal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { loadLocal(); }
        });
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { refresh(); }
        });
        // 遥控器输入法的“搜索”键同样过滤
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Any editor action, not only search, rebuilds the list, and returning true consumes
            // it.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent e) { refresh(); return true; }
        });
        // The label changes only through onModeChanged, which addModeListener also calls once now.
        btnMode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { MusicKernel.get(MusicHomeActivity.this).cyclePlayMode(); }
        });
        // Registered in onCreate and removed in onDestroy, so the listener lives exactly as long
        // as this screen.
        MusicKernel.get(this).addModeListener(this);
        load();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /** 读接口地址并在后台取 JSON；没有地址时显示空列表。 */
    private void load() {
        // The stored address is trimmed; a blank one skips the network and shows an empty list
        // with the empty text.
        final String api = prefs().getString(KEY_API, "").trim();
        if (api.length() == 0) {
            setItems(new ArrayList<PlaylistParser.Item>());
            return;
        }
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(R.string.musicpg_loading);
        VodAsync.go(this, new VodAsync.Job<List<PlaylistParser.Item>>() {
            public List<PlaylistParser.Item> run() throws Exception {
                return PlaylistParser.parseMusicJson(SourceApi.get(api));
            }
        }, new VodAsync.Done<List<PlaylistParser.Item>>() {
            public void ok(List<PlaylistParser.Item> r) {
                // setItems goes through refresh, so a keyword already in the search box filters
                // the freshly loaded songs.
                setItems(r);
                CLog.i("music: loaded " + r.size() + " from " + api);
            }
            public void fail(String reason) {
                // The list is emptied first; the failed text is set afterwards because refresh has
                // just put the empty text there.
                setItems(new ArrayList<PlaylistParser.Item>());
                tvState.setVisibility(View.VISIBLE);
                tvState.setText(getString(R.string.musicpg_failed, reason));
                CLog.e("music: load failed " + reason);
            }
        });
    }

    private void openApiDialog() {
        final EditText et = new EditText(this);
        et.setHint(R.string.musicpg_api_hint);
        et.setSingleLine(true);
        // Prefilled with the raw stored value so the user edits the current address.
        et.setText(prefs().getString(KEY_API, ""));
        new AlertDialog.Builder(this).setTitle(R.string.musicpg_api_title)
                .setMessage(R.string.musicpg_api_msg).setView(et)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Stores the trimmed text, even when empty, which turns the online list
                        // off; commit is synchronous, so the load right after reads the new value.
                        prefs().edit().putString(KEY_API, et.getText().toString().trim()).commit();
                        load();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** 本地音乐：MediaStore 里的音频文件，url 为文件路径。 */
    private void loadLocal() {
        // Runtime permission only exists from API 23; from API 33 audio needs READ_MEDIA_AUDIO
        // instead of storage access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String perm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
            // 授权后由 onRequestPermissionsResult 再进来
            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is the one onRequestPermissionsResult checks before calling
                // loadLocal again.
                requestPermissions(new String[]{perm}, 1);
                return;
            }
        }
        List<PlaylistParser.Item> out = new ArrayList<PlaylistParser.Item>();
        Cursor c = null;
        try {
            // Only rows flagged as music, sorted by title; the projection order fixes the column
            // indexes 0, 1 and 2 read below.
            c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA},
                    MediaStore.Audio.Media.IS_MUSIC + "!=0", null, MediaStore.Audio.Media.TITLE);
            while (c != null && c.moveToNext()) {
                String title = c.getString(0), artist = c.getString(1), path = c.getString(2);
                // A row without a file path has nothing to play and is skipped.
                if (path == null) continue;
                // MediaStore 对缺失的歌手给 "<unknown>"
                boolean hasArtist = artist != null && artist.length() > 0 && !"<unknown>".equals(artist);
                // The row name is the title, or the path when the title is missing, plus the
                // artist when known: title Song with artist <unknown> becomes just Song.
                out.add(new PlaylistParser.Item((title == null ? path : title) + (hasArtist ? " - " + artist : ""), "", path));
            }
        } catch (Throwable t) {
            // A failing query is only logged; the rows read before the failure are still shown.
            CLog.e("music: local query failed", t);
        } finally {
            // Closed in finally, so the cursor is released on both success and failure.
            if (c != null) c.close();
        }
        CLog.i("music: local files " + out.size());
        setItems(out);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Only the first result is checked; a denial leaves the list as it was.
        if (code == 1 && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) loadLocal();
    }

    private void setItems(List<PlaylistParser.Item> list) {
        items.clear();
        // The list is copied, so later changes to the caller's list do not affect items.
        items.addAll(list);
        refresh();
    }

    /** 按搜索框关键词（不分大小写）重建显示行。 */
    private void refresh() {
        // Matching is case-insensitive with Locale.ROOT: key love matches Lovely - X, and because
        // local rows include the artist, an artist name matches too.
        String key = etSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        adapter.clear();
        for (PlaylistParser.Item it : items) {
            if (key.length() > 0 && !it.name.toLowerCase(Locale.ROOT).contains(key)) continue;
            shown.add(it);
            adapter.add(it.name);
        }
        // Visibility depends on the filtered rows, so a keyword that matches nothing also shows
        // the empty text.
        tvState.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        tvState.setText(R.string.musicpg_empty);
    }

    /** 整张显示列表作为内核队列，从所选这首开始。 */
    private void play(int pos) {
        // Read before the queue is built; pos is a shown index.
        PlaylistParser.Item it = shown.get(pos);
        List<String> u = new ArrayList<String>(), t = new ArrayList<String>();
        // The url and title lists run in parallel, so index pos in the queue is the chosen song.
        for (PlaylistParser.Item x : shown) { u.add(x.url); t.add(x.name); }
        MusicKernel k = MusicKernel.get(this);
        // The queue is replaced first so playAt(pos) addresses the new list, not the previous one.
        k.setQueue(u, t);
        k.playAt(pos);
        // The history entry is written after playback starts, with kind music and 0 as the last
        // argument.
        History.push(this, it.name, it.url, "music", 0L);
    }

    @Override public void onModeChanged(int mode) {
        // Mode changes can arrive while the screen is finishing; the button is then left alone.
        if (isFinishing()) return;
        btnMode.setText(getString(R.string.play_mode_full, getString(MusicKernel.modeLabelRes(mode))));
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Media and volume keys go to the kernel first; any other key falls through to normal
        // handling.
        if (MediaControl.handle(this, keyCode)) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onDestroy() {
        // Removing the listener means later mode changes no longer reach this destroyed screen.
        MusicKernel.get(this).removeModeListener(this);
        super.onDestroy();
    }
}
