/*
 * Counts dropped video frames and audio underruns reported by ExoPlayer analytics callbacks. Once
 * registered as a listener, the callbacks raise the two counters, which nothing resets. line()
 * combines them with the player's current video format and buffer level.
 */
package com.c.launcher;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.AnalyticsListener;

/**
 * 播放细节监听：统计 {@link ExoPlayer} 的丢帧与音频 underrun，
 * 通过 {@link #line} 输出单行监控文本。
 */
public final class PlayStats implements AnalyticsListener {
    private long dropped;
    private long underruns;

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        // Each callback reports a batch of frames, so the count is added rather than incremented.
        dropped += droppedFrames;
    }

    @Override
    public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        underruns++;
    }

    public long dropped() { return dropped; }

    /** 单行监控：丢帧 | underrun | 当前分辨率/编码/码率 | 缓冲 %；任一字段失败退化为默认值，绝不抛。 */
    public String line(ExoPlayer player) {
        String res = "-";
        String codec = "-";
        long kbps = 0;
        int buf = 0;
        try {
            Format f = player.getVideoFormat();
            if (f != null) {
                res = f.width + "x" + f.height;
                if (f.codecs != null) codec = f.codecs;
                // Bitrate is in bits per second; an unset value of -1 becomes 0 through integer
                // division.
                kbps = f.bitrate / 1000L;
            }
            buf = player.getBufferedPercentage();
        } catch (Throwable ignored) { }
        return "drop " + dropped + " | under " + underruns
                + " | " + res + " " + codec + " " + kbps + "kbps"
                + " | buf " + buf + "%";
    }
}
