/*
 * Data sources for the player. On-demand streams go through a disk cache under
 * getCacheDir()/exo_cache, limited to prefs cdesk_settings player_cache_mb MB (default 256, least
 * recently used evicted) while player_disk_cache is on (default on); live streams and a cache
 * turned off read straight from the network. One SimpleCache is kept per process (ExoPlayer allows
 * one per folder) and rebuilt when the size changes; clear releases it and deletes the files.
 */
package com.c.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

public final class DiskCache {

    private static SimpleCache cache;
    private static int cacheMb;

    private DiskCache() {}

    private static File dir(Context c) { return new File(c.getCacheDir(), "exo_cache"); }

    public static synchronized DataSource.Factory factory(Context c, boolean live) {
        DataSource.Factory net = new DefaultDataSource.Factory(c, new DefaultHttpDataSource.Factory()
                .setUserAgent("CDesk/1.0").setAllowCrossProtocolRedirects(true));
        SharedPreferences p = c.getSharedPreferences("cdesk_settings", Context.MODE_PRIVATE);
        // 直播不缓存；关闭磁盘缓存时直连
        if (live || !p.getBoolean("player_disk_cache", true)) return net;
        int mb = p.getInt("player_cache_mb", 256);
        if (cache != null && cacheMb != mb) { cache.release(); cache = null; }
        if (cache == null) {
            cache = new SimpleCache(dir(c), new LeastRecentlyUsedCacheEvictor(mb * 1024L * 1024L),
                    new StandaloneDatabaseProvider(c.getApplicationContext()));
            cacheMb = mb;
        }
        return new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(net)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    /** 清空磁盘缓存。 */
    public static synchronized void clear(Context c) {
        if (cache != null) { cache.release(); cache = null; }
        SimpleCache.delete(dir(c), new StandaloneDatabaseProvider(c.getApplicationContext()));
        CLog.i("disk cache cleared");
    }
}
