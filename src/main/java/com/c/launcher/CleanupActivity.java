/*
 * Cache cleanup behind Settings: shows how much the app's caches hold (cache folder, which also
 * holds the player's disk cache, and the external cache folder) against the player cache size
 * set in Settings (cdesk_settings / player_cache_mb). Go empties DiskCache and both folders, then
 * shows how much was freed and how much remains (files in use may stay).
 */
package com.c.launcher;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public class CleanupActivity extends Activity {

    private TextView tvUsed, tvFreed, tvRemain;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LangManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Screen.apply(this);
        setContentView(R.layout.activity_cleanup);
        tvUsed = findViewById(R.id.tvCleanupCacheUsed);
        tvFreed = findViewById(R.id.tvCleanupFreed);
        tvRemain = findViewById(R.id.tvCleanupRemain);
        int mb = getSharedPreferences("cdesk_settings", MODE_PRIVATE).getInt("player_cache_mb", 256);
        ((TextView) findViewById(R.id.tvCleanupCacheTarget)).setText(
                getString(R.string.cleanup_target, mb + " MB"));
        tvUsed.setText(getString(R.string.cleanup_used, size(used())));

        Button go = findViewById(R.id.btnCleanupGo);
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { clean(); }
        });
        findViewById(R.id.btnCleanupBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        go.requestFocus();
    }

    private void clean() {
        long before = used();
        DiskCache.clear(this);
        deleteChildren(getCacheDir());
        deleteChildren(getExternalCacheDir());
        long after = used();
        CLog.i("cleanup: " + before + " -> " + after + " bytes");
        tvFreed.setText(getString(R.string.cleanup_free, size(Math.max(0, before - after))));
        tvRemain.setText(getString(R.string.cleanup_remain, size(after)));
        tvUsed.setText(getString(R.string.cleanup_used, size(after)));
        Toast.makeText(this, R.string.cleanup_done, Toast.LENGTH_SHORT).show();
    }

    /** 应用缓存占用（字节）：内部缓存目录 + 外部缓存目录 */
    long used() {
        return sizeOf(getCacheDir()) + sizeOf(getExternalCacheDir());
    }

    /** 与播放设置的缓存上限同一单位（1 MB = 1024 KB） */
    static String size(long bytes) {
        return String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
    }

    static long sizeOf(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long sum = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) sum += sizeOf(k);
        return sum;
    }

    /** 删除目录里的全部内容，目录本身保留 */
    static void deleteChildren(File dir) {
        if (dir == null) return;
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) deleteChildren(k);
            if (!k.delete()) CLog.i("cleanup: kept " + k.getName());
        }
    }
}
