/*
 * Runs a full-screen ExoPlayer screen for one stream at a time. onCreate reads the intent extras,
 * wires the controls, loads any saved position and calls startPlay. startPlay discards the old
 * player and builds a new one for every stream, including alternate lines and channel switches.
 * The shared listener handles the rest: READY marks the stream prepared, seeks once to the saved
 * position and sizes the seek bar, and errors try each entry of alts before the error panel is
 * shown. A one-second tick refreshes the clock, position and buffer, and saves progress under
 * playKey; onDestroy either hands local files to MusicKernel or releases the player.
 */
package com.c.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.video.VideoSize;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * 内置 ExoPlayer 全屏播放页。
 *
 * 约定：
 *  - Intent extras: "url", "name"(标题,可空), "live", "kind", "alt_urls"(备用线路)
 *  - 播放就绪后屏幕常亮
 *  - 左/右方向键及快退/快进键按设置的步长跳转
 *  - OK 键 显示/隐藏控件条
 *  - 按视频宽高比自动切横/竖屏
 */
public class PlayerActivity extends Activity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_LIVE = "live"; // boolean: 是否直播(隐藏进度条/不续播)
    public static final String EXTRA_KIND = "kind"; // String: 内容类型, 如 "live" / "vod"
    public static final String EXTRA_ALT = "alt_urls"; // String[]: 同频道备用线路

    private static final int SEEK_STEP_MS = 10000;
    /**
     * Parallel with RESIZE_NAMES: cycleResize indexes both arrays with resizeIdx, so they must
     * keep the same length and order.
     */
    private static final int[] RESIZE_MODES = {
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            AspectRatioFrameLayout.RESIZE_MODE_FILL
    };
    private static final String[] RESIZE_NAMES = {"FIT", "ZOOM", "FILL"};

    /**
     * Overwritten in onCreate from the settings value; this initial value applies only until then.
     */
    private int seekStepMs = SEEK_STEP_MS;

    private PlayerView playerView;
    private View ctrlBar;
    private TextView tvError;
    private TextView tvClock, tvTitle, tvPos, tvDur;
    private View loading;
    private SeekBar seek;
    private TextView btnPlayPause;
    private TextView btnResize;
    private TextView btnLockOrient;
    private TextView tvBuf;
    /**
     * Every timed UI job (tick, hideCtrl, statsTick, hideStats) is posted on this handler, and
     * onDestroy clears it with removeCallbacksAndMessages(null).
     */
    private final Handler ui = new Handler();
    private ExoPlayer player;
    private String url;
    /**
     * Alternate URLs tried in order after playback errors; retries is both the count already used
     * and the index of the next one to try.
     */
    private String[] alts = new String[0];
    // 直播频道全集：用户通过 CH+/CH- 切台
    private String[] chUrls = new String[0];
    /**
     * Parallel with chUrls: index i of both arrays describes the same channel, as filled by
     * buildChannelList.
     */
    private String[] chNames = new String[0];
    private boolean live = false;
    private String kind = "vod";          // 进播时确定, 用于续播 key
    private boolean prepared = false; // READY 后才读进度/时长
    /**
     * startPlay creates a new PlayStats and registers it on each new player, so the panel always
     * reflects the current stream; tvStats is created lazily by showStatsForAWhile.
     */
    private PlayStats stats; private TextView tvStats; private boolean statsShown = false;
    /**
     * Clearing statsShown lets statsTick keep refreshing the text without making the panel visible
     * again.
     */
    private final Runnable hideStats = new Runnable() { public void run() { statsShown = false; if (tvStats != null) tvStats.setVisibility(View.GONE); } };
    /**
     * Reposts itself every 2 s whether or not the panel is shown, and swallows any exception from
     * stats.line so the loop keeps running; only clearing the handler stops it.
     */
    private final Runnable statsTick = new Runnable() { public void run() {
        try { if (player != null && stats != null && tvStats != null) { tvStats.setText(stats.line(player)); if (statsShown) tvStats.setVisibility(View.VISIBLE); } } catch (Throwable ig) {}
        ui.postDelayed(this, 2000);
    } };
    private boolean dragging = false;     // 用户拖动进度条时不被 tick 覆盖
    /**
     * Reset to 0 only when playQueueRelative switches channel; a successful READY does not reset
     * it.
     */
    private int retries = 0;              // 当前频道已切备用线路次数
    private int resizeIdx = 0;
    /**
     * Built as "pos_" + kind + "_" + hash of url, e.g. "pos_vod_<hash>"; String.valueOf turns a
     * null url into "null", so a key always exists.
     */
    private String playKey = "";
    /**
     * Read once in onCreate and consumed by the READY handler, which sets it back to -1 so later
     * READY transitions after rebuffering do not jump back.
     */
    private long resumeAt = -1;           // 已有记录且 >0 才续播
    private String title = "";
    /**
     * Never reset, so autoOrient acts only on the first valid video size in this activity's
     * lifetime; later channel switches do not change orientation.
     */
    private boolean oriented = false;

    /**
     * Starts at 0, so the first tick after READY saves right away, because now - 0 is at least
     * 15000.
     */
    private long lastProgressSave = 0;

    /** 播放进度存储 */
    private SharedPreferences sp() {
        // Each value is a position in milliseconds, stored under a playKey.
        return getSharedPreferences("cdesk_player", MODE_PRIVATE);
    }

    /**
     * Posted once from onCreate and reposted every second until onDestroy clears the handler; the
     * clock updates even before the stream is ready.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (tvClock != null) tvClock.setText(new SimpleDateFormat("HH:mm", Locale.US).format(new Date()));
            if (player != null && prepared) { // READY 后才更新进度
                long pos = player.getCurrentPosition();
                long dur = player.getDuration(); // 时长未知时 dur <= 0
                // The progress unit is milliseconds because the READY handler sets the bar's max
                // to the duration; a drag in progress is not overwritten.
                if (!dragging && seek != null && dur > 0) seek.setProgress((int) Math.min(pos, Integer.MAX_VALUE));
                if (tvPos != null) tvPos.setText(fmt(pos));
                if (tvDur != null && dur > 0) tvDur.setText(fmt(dur));
                // 显示缓冲进度
                if (tvBuf != null) {
                    long buffered = player.getBufferedPosition();
                    // Example: 45 000 ms buffered of a 300 000 ms duration gives 15%; with an
                    // unknown duration it shows 0, and Math.max keeps a negative value from
                    // showing.
                    int pct = dur > 0 ? (int)(100L * buffered / dur) : 0;
                    tvBuf.setText("Buf " + Math.max(0, pct) + "%");
                }
                // 续播：每 15s 落盘一次
                if (!live) {
                    long now = System.currentTimeMillis();
                    // Writes at most once per 15 000 ms, both to preferences and to History
                    // through saveProgress.
                    if (now - lastProgressSave >= 15000) {
                        lastProgressSave = now;
                        saveProgress(pos);
                    }
                }
            }
            // Reposted unconditionally, so the tick keeps running while paused, erroring or not
            // yet prepared.
            ui.postDelayed(this, 1000);
        }
    };
    /**
     * Every scheduler removes this runnable before reposting it, so repeated shows restart the 16
     * s countdown instead of stacking timers.
     */
    private final Runnable hideCtrl = new Runnable() {
        @Override
        public void run() {
            if (ctrlBar != null) ctrlBar.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        CLog.i("PlayerActivity onCreate");
        Screen.apply(this);
        setContentView(R.layout.activity_player);

        url = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_URL);
        String name = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_NAME);
        live = getIntent() != null && getIntent().getBooleanExtra(EXTRA_LIVE, false);
        // getStringExtra returns null when the extra is absent; the next line then falls back to
        // the live flag.
        kind = getIntent() == null ? "vod" : getIntent().getStringExtra(EXTRA_KIND);
        if (kind == null || kind.length() == 0) kind = live ? "live" : "vod"; // 兜底：调用方未传 kind
        alts = getIntent() == null ? null : getIntent().getStringArrayExtra(EXTRA_ALT);
        if (alts == null) alts = new String[0];
        // 直播：构建频道全集供 CH+/CH- 切台
        if ("live".equals(kind)) buildChannelList();
        // Alternate-line retries never change url, so progress for a stream played over an
        // alternate line is still stored under the original URL's key.
        playKey = "pos_" + kind + "_" + String.valueOf(url).hashCode();
        title = name == null ? "" : name;
        playerView = findViewById(R.id.playerView);
        ctrlBar = findViewById(R.id.ctrlBar);
        loading = findViewById(R.id.pbLoading);
        tvTitle = findViewById(R.id.tvPlayerTitle);
        tvClock = findViewById(R.id.tvClockP);
        tvPos = findViewById(R.id.tvPos);
        tvDur = findViewById(R.id.tvDur);
        tvError = findViewById(R.id.tvPlayerError);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnResize = findViewById(R.id.btnResize);
        seek = findViewById(R.id.sbProgress);
        tvBuf = findViewById(R.id.tvBuf);

        // 读设置里的跳转秒数（10/30/60），默认 30
        int step = getSharedPreferences("cdesk_settings", MODE_PRIVATE).getInt("player_seek_step", 30);
        // 10 maps to 10000 and 60 to 60000; anything else, including the default 30 or a stored
        // 45, becomes 30000.
        seekStepMs = step == 10 ? 10000 : step == 60 ? 60000 : 30000;

        // Assigns btnLockOrient, which wireControls() reads next; both attach a click handler that
        // calls toggleLockOrient, and the later one replaces the earlier.
        wireLockOrientButton();

        if (tvTitle != null && title.length() > 0) tvTitle.setText(title);
        if (live && seek != null) seek.setVisibility(View.GONE); // 直播不需要进度条
        wireControls();
        // 续播：读上次进度
        resumeAt = sp().getLong(playKey, -1);
        startPlay(url);
        ui.post(tick);
    }

    /** 绑定控件点击与进度条拖动事件 */
    private void wireControls() {
        if (seek != null) {
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // While the user drags, only the time label follows the thumb; the actual seek
                // waits until release.
                public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                    if (fromUser && tvPos != null) tvPos.setText(fmt(p));
                }
                public void onStartTrackingTouch(SeekBar s) { dragging = true; }
                // dragging is cleared first so the next tick resumes moving the bar; saveProgress
                // also records the new position in History.
                public void onStopTrackingTouch(SeekBar s) {
                    dragging = false;
                    if (player != null) { player.seekTo(s.getProgress()); saveProgress(s.getProgress()); }
                }
            });
        }
        if (btnPlayPause != null) btnPlayPause.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { togglePlay(); } });
        // These on-screen buttons jump seekStepMs, as the D-pad and media keys in onKeyDown do
        // and as their labels say.
        View rew = findViewById(R.id.btnRew); if (rew != null) rew.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { seekBy(-seekStepMs); } });
        View fwd = findViewById(R.id.btnFwd); if (fwd != null) fwd.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { seekBy(seekStepMs); } });
        if (btnResize != null) btnResize.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { cycleResize(); } });
        if (btnLockOrient != null) btnLockOrient.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleLockOrient(); } });
        View qr = findViewById(R.id.btnQr);
        // Starting RemoteActivity triggers this activity's onPause, which saves progress and
        // pauses the player.
        if (qr != null) qr.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startActivity(new Intent(PlayerActivity.this, RemoteActivity.class)); } });
        View close = findViewById(R.id.btnClose);
        if (close != null) close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        wireQueueButtons();
        if (playerView != null) playerView.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleCtrl(); } });
    }

    /**
     * 上/下一台按钮:
     * - 直播且频道数 > 1: 显示为 CH-/CH+
     * - 其它情况: 按钮隐藏
     * 音量按钮始终绑定
     */
    private void wireQueueButtons() {
        boolean liveMode = "live".equals(kind);
        // The buttons are visible only in live mode with at least two channels; the listeners are
        // attached regardless, and playQueueRelative returns early when fewer than two channels
        // exist.
        boolean hasChannels = liveMode && chUrls.length > 1;
        TextView prev = findViewById(R.id.btnPrev);
        if (prev != null) {
            prev.setVisibility(hasChannels ? View.VISIBLE : View.GONE);
            // Outside live mode the label keeps whatever text the layout gives it.
            if (liveMode) prev.setText("CH-");
            prev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { playQueueRelative(-1); } });
        }
        TextView next = findViewById(R.id.btnNext);
        if (next != null) {
            next.setVisibility(hasChannels ? View.VISIBLE : View.GONE);
            if (liveMode) next.setText("CH+");
            next.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { playQueueRelative(+1); } });
        }
        // 音量按钮交给 MediaControl 处理
        View volDown = findViewById(R.id.btnVolDown);
        if (volDown != null) volDown.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { MediaControl.handleAction(PlayerActivity.this, KeyMap.VOL_DOWN); } });
        View volUp = findViewById(R.id.btnVolUp);
        if (volUp != null) volUp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { MediaControl.handleAction(PlayerActivity.this, KeyMap.VOL_UP); } });
    }

    /**
     * 直播模式下从 LiveApi.CACHE 聚合所有 group 的 channels 为 chUrls/chNames 全集。
     * 仅在 kind=="live" 时调用。
     */
    private void buildChannelList() {
        ArrayList<String> urls = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        HashSet<String> seen = new HashSet<String>();
        // When LiveApi.CACHE is empty, chUrls stays empty, and both the CH buttons and channel
        // keys do nothing.
        for (int g = 0; g < LiveApi.CACHE.size(); g++) {
            List<LiveApi.Channel> chs = LiveApi.CACHE.get(g).channels;
            for (int i = 0; i < chs.size(); i++) {
                LiveApi.Channel ch = chs.get(i);
                // The 5-character minimum matches the threshold startPlay uses to reject a URL.
                if (ch.name == null || ch.url == null || ch.url.length() < 5) continue; // 跳过空名/无效 URL
                // When a name appears in several groups, the first occurrence wins, keeping the
                // URL from the earliest group.
                if (!seen.add(ch.name)) continue;                                       // 按频道名去重
                names.add(ch.name); urls.add(ch.url);
            }
        }
        chNames = names.toArray(new String[names.size()]);
        chUrls = urls.toArray(new String[urls.size()]);
    }

    /**
     * 跳到频道全集的相邻一条 (方向 = ±1).
     * 找当前 url 在 chUrls 的索引, 取 (i + dir + n) % n 后 startPlay; 找不到则从第一条开始.
     */
    private boolean playQueueRelative(int dir) {
        if (chUrls.length < 2) return false;
        int idx = -1;
        // Exact string match against url, which still holds the channel's primary URL after
        // alternate-line retries because onPlayerError never changes it.
        for (int i = 0; i < chUrls.length; i++) if (chUrls[i].equals(url)) { idx = i; break; }
        // Wraps in both directions: with 5 channels, idx 0 and dir -1 gives (0-1+5)%5 = 4, and idx
        // 4 and dir +1 gives 0. When url is not found, the result is 0 in either direction.
        int n = idx < 0 ? 0 : (idx + dir + chUrls.length) % chUrls.length;
        String u = chUrls[n];
        if (u == null || u.length() < 5) return false;
        // 切到相邻频道: 备用线路同步、重试清零
        url = u; title = chNames[n];
        // The new channel gets its own alternate list, and retries restarts at 0 so failover
        // begins with its first alternate.
        alts = LiveApi.urlsFor(title, url);
        retries = 0;
        if (tvTitle != null) tvTitle.setText(title);
        playKey = "pos_" + kind + "_" + String.valueOf(url).hashCode();
        // A channel switch never resumes a saved position, even if one exists under the new key.
        resumeAt = -1;
        startPlay(url);
        // startPlay sets playWhenReady to true, so the button shows the pause glyph.
        if (btnPlayPause != null) btnPlayPause.setText("❙❙");
        showCtrl();
        return true;
    }

    private void toggleCtrl() {
        if (ctrlBar == null) return;
        // Hiding leaves any pending hideCtrl in place, which is harmless; showing restarts the 16
        // s timer.
        if (ctrlBar.getVisibility() == View.VISIBLE) { ctrlBar.setVisibility(View.GONE); return; }
        ctrlBar.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideCtrl); ui.postDelayed(hideCtrl, 16000);
    }

    private void togglePlay() {
        if (player == null) return;
        boolean p = player.getPlayWhenReady();
        player.setPlayWhenReady(!p);
        // The label shows the action now available: after pausing it shows ▶, after resuming it
        // shows the pause glyph.
        if (btnPlayPause != null) btnPlayPause.setText(p ? "▶" : "❙❙");
    }

    private void seekBy(long deltaMs) {
        if (player == null) return;
        // Example: at 5000 ms, -10000 clamps to 0; at 55 000 ms of 60 000, +10000 clamps to 60
        // 000. With an unknown duration (d <= 0), only the lower bound applies.
        long t = player.getCurrentPosition() + deltaMs;
        if (t < 0) t = 0;
        long d = player.getDuration();
        if (d > 0 && t > d) t = d;
        player.seekTo(t);
        if (tvPos != null) tvPos.setText(fmt(t));
        // 同步快退快进按钮文字，反映当前步长
        TextView rew = findViewById(R.id.btnRew);
        TextView fwd = findViewById(R.id.btnFwd);
        // Labels come from seekStepMs on every seek, e.g. a 30 s step shows -30s and +30s.
        int sec = seekStepMs / 1000;
        if (rew != null) rew.setText("-" + sec + "s");
        if (fwd != null) fwd.setText("+" + sec + "s");
    }

    private void cycleResize() {
        // Cycles 0 → 1 → 2 → 0 through FIT, ZOOM and FILL.
        resizeIdx = (resizeIdx + 1) % RESIZE_MODES.length;
        if (playerView != null) playerView.setResizeMode(RESIZE_MODES[resizeIdx]);
        if (btnResize != null) btnResize.setText(RESIZE_NAMES[resizeIdx]);
        CLog.i("player resize -> " + RESIZE_NAMES[resizeIdx]);
    }

    private void wireLockOrientButton() {
        btnLockOrient = findViewById(R.id.btnLockOrient);
        if (btnLockOrient == null) return;
        btnLockOrient.setText(UNLOCK_ICON);
        btnLockOrient.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleLockOrient(); } });
    }

    private boolean orientLocked = false;
    private static final String LOCK_ICON = "🔒";
    private static final String UNLOCK_ICON = "🔓";

    private void toggleLockOrient() {
        orientLocked = !orientLocked;
        if (orientLocked) {
            // Locking keeps landscape if any landscape orientation is currently requested (e.g.
            // the SENSOR_LANDSCAPE set by autoOrient becomes LANDSCAPE); every other case locks to
            // portrait.
            int target = (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                       || getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                       ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                       : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            setRequestedOrientation(target);
            if (btnLockOrient != null) btnLockOrient.setText(LOCK_ICON);
            CLog.i("player orientation locked, audio keeps playing");
        } else {
            // Unlocking hands orientation to the sensor, replacing any choice autoOrient made
            // earlier.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if (btnLockOrient != null) btnLockOrient.setText(UNLOCK_ICON);
            CLog.i("player orientation unlocked");
        }
    }

    private void startPlay(String u) {
        if (tvError != null) tvError.setVisibility(View.GONE);
        // Strings shorter than 5 characters are treated like null and shown as an error without
        // touching the current player.
        if (u == null || u.length() < 5) { showError("URL 为空"); return; }
        // Keeps tick and onPause from reading position or duration until the new stream reaches
        // READY.
        prepared = false; // 每条新流重新判据
        if (loading != null) loading.setVisibility(View.VISIBLE);
        try {
            // The previous player is released before building a new one, so at most one instance
            // is held in player.
            releasePlayer();
            // 数据源：直播/点播由 DiskCache 分别提供
            DataSource.Factory df = DiskCache.factory(this, live);
            // 解码器创建失败时尝试其它解码器
            DefaultRenderersFactory rf = new DefaultRenderersFactory(this)
                    .setEnableDecoderFallback(true);
            // 缓冲参数：最小 15s / 最大 60s / 起播 2.5s / 重新缓冲后 5s
            DefaultLoadControl lc = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(15000, 60000, 2500, 5000)
                    .build();
            player = new ExoPlayer.Builder(this, rf)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(df))
                    .setLoadControl(lc)
                    .build();
            if (playerView != null) playerView.setPlayer(player);
            // ExoPlayer pauses playback when the audio output becomes noisy, such as when
            // headphones are unplugged.
            player.setHandleAudioBecomingNoisy(true);
            // The same listener object is registered on every player this activity builds.
            player.addListener(listener);
            stats = new PlayStats(); player.addAnalyticsListener(stats);
            player.setMediaItem(MediaItem.fromUri(u));
            player.setPlayWhenReady(true);
            // prepare runs after the media item is set; with playWhenReady true, playback starts
            // as soon as enough is buffered.
            player.prepare();
            CLog.i("player start: " + u);
            // The diagnostic panel reappears for every new stream, including alternate-line
            // retries and channel switches.
            showStatsForAWhile();
        } catch (Throwable t) {
            if (loading != null) loading.setVisibility(View.GONE);
            showError(t.getClass().getSimpleName() + ": " + t.getMessage());
            CLog.e("player create failed", t);
        }
    }

    /** 左下角显示诊断面板, 14s 后隐藏; 背景半透明 */
    private void showStatsForAWhile() {
        // Created once and added to the content root; if adding it fails, the method returns
        // before scheduling statsTick or hideStats.
        if (tvStats == null) {
            tvStats = new TextView(this);
            tvStats.setTextSize(11);
            tvStats.setTextColor(0xCCFFFFFF);
            tvStats.setBackgroundColor(0x88000000);
            tvStats.setPadding(10, 6, 10, 6);
            try {
                ViewGroup root = findViewById(android.R.id.content);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                lp.leftMargin = 24; lp.bottomMargin = 24;
                root.addView(tvStats, lp);
            } catch (Throwable t) { CLog.e("stats overlay failed: " + t); return; }
        }
        statsShown = true; tvStats.setVisibility(View.VISIBLE);
        // Pending runs are removed first, so repeated calls restart the 14 s window instead of
        // stacking callbacks.
        ui.removeCallbacks(statsTick); ui.removeCallbacks(hideStats);
        // The first refresh comes after 1.2 s; statsTick then reposts itself every 2 s.
        ui.postDelayed(statsTick, 1200);
        ui.postDelayed(hideStats, 14000);
    }

    private void showError(String detail) {
        if (tvError == null) return;
        tvError.setVisibility(View.VISIBLE);
        String head = getString(R.string.shell_play_failed);
        String host = hostOf(url);
        String d = (detail == null) ? "" : detail;
        // Example: a 300-character detail becomes its first 220 characters followed by "...".
        if (d.length() > 220) d = d.substring(0, 220) + "...";
        // The host line is omitted when hostOf returns an empty string.
        tvError.setText(head + "\n" + d + (host.length() > 0 ? "\n" + host : ""));
        // 同步记日志，便于排查
        CLog.i("player showError: " + head + " | " + d + " | " + host);
        // 后台跑网络诊断，结果逐行追加到报错下方
        if (tvError != null) {
            // Each diagnostic line is appended through runOnUiThread, so the TextView is touched
            // only on the UI thread no matter which thread calls the sink.
            NetDiag.diag(url, new NetDiag.Sink() {
                public void line(final String s) {
                    CLog.i("diag: " + s);
                    runOnUiThread(new Runnable() { public void run() { if (tvError != null) tvError.append("\n" + s); } });
                }
            });
        }
    }

    /** 从 URL 抠 host:port，便于报错时排查源 IP/端口 */
    private static String hostOf(String u) {
        if (u == null) return "";
        try {
            int i = u.indexOf("://"); if (i < 0) return "";
            int j = u.indexOf('/', i + 3);
            return j < 0 ? u.substring(i + 3) : u.substring(i + 3, j);
        } catch (Throwable t) { return ""; }
    }

    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_READY) {
                prepared = true;
                if (loading != null) loading.setVisibility(View.GONE);
                // 就绪后隐藏错误提示并恢复标题
                if (tvError != null) tvError.setVisibility(View.GONE);
                if (tvTitle != null && title.length() > 0) tvTitle.setText(title);
                if (playerView != null) playerView.setKeepScreenOn(true);
                // 真正开播才写入历史
                History.push(PlayerActivity.this, title, url, live ? "live" : "vod", 0);
                // 续播：有记录(>0)才跳转
                long r = resumeAt; resumeAt = -1;
                // Seeks only when a saved position greater than 0 existed; the field is cleared
                // before seeking so this happens once per stream.
                if (r > 0 && player != null) player.seekTo(r);
                long dur = (player == null) ? 0 : player.getDuration();
                // SeekBar works in int, so durations of Integer.MAX_VALUE ms or more leave the
                // previous max in place.
                if (seek != null && dur > 0 && dur < Integer.MAX_VALUE) seek.setMax((int) dur);
                ui.removeCallbacks(hideCtrl); ui.postDelayed(hideCtrl, 16000);
            } else if (state == Player.STATE_BUFFERING) {
                if (loading != null) loading.setVisibility(View.VISIBLE);
            } else if (state == Player.STATE_ENDED) {
                // Live streams ignore ENDED; on-demand playback deletes its saved position with a
                // synchronous commit and then closes the screen.
                if (!live) {
                    // 播完即清进度：下次进来从头看；prepared 置否，免得 finish 后的 onPause 又存回进度
                    prepared = false;
                    sp().edit().remove(playKey).commit();
                    finish();
                }
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Stops tick and onPause from reading position until a new stream reaches READY.
            prepared = false;
            if (loading != null) loading.setVisibility(View.GONE);
            CLog.e("player error", error);
            // 优先走备用线路，全部失败后再显示错误
            if (retries < alts.length) {
                String next = alts[retries];
                retries++;
                CLog.i("player retry line " + retries + ": " + next);
                startPlay(next);
                return;
            }
            String code = "";
            // Any exception from getErrorCodeName leaves code empty, so the message is still
            // shown.
            try { code = error.getErrorCodeName(); } catch (Throwable ig) {}
            String msg = error.getMessage();
            String cause = (error.getCause() == null) ? "" : error.getCause().getClass().getSimpleName();
            showError(code + (cause.length() > 0 ? (" / " + cause) : "") + (msg != null ? ("\n" + msg) : ""));
        }

        /** 拿到分辨率后按宽高比自动切 横/竖 屏 */
        @Override
        public void onVideoSizeChanged(VideoSize size) {
            if (size == null) return;
            autoOrient(size.width, size.height);
        }
    };

    private void autoOrient(int w, int h) {
        if (oriented || w <= 0 || h <= 0) return;
        oriented = true;
        // Taller-than-wide video gets sensor portrait; wider or square video gets sensor
        // landscape, e.g. 1080x1920 is portrait and 1920x1080 is landscape.
        int want = h > w ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        try { setRequestedOrientation(want); } catch (Throwable ig) {}
    }

    private void releasePlayer() {
        if (player != null) {
            // Failures during release are ignored, and the field is always cleared, so later calls
            // see no player.
            try { player.setPlayWhenReady(false); player.release(); } catch (Throwable ig) {}
            player = null;
        }
    }

    private void saveProgress(long ms) {
        if (playKey.length() == 0) return;
        sp().edit().putLong(playKey, ms).apply();
        // The title is read from the title view rather than the title field, and History receives
        // the same position that was just stored.
        String t = (tvTitle == null) ? "" : tvTitle.getText().toString();
        History.push(this, t, url, live ? "live" : "vod", ms);
    }

    private static String fmt(long ms) {
        // Minutes are not folded into hours: 3 725 000 ms gives 3725 s and "62:05"; negative input
        // shows "00:00".
        long s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 左/右方向键与快退/快进键按步长跳转
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) { seekBy(-seekStepMs); showCtrl(); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { seekBy(seekStepMs); showCtrl(); return true; }
        // 确认键显示/隐藏控件条
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) { toggleCtrl(); return true; }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { togglePlay(); return true; }
        // KeyMap 动作 NEXT/PREV: 切到下一台/上一台
        int act = KeyMap.action(keyCode);
        if (act == KeyMap.NEXT || act == KeyMap.PREV) {
            if (act == KeyMap.NEXT) playQueueRelative(+1); else playQueueRelative(-1);
            return true;
        }
        // KeyMap 动作 PLAY/PAUSE/PLAY_PAUSE: 切换播放/暂停
        if (act == KeyMap.PLAY || act == KeyMap.PAUSE || act == KeyMap.PLAY_PAUSE) {
            togglePlay(); showCtrl();
            return true;
        }
        // 其余按键交给 MediaControl
        if (MediaControl.handle(this, keyCode)) return true;
        return super.onKeyDown(keyCode, event);
    }

    private void showCtrl() {
        if (ctrlBar == null) return;
        ctrlBar.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideCtrl); ui.postDelayed(hideCtrl, 16000);
    }

    @Override
    protected void onPause() {
        // 离开前保存进度并暂停
        if (player != null && prepared && !live) saveProgress(player.getCurrentPosition());
        super.onPause();
        if (player != null) player.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        // 非直播的本地文件 (file, /storage, /sdcard) 交给 MusicKernel 继续播放; 其它情况释放播放器
        boolean handoff = !live && url != null && (url.startsWith("file") || url.startsWith("/storage") || url.startsWith("/sdcard"));
        if (handoff && player != null) {
            // The view, listener and stats are detached so the handed-off player no longer calls
            // into this activity; player is nulled so this activity does not release it.
            if (playerView != null) playerView.setPlayer(null);
            player.removeListener(listener);
            if (stats != null) player.removeAnalyticsListener(stats);
            MusicKernel.get(this).handoff(player, url, title, live);
            player = null;
        } else {
            if (playerView != null) playerView.setPlayer(null);
            releasePlayer();
        }
        // Stops tick, hideCtrl, statsTick and hideStats, which would otherwise keep reposting
        // after the activity is gone.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** 按应用语言设置包装 Context */
    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(LangManager.wrap(base)); }
}
