/*
 * Keeps one process-wide audio player that plays a URL through ExoPlayer when PlayerFactory
 * reports it available, and otherwise through a MediaPlayer, tracking the current url, title, live
 * flag and pause state. The public entry points playAt, playNext and playPrev all reach play,
 * which points the PlayQueue at the new url and resets the error streak unless an automatic error
 * skip is running. End and error callbacks from either player come back into onPlaybackComplete
 * and onPlaybackError, which choose a queue index and call playAt again. Listeners are only ever
 * called through posts to the main looper, and every state-changing public method is synchronized
 * on the kernel.
 */
package com.c.launcher;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 统一的后台音乐内核（进程级单例）。
 *
 * 聚合 **ExoPlayer** 与 **MediaPlayer** 两路实现（见 {@link PlayerFactory}）：优先使用 Exo，
 * 不可用或构建失败时降级 MediaPlayer。已起播的 ExoPlayer 可通过 {@link #handoff} 交给本单例接管。
 */
public final class MusicKernel {

    /**
     * Each callback carries the full state, not a change; isPlaying() is read when the post runs
     * on the main thread, so it reflects the state at delivery rather than at the moment of the
     * change.
     */
    public interface Listener {
        /** 播放状态变化时回调（主线程）。 */
        void onStateChanged(boolean playing, String title, String url, boolean isLive);
    }

    /**
     * modeLabelRes maps 0, 1 and 3 to sequence, single and shuffle labels, and every other value,
     * including the stored default 2, to the loop label.
     */
    public interface ModeListener {
        /** 播放模式变化时回调（主线程），参数为新的播放模式。 */
        void onModeChanged(int mode);
    }

    /**
     * Created lazily by get and never cleared, so all screens share this one player state.
     */
    private static MusicKernel instance;

    /**
     * SharedPreferences file and key that hold the play mode between runs; read once in the
     * constructor and rewritten by setPlayMode.
     */
    private static final String PREFS_MUSIC = "cdesk_music";
    private static final String KEY_MODE = "play_mode";

    /**
     * Application context, so the long-lived singleton keeps no reference to the activity that
     * first called get.
     */
    private final Context ctx;
    /** ExoPlayer 路（默认）。 */
    private ExoPlayer player;
    /** MediaPlayer 路（降级）。 */
    private MediaPlayer legacyMp;
    /** legacy 是否已 onPrepared（可播放）。 */
    private boolean legacyReady;

    /**
     * Never null: play, handoff and stop replace null with an empty string, which
     * MusicShellActivity reads as "nothing playing".
     */
    private String url = "";
    private String title = "";
    private boolean live = false;
    /** 暂停标志。 */
    private boolean paused = false;

    /**
     * All listener delivery and the Exo end/error handling are posted here, so they run on the
     * main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<ModeListener> modeListeners = new ArrayList<>();

    // ---- 播放队列（随播放器内核一起管理） ----
    private final PlayQueue queue = new PlayQueue();
    /** 播放失败后「自动跳下一首」的最大连续次数，防止列表全坏时无限循环。 */
    private static final int MAX_ERROR_SKIP = 3;
    /**
     * Counts consecutive automatic skips after failures; cleared by handoff, stop, and by any play
     * that is not itself an error skip.
     */
    private int errStreak = 0;
    /** onPlaybackError 正在触发一次 playAt——play() 读到此标志为 true 就不复位 {@link #errStreak}。 */
    private boolean skippingOnError = false;

    /**
     * Kept as one shared instance so releaseInternal can remove exactly this listener before
     * releasing a player.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int s) {
            // 播放结束：切到主线程按播放模式自动切歌
            if (s == Player.STATE_ENDED) ui.post(new Runnable() { public void run() { onPlaybackComplete(); } });
        }
        @Override
        public void onPlayerError(PlaybackException error) {
            // 切到主线程处理，errStreak / playAt 集中在主线程执行
            ui.post(new Runnable() { public void run() { onPlaybackError(); } });
        }
    };

    /**
     * Mode 2 is used when nothing is stored; constructing is cheap because no player is built
     * until play or handoff.
     */
    private MusicKernel(Context c) {
        ctx = c.getApplicationContext();
        // 恢复上次保存的播放模式
        int saved = ctx.getSharedPreferences(PREFS_MUSIC, Context.MODE_PRIVATE).getInt(KEY_MODE, PlayQueue.MODE_LOOP);
        queue.setMode(saved);
    }

    /**
     * Synchronized on the class so two threads cannot create two kernels; only the first caller's
     * context is used.
     */
    public static synchronized MusicKernel get(Context c) {
        if (instance == null) instance = new MusicKernel(c);
        return instance;
    }

    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    /**
     * 注册播放模式监听器——立即用当前模式回调一次（主线程），之后模式变化时回调。
     */
    public synchronized void addModeListener(final ModeListener l) {
        // A duplicate registration is ignored, so the immediate callback below is never sent twice
        // to one listener.
        if (l == null || modeListeners.contains(l)) return;
        modeListeners.add(l);
        final int m = queue.mode();
        // The mode is captured now, so the first callback reports the mode at registration even if
        // it changes before the post runs.
        ui.post(new Runnable() { public void run() { try { l.onModeChanged(m); } catch (Throwable ignored) {} } });
    }
    public synchronized void removeModeListener(ModeListener l) { modeListeners.remove(l); }

    // ================= 播放模式（持久化） =================

    /** 当前播放模式。 */
    public synchronized int playMode() { return queue.mode(); }

    /** 设置播放模式并持久化——UI 用。 */
    public synchronized void setPlayMode(int mode) {
        queue.setMode(mode);
        // Stores queue.mode() after setMode rather than the argument, so whatever value PlayQueue
        // kept is what gets persisted; commit writes synchronously.
        ctx.getSharedPreferences(PREFS_MUSIC, Context.MODE_PRIVATE).edit().putInt(KEY_MODE, queue.mode()).commit();
        notifyModeListeners();
    }

    /** 顺序切下一个播放模式并持久化——「循环」按钮调用；返回切换后的新模式。 */
    public synchronized int cyclePlayMode() {
        setPlayMode(queue.nextMode());
        return queue.mode();
    }

    /** 播放模式的标签资源（UI 直接 setText）。 */
    public static int modeLabelRes(int mode) {
        // Example: a stored default of 2 falls through to the loop label, the same label the mode
        // button shows before its first callback.
        switch (mode) {
            case PlayQueue.MODE_SEQUENCE: return R.string.play_mode_sequence;
            case PlayQueue.MODE_SINGLE: return R.string.play_mode_single;
            case PlayQueue.MODE_SHUFFLE: return R.string.play_mode_shuffle;
            default: return R.string.play_mode_loop;
        }
    }

    /**
     * 当前一首播放到结尾时的自动切歌入口——按 {@link #playMode()} 决策下一首并播放。
     * 由 Exo {@code STATE_ENDED} 与 MediaPlayer {@code onCompletion} 共用调用。
     */
    public synchronized void onPlaybackComplete() {
        // Does nothing with no queue or when the current url is not in the queue (index below 0).
        if (queue.size() == 0 || queue.index() < 0) return;
        int next = queue.autoNextIndex();
        // A negative autoNextIndex means the queue's mode allows no next track, so playback pauses
        // instead of counting as a failure.
        if (next < 0) { pause(); return; }  // 没有下一首 = 正常结束，不是播放错误
        playAt(next);
    }

    /**
     * 当前歌曲播放失败时自动跳下一首——让坏的一首不堵死整张列表。连续超过 {@link #MAX_ERROR_SKIP} 次后
     * 停止并复位计数，避免死循环。手动 {@link #playAt}/{@link #playNext}/{@link #playPrev} 经 play() 复位计数。
     */
    public synchronized void onPlaybackError() {
        // With fewer than two entries there is nothing to skip to, so a failure simply leaves
        // playback stopped.
        if (queue.size() < 2 || queue.index() < 0) return;
        // Example: failures one, two and three each skip ahead; the fourth makes errStreak 4,
        // which exceeds 3, so the count returns to 0 and nothing more is played.
        if (++errStreak > MAX_ERROR_SKIP) { errStreak = 0; return; }
        int next = queue.nextIndex();
        // Stops when nextIndex would replay the same failing track.
        if (next < 0 || next == queue.index()) return;
        // The flag tells play not to reset errStreak; finally clears it even if playAt throws.
        skippingOnError = true;
        try { playAt(next); } finally { skippingOnError = false; }
    }

    private void notifyModeListeners() {
        final int m = queue.mode();
        // Delivers to a snapshot, so listeners added or removed before the post runs do not change
        // who is called.
        final List<ModeListener> copy = new ArrayList<ModeListener>(modeListeners);
        ui.post(new Runnable() { public void run() { for (ModeListener l : copy) {
            try { l.onModeChanged(m); } catch (Throwable ignored) {} } } });
    }

    /**
     * 交接一个已经起播的 ExoPlayer 给内核接管。
     * 若内核已经接管了同一个 player 则为 no-op，避免重复 addListener。
     */
    public synchronized void handoff(ExoPlayer p, String u, String t, boolean isLive) {
        // Taking over the same player again would add playerListener a second time, so it returns
        // early.
        if (p == null || player == p) return;
        // Releases any earlier Exo or MediaPlayer, so only the handed-off player remains.
        releaseInternal();
        player = p;
        player.addListener(playerListener);
        // 播放页 onPause 已暂停它：接管后继续播
        player.setPlayWhenReady(true);
        url = u == null ? "" : u;
        title = t == null ? "" : t;
        live = isLive;
        syncQueueTo(url);
        errStreak = 0;
        paused = false;
        notifyListeners();
        CLog.i("kernel handoff url=" + url + " live=" + live);
    }

    /**
     * 起播一个新 URL。换流时释放旧的 MediaPlayer，ExoPlayer 实例复用。
     * 优先用 ExoPlayer；不可用或 build 抛错时降级 MediaPlayer（见 {@link PlayerFactory}）。
     */
    public synchronized void play(String u, String t, boolean isLive) {
        // Only the MediaPlayer is dropped here; an existing ExoPlayer is kept and given the new
        // item.
        releaseLegacy();

        url = u == null ? "" : u;
        title = t == null ? "" : t;
        live = isLive;
        syncQueueTo(url);
        // In an error skip errStreak keeps growing, which is what lets onPlaybackError stop after
        // MAX_ERROR_SKIP.
        if (!skippingOnError) errStreak = 0;  // 手动播放复位失败连跳计数；onPlaybackError 内 skippingOnError=true 自行累积

        if (PlayerFactory.isExoAvailable()) {
            // Built lazily, once; later plays reuse it until stop or handoff releases it.
            if (player == null) {
                try {
                    // DefaultDataSource: 本地文件(路径 / file:)走文件，其余走 HTTP
                    DefaultMediaSourceFactory f = new DefaultMediaSourceFactory(new DefaultDataSource.Factory(ctx,
                            new DefaultHttpDataSource.Factory().setUserAgent("CDesk/1.0").setAllowCrossProtocolRedirects(true)));
                    player = new ExoPlayer.Builder(ctx, new DefaultRenderersFactory(ctx)).setMediaSourceFactory(f).build();
                    player.addListener(playerListener);
                } catch (Throwable e) {
                    CLog.e("kernel exo build failed, fallback to legacy: " + e);
                    // Left null so the next play tries the build again before falling back.
                    player = null;
                }
            }
            if (player != null) {
                // setMediaItem replaces whatever item was loaded; setting playWhenReady before
                // prepare starts output as soon as buffering completes.
                player.setMediaItem(MediaItem.fromUri(url));
                player.setPlayWhenReady(true);
                player.prepare();
                paused = false;
                notifyListeners();
                CLog.i("kernel play " + url);
                return;
            }
        }
        // 走 legacy：Exo 不可用或 build 失败
        legacyPlay(url);
    }

    /**
     * Runs only when no ExoPlayer could be used; clears paused first so onPrepared starts playback
     * unless pause is called while preparing.
     */
    private void legacyPlay(String u) {
        paused = false;
        try {
            legacyMp = PlayerFactory.createLegacy(ctx);
            legacyMp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) {
                    synchronized (MusicKernel.this) {
                        // Ignores callbacks from a MediaPlayer that has since been replaced or
                        // released, and a second prepared callback for the same one.
                        if (mp != legacyMp || legacyReady) return;
                        legacyReady = true;
                        // If pause ran while preparing, the track stays stopped; a later resume
                        // starts it, because legacyReady is then true.
                        if (!paused) mp.start();
                        notifyListeners();
                    }
                }
            });
            legacyMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    synchronized (MusicKernel.this) {
                        if (mp == legacyMp && legacyReady) onPlaybackComplete();
                    }
                }
            });
            legacyMp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    synchronized (MusicKernel.this) {
                        // Errors from a replaced player are swallowed; returning true keeps
                        // MediaPlayer from also firing its completion callback.
                        if (mp != legacyMp) return true;
                        CLog.e("kernel legacy error what=" + what + " extra=" + extra);
                        legacyFailed();
                    }
                    return true;
                }
            });
            legacyMp.setDataSource(u);
            // Preparation is asynchronous, so the listeners are told now that a track is loading
            // and again from onPrepared.
            legacyMp.prepareAsync();
            notifyListeners();
        } catch (Exception e) {
            CLog.e("kernel legacy play failed: " + e);
            legacyFailed();
        }
    }

    /**
     * Releases first so isPlaying reports false in the notification, then tries the next track;
     * the nested onPlaybackError call re-enters the kernel's lock.
     */
    private void legacyFailed() {
        releaseLegacy();
        notifyListeners();
        // 与 Exo 的 onPlayerError 对称——播不下去就自动试下一首；列表本身全坏时 MAX_ERROR_SKIP 截停
        onPlaybackError();
    }

    /**
     * With neither player present, nothing changes and no listener is notified.
     */
    public synchronized void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
            paused = true;
            notifyListeners();
        } else if (legacyMp != null) {
            // Before onPrepared only the flag is set; onPrepared then declines to start.
            if (legacyReady && legacyMp.isPlaying()) legacyMp.pause();
            paused = true;
            notifyListeners();
        }
    }

    public synchronized void resume() {
        if (player != null) {
            player.setPlayWhenReady(true);
            paused = false;
            notifyListeners();
        } else if (legacyMp != null) {
            if (legacyReady) legacyMp.start();
            paused = false;
            notifyListeners();
        }
    }

    /**
     * ExoPlayer state is read from playWhenReady, while the MediaPlayer path relies on the paused
     * flag, which is also correct before preparation finishes.
     */
    public synchronized void toggle() {
        if (player != null) {
            if (player.getPlayWhenReady()) pause(); else resume();
        } else if (legacyMp != null) {
            if (paused) resume(); else pause();
        }
    }

    /**
     * Unlike play, this also releases the ExoPlayer, so the next play builds a new one; the queue
     * keeps its entries but loses its current index.
     */
    public synchronized void stop() {
        releaseInternal();
        url = ""; title = ""; paused = false; live = false;
        queue.detach();
        errStreak = 0;
        notifyListeners();
    }

    public synchronized boolean isPlaying() {
        // Reports the request to play, so this is true while ExoPlayer is still buffering.
        if (player != null) return player.getPlayWhenReady();
        if (legacyMp != null) return legacyReady && legacyMp.isPlaying();
        return false;
    }

    /**
     * False when no player exists, even if a paused flag is left from earlier.
     */
    public synchronized boolean isPaused() {
        if (player != null) return paused && player != null;
        if (legacyMp != null) return paused && legacyMp != null;
        return false;
    }

    /**
     * These getters are not synchronized; they read the fields that play, handoff and stop keep
     * non-null.
     */
    public String title() { return title; }
    public String url() { return url; }
    public boolean live() { return live; }

    /**
     * 把当前播放位置相对跳 {@code deltaMs}（可正可负），clamp 到 [0, duration]；
     * duration 未知（≤0）时只 clamp 下限。
     */
    public synchronized void seekBy(long deltaMs) {
        // Example: at 58000 ms with duration 60000, +5000 gives 63000 and is clamped to 60000; at
        // 5000 ms, -8000 gives -3000 and is clamped to 0.
        if (player != null) {
            long target = player.getCurrentPosition() + deltaMs;
            if (target < 0) target = 0;
            long dur = player.getDuration();
            if (dur > 0 && target > dur) target = dur;
            player.seekTo(target);
        } else if (legacyReady) {
            long target = legacyMp.getCurrentPosition() + deltaMs;
            if (target < 0) target = 0;
            int dur = legacyMp.getDuration();
            if (dur > 0 && target > dur) target = dur;
            // The target is already within the int duration, or is the int position plus a delta,
            // before the cast.
            legacyMp.seekTo((int) target);
        }
    }

    // ================= 播放队列（委托 PlayQueue） =================

    /** 设置（或替换）播放队列，非 live。 */
    public synchronized void setQueue(List<String> urls, List<String> titles) { setQueue(urls, titles, false); }
    /** 同上，但带 live 标志。 */
    public synchronized void setQueue(List<String> urls, List<String> titles, boolean isLive) {
        queue.set(urls, titles, isLive);
        // Re-finds the current url in the new list, so a track already playing keeps its queue
        // position.
        queue.syncTo(url);
    }

    /** 当前 url 命中队列时同步 index；否则释放队列锚点。 */
    private void syncQueueTo(String u) {
        // A url not in the queue detaches it, so automatic next-track logic stops until a queued
        // track plays again.
        if (queue.contains(u)) queue.syncTo(u);
        else queue.detach();
    }

    /** 更新队列的 loop 标志。 */
    public synchronized void setQueueLoop(boolean on) { queue.setLoop(on); }

    public synchronized int queueSize() { return queue.size(); }
    public synchronized int queueIndex() { return queue.index(); }
    public synchronized String urlAt(int i) { return queue.urlAt(i); }
    public synchronized String titleAt(int i) { return queue.titleAt(i); }
    /** 只改队列索引，不起播；要起播用 {@link #playAt}。 */
    public synchronized void setQueueIndex(int i) { queue.setIndex(i); }
    public synchronized boolean hasNext() { return queue.hasNext(); }
    public synchronized boolean hasPrev() { return queue.hasPrev(); }

    /** 跳到 queue.index=i 那首——index 越界/没队列则 no-op。 */
    public synchronized void playAt(int i) {
        // An out-of-range index, including any index when the queue is empty, is ignored.
        if (i < 0 || i >= queue.size()) return;
        queue.setIndex(i);
        play(queue.urlAt(i), queue.titleAt(i), queue.live());
    }

    /** 下一首：{@link PlayQueue#nextIndex}。 */
    public synchronized void playNext() {
        // A negative index from PlayQueue means no next track in the current mode.
        int i = queue.nextIndex();
        if (i >= 0) playAt(i);
    }

    /** 上一首：{@link PlayQueue#prevIndex}。 */
    public synchronized void playPrev() {
        int i = queue.prevIndex();
        if (i >= 0) playAt(i);
    }

    /**
     * 调系统媒体音量（STREAM_MUSIC）——按方向一次一档，并显示系统音量 UI。
     */
    public void changeVolume(int deltaDir) {
        // Not synchronized: it touches only the system audio service, not kernel state.
        try {
            android.media.AudioManager am = (android.media.AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,
                    deltaDir >= 0 ? android.media.AudioManager.ADJUST_RAISE : android.media.AudioManager.ADJUST_LOWER,
                    android.media.AudioManager.FLAG_SHOW_UI);
        } catch (Throwable t) { CLog.e("kernel volume failed: " + t); }
    }

    private void releaseInternal() {
        if (player != null) {
            // The listener is removed before release, so a dying player cannot post end or error
            // handling back into the kernel.
            try { player.removeListener(playerListener); player.setPlayWhenReady(false); player.release(); } catch (Throwable ignored) {}
            player = null;
        }
        releaseLegacy();
    }

    private void releaseLegacy() {
        MediaPlayer old = legacyMp;
        // Fields are cleared before release, so any late callback from the old player fails the
        // identity checks in legacyPlay.
        legacyMp = null; legacyReady = false;
        if (old != null) old.release();
    }

    private void notifyListeners() {
        ui.post(new Runnable() {
            @Override public void run() {
                // The list is copy-on-write, so the loop walks a snapshot that listeners added or
                // removed meanwhile cannot break; each listener's exception is swallowed so one bad
                // listener does not stop the rest.
                for (Listener l : listeners) {
                    try { l.onStateChanged(isPlaying(), title, url, live); } catch (Throwable ignored) {}
                }
            }
        });
    }
}
