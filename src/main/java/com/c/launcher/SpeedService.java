/*
 * Runs as a foreground service that measures device-wide network throughput once per second and
 * pushes download and upload rates to one shared SpeedOverlay. The first start command creates the
 * notification channel, goes foreground and launches a ticker on the main looper. Because the
 * lifecycle callbacks and the ticker all run on the main thread, the baseline fields and the
 * running flag are only touched from that thread. onDestroy stops the ticker and detaches and
 * clears the static overlay, which other code reads through overlay().
 */
package com.c.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * 前台 Service · 网速采样与悬浮窗显示。
 *
 * <p>职责:
 * <ul>
 *   <li>用 {@link TrafficStats} 每 1s 采样全局 RX/TX 字节差并换算 Mbps
 *   <li>通过单例 {@link SpeedOverlay} 驱动悬浮窗
 *   <li>首次启动时建立通知渠道并前台化
 * </ul>
 *
 * 收到 {@link #ACTION_STOP} 时停止并返回 START_NOT_STICKY,其余情况返回 START_STICKY。
 */
public class SpeedService extends Service {

    public static final String ACTION_STOP = "com.c.launcher.action.STOP";
    public static final String ACTION_START = "com.c.launcher.action.START";

    private static final String CHANNEL_ID = "cdesk_speed";
    private static final int NOTIFICATION_ID = 1001;
    private static final long SAMPLE_MS = 1000L;

    /**
     * Static so other components can reach the overlay; it is non-null only from the first start
     * until onDestroy clears it.
     */
    private static SpeedOverlay sOverlay;

    public static SpeedOverlay overlay() { return sOverlay; }

    private Handler handler;
    private Runnable ticker;
    /**
     * Counters and timestamp from the previous sample; each tick measures against these and then
     * replaces them.
     */
    private long lastRx;
    private long lastTx;
    private long lastAt;
    /**
     * Stops a second start from posting another foreground notification and a duplicate ticker,
     * and tells a queued tick to exit once cleared.
     */
    private boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, which gives a null action and is treated as
        // a start.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (running) return START_STICKY;
        running = true;
        // On API 26 and above the channel must exist before startForeground posts a notification
        // that uses it.
        createChannelIfNeeded();
        startForeground(NOTIFICATION_ID, buildNotification());
        startTicker();
        return START_STICKY;
    }

    private void startTicker() {
        // 单例 overlay,attach 到 WindowManager 后常驻
        if (sOverlay == null) {
            sOverlay = new SpeedOverlay(this);
            // A failed attach is only logged in debug builds; the instance is still kept, and
            // ticks still call updateSpeed on it.
            if (!sOverlay.attach() && BuildConfig.DEBUG) {
                Log.d("CDesk", "overlay attach failed (permission?)");
            }
        } else {
            // 刷新主题色
            SpeedOverlay s = sOverlay;
            // An overlay left from an earlier run is reused and only its theme is refreshed.
            if (s != null) s.applyTheme();
        }

        // Seeds the baseline so the first tick measures traffic since the ticker started, not
        // since boot.
        lastRx = TrafficStats.getTotalRxBytes();
        lastTx = TrafficStats.getTotalTxBytes();
        lastAt = System.currentTimeMillis();

        ticker = new Runnable() {
            @Override public void run() {
                if (!running) return;
                long nowRx = TrafficStats.getTotalRxBytes();
                long nowTx = TrafficStats.getTotalTxBytes();
                long at = System.currentTimeMillis();
                long dtMs = at - lastAt;
                // A negative counter means the total is unavailable; that tick shows nothing, but
                // the baselines still move on.
                if (dtMs > 0 && nowRx >= 0 && nowTx >= 0) {
                    // Bytes times 8 gives bits, divided by a million gives megabits, divided by
                    // elapsed seconds gives Mbps; for example 1,250,000 bytes in 1000 ms gives
                    // 10.0.
                    double downMbps = (double) (nowRx - lastRx) * 8.0 / 1_000_000.0 / (dtMs / 1000.0);
                    double upMbps = (double) (nowTx - lastTx) * 8.0 / 1_000_000.0 / (dtMs / 1000.0);
                    // A counter that drops between samples would give a negative rate, so it is
                    // clamped to zero.
                    if (downMbps < 0) downMbps = 0;
                    if (upMbps < 0) upMbps = 0;
                    if (sOverlay != null) sOverlay.updateSpeed(downMbps, upMbps);
                }
                lastRx = nowRx;
                lastTx = nowTx;
                lastAt = at;
                handler.postDelayed(this, SAMPLE_MS);
            }
        };
        handler.post(ticker);
    }

    private void createChannelIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, getString(R.string.app_name),
                NotificationManager.IMPORTANCE_MIN);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi;
        // FLAG_IMMUTABLE exists only from API 23, so older releases pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pi = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pi = PendingIntent.getActivity(this, 0, open, 0);
        }
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        b.setContentTitle(getString(R.string.app_name));
        b.setContentText(getString(R.string.notification_running));
        b.setSmallIcon(android.R.drawable.stat_sys_download);
        b.setContentIntent(pi);
        b.setOngoing(true);
        return b.build();
    }

    @Override
    public void onDestroy() {
        // Clearing the flag first makes a tick that is already running return without reposting
        // itself.
        running = false;
        if (handler != null && ticker != null) handler.removeCallbacks(ticker);
        if (sOverlay != null) {
            sOverlay.detach();
            sOverlay = null;
        }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
