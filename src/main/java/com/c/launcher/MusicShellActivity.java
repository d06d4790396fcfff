/*
 * Shows the music playlist from BaseShellActivity with a bottom control bar and drives playback
 * through the MusicKernel singleton. Choosing an item loads every item that has a url into the
 * kernel queue, starts the chosen one and records it in History. Prev and next ask the kernel to
 * step and then look up the kernel's url in items to update current. The activity registers for
 * state and mode callbacks in onCreate and unregisters in onDestroy; those callbacks refresh the
 * now-playing text and the mode button. Leaving the screen pauses playback.
 */
package com.c.launcher;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Music 专用壳——共享 {@link BaseShellActivity} 的列表逻辑，本层只留独属的部分：
 *  · prefKey/titleRes/targetKind（配置点）
 *  · {@link #onItemSelected} 委托后台内核 {@link MusicKernel} 播放，并把整张列表作为播放队列
 *  · 底栏控制条（上一首 / 播放暂停 / 下一首 / 播放模式 + 当前曲名）
 *  · 注册/注销内核的状态与模式监听器
 */
public class MusicShellActivity extends BaseShellActivity implements MusicKernel.Listener, MusicKernel.ModeListener {

    private LinearLayout controlBar;
    private TextView tvNow;
    private Button btnMode;
    /**
     * Index into items of the kernel's current url; stays -1 until a matching item is found.
     */
    private int current = -1;

    @Override
    protected String prefKey() { return "music_src"; }
    @Override
    protected String targetKind() { return "music"; }
    @Override
    protected int titleRes() { return R.string.music_title; }
    @Override
    protected int emptyTitleRes() { return R.string.music_empty_title; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.i("MusicShellActivity onCreate");
        buildControls();
        // Registration follows buildControls, so the views exist when the first posted callbacks
        // arrive.
        MusicKernel k = MusicKernel.get(this);
        k.addListener(this);
        k.addModeListener(this);
        syncNow();
    }

    private void buildControls() {
        LinearLayout root = findViewById(R.id.rootShell);
        ThemeManager.Palette p = ThemeManager.current(this);
        // 底栏控制条：上一首 / 播放暂停 / 下一首 + 当前曲名
        controlBar = new LinearLayout(this);
        controlBar.setOrientation(LinearLayout.HORIZONTAL);
        controlBar.setGravity(Gravity.CENTER_VERTICAL);
        controlBar.setPadding(0, dp(10), 0, 0);
        // 曲名（左，weight 1 不挤按钮）
        tvNow = new TextView(this);
        tvNow.setText(R.string.music_none);
        tvNow.setTextSize(13);
        tvNow.setTextColor(p.dim);
        // Width 0 with weight 1 lets the title take the space left after the fixed-width buttons.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        controlBar.addView(tvNow, tlp);
        // 按钮组
        Button prev = mkButton("⏮"), pp = mkButton("⏯"), next = mkButton("⏭");
        controlBar.addView(prev); controlBar.addView(pp); controlBar.addView(next);
        // 播放模式循环按钮（⏮⏯⏭ 右边）
        btnMode = mkButton(getString(R.string.play_mode_loop));
        btnMode.setTextSize(13);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(dp(112), dp(46));
        mlp.leftMargin = dp(8);
        btnMode.setLayoutParams(mlp);
        controlBar.addView(btnMode);
        prev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { step(-1); } });
        next.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { step(1); } });
        pp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { MusicKernel.get(MusicShellActivity.this).toggle(); } });
        btnMode.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { MusicKernel.get(MusicShellActivity.this).cyclePlayMode(); } });
        // 放在底部
        root.addView(controlBar);
    }

    private Button mkButton(String txt) {
        Button b = new Button(this);
        b.setText(txt);
        b.setTextSize(18);
        ThemeManager.styleButton(b, ThemeManager.current(this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(64), dp(46));
        lp.leftMargin = dp(8);
        b.setLayoutParams(lp);
        return b;
    }

    @Override
    protected void onItemSelected(PlaylistParser.Item it) {
        play(it);
    }

    private void play(PlaylistParser.Item it) {
        // indexOf gives -1 if the item is not in items.
        current = items.indexOf(it);
        // 把完整 items 作为播放队列交给内核——切歌/到末可连播；当前歌即队列 index 锚点
        syncQueue();
        MusicKernel.get(this).play(it.url, it.name, false);
        History.push(this, it.name, it.url, "music", 0L);
        syncNow();
    }

    /** 把当前 items（跳过无 url 的项）转成内核播放队列。 */
    private void syncQueue() {
        java.util.ArrayList<String> u = new java.util.ArrayList<String>();
        java.util.ArrayList<String> t = new java.util.ArrayList<String>();
        for (PlaylistParser.Item x : items) {
            // Items without a url are skipped, so queue positions can differ from items positions;
            // current is therefore matched by url, not index.
            if (x.url == null) continue;
            u.add(x.url);
            t.add(x.name == null ? "" : x.name);
        }
        MusicKernel.get(this).setQueue(u, t);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Media keys go to MediaControl first; other keys reach the base class.
        if (MediaControl.handle(this, keyCode)) return true;
        return super.onKeyDown(keyCode, event);
    }

    /** 上一首/下一首——委托内核 {@link MusicKernel#playPrev}/{@link MusicKernel#playNext}。 */
    private void step(int dir) {
        MusicKernel k = MusicKernel.get(this);
        // The kernel chooses the target index from its queue and mode, so the activity cannot
        // compute it itself.
        if (dir > 0) k.playNext(); else k.playPrev();
        // 切换后同步 current 到内核实际播放的那首
        syncCurrentFromKernel();
    }

    private void syncCurrentFromKernel() {
        String u = MusicKernel.get(this).url();
        for (int i = 0; i < items.size(); i++) {
            PlaylistParser.Item it = items.get(i);
            // First match wins when urls repeat; with no match, current keeps its old value.
            if (it.url != null && it.url.equals(u)) { current = i; break; }
        }
    }

    private void syncNow() {
        syncCurrentFromKernel();
        // The check guards callbacks that arrive before buildControls has created the view.
        if (tvNow == null) return;
        String t = MusicKernel.get(this).title();
        if (t.length() == 0) tvNow.setText(R.string.music_none);
        else tvNow.setText(t);
    }

    @Override
    public void onStateChanged(boolean playing, String title, String url, boolean isLive) {
        syncNow();
    }

    @Override
    public void onModeChanged(int mode) {
        // Skips callbacks that arrive after the activity begins finishing.
        if (btnMode == null || isFinishing()) return;
        btnMode.setText(getString(R.string.play_mode_full, getString(MusicKernel.modeLabelRes(mode))));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 离开页面时暂停内核播放
        MusicKernel.get(this).pause();
    }

    @Override
    protected void onDestroy() {
        MusicKernel k = MusicKernel.get(this);
        // Unregistering keeps the long-lived kernel from holding and calling back a destroyed
        // activity.
        k.removeListener(this);
        k.removeModeListener(this);
        super.onDestroy();
    }
}
