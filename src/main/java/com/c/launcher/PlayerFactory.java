/*
 * Builds the player instance. Callers check isExoAvailable and then call createExo or
 * createLegacy. Neither method prepares or starts playback, and the caller owns and releases the
 * returned player.
 */
package com.c.launcher;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * 播放器构造（≥21 ExoPlayer，否则 legacy {@link MediaPlayer}）。
 */
public final class PlayerFactory {
    /** ≥21 才构造 ExoPlayer。 */
    public static final int EXO_MIN_API = 21;

    private PlayerFactory() {}

    public static boolean isExoAvailable() {
        return Build.VERSION.SDK_INT >= EXO_MIN_API;
    }

    /** ≥21：磁盘缓存数据源 + 解码器回落 + 缓冲调优的 ExoPlayer。 */
    public static ExoPlayer createExo(Context ctx, boolean live) {
        // All media is loaded through the data source factory from DiskCache.factory, which also
        // receives the live flag, because DefaultMediaSourceFactory wraps it.
        DataSource.Factory dsFactory = DiskCache.factory(ctx, live);
        // Decoder fallback lets a renderer try another decoder when the preferred one fails to
        // initialise.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(ctx).setEnableDecoderFallback(true);
        // 缓冲：最少 15s、最多 60s，起播 2.5s，重缓冲后 5s。
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 60000, 2500, 5000)
                .build();
        return new ExoPlayer.Builder(ctx, rf)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dsFactory))
                .setLoadControl(lc)
                .build();
    }

    /**
     * legacy 兜底：播放期间持有 PARTIAL_WAKE_LOCK，音频走音乐流。
     */
    public static MediaPlayer createLegacy(Context ctx) {
        MediaPlayer mp = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback with the screen off; Android
        // requires the WAKE_LOCK permission for it.
        mp.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        return mp;
    }
}
