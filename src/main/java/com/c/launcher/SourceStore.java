/*
 * Keeps the user's named sources and which one is active, one list for video (vod true) and one
 * for live (vod false), in prefs cdesk_sources as a JSON array of {name, url} plus an active
 * index (-1 when none is active). migrateFromLegacy carries the single address the old shell
 * saved (cdesk_shell / vod_api) over as the first video source, once.
 */
package com.c.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SourceStore {
    private static final String PREFS = "cdesk_sources";

    private SourceStore() {}

    public static final class Source {
        public final String name, url;
        public Source(String name, String url) { this.name = name; this.url = url; }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String listKey(boolean vod) { return vod ? "vod_list" : "live_list"; }
    private static String activeKey(boolean vod) { return vod ? "vod_active" : "live_active"; }

    public static List<Source> getSources(Context c, boolean vod) {
        List<Source> out = new ArrayList<Source>();
        try {
            JSONArray a = new JSONArray(prefs(c).getString(listKey(vod), "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) out.add(new Source(o.optString("name", ""), o.optString("url", "")));
            }
        } catch (Throwable t) { CLog.e("sources read failed", t); }
        return out;
    }

    public static void saveSources(Context c, boolean vod, List<Source> list) {
        JSONArray a = new JSONArray();
        try {
            for (Source s : list) a.put(new JSONObject().put("name", s.name).put("url", s.url));
        } catch (Throwable t) { CLog.e("sources write failed", t); }
        prefs(c).edit().putString(listKey(vod), a.toString()).commit();
    }

    public static int getActiveIndex(Context c, boolean vod) {
        return prefs(c).getInt(activeKey(vod), -1);
    }

    public static void setActiveIndex(Context c, boolean vod, int idx) {
        prefs(c).edit().putInt(activeKey(vod), idx).commit();
    }

    /** 当前激活源的地址；没有激活的源时为 null。 */
    public static String getActiveUrl(Context c, boolean vod) {
        List<Source> list = getSources(c, vod);
        int i = getActiveIndex(c, vod);
        return i >= 0 && i < list.size() ? list.get(i).url : null;
    }

    /** 旧版壳只存一个地址：首次运行时搬进多源列表并设为当前。 */
    public static void migrateFromLegacy(Context c) {
        SharedPreferences p = prefs(c);
        if (p.getBoolean("legacy_migrated", false)) return;
        String old = c.getSharedPreferences("cdesk_shell", Context.MODE_PRIVATE).getString("vod_api", "");
        List<Source> list = getSources(c, true);
        if (old != null && old.trim().length() > 0 && list.isEmpty()) {
            list.add(new Source(c.getString(R.string.source_fallback, 1), old.trim()));
            saveSources(c, true, list);
            setActiveIndex(c, true, 0);
            CLog.i("sources: migrated legacy " + old);
        }
        p.edit().putBoolean("legacy_migrated", true).commit();
    }
}
