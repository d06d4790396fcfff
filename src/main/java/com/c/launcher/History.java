/*
 * Play history: one entry per url (name, url, kind vod/live/music, position in ms, time played),
 * newest first, kept as a JSON array in prefs cdesk_history. PlayerActivity pushes a stream when
 * it is ready and again with its position when progress is saved; the music shell pushes the
 * tracks it plays; LibraryActivity lists and removes entries.
 */
package com.c.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class History {

    public static final class Entry {
        public String name, url, kind;
        public long pos, at;
    }

    private static final String KEY = "list";

    private History() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("cdesk_history", Context.MODE_PRIVATE);
    }

    /** 记一条：同 url 的旧记录移除，新记录放最前。 */
    public static synchronized void push(Context c, String name, String url, String kind, long posMs) {
        if (url == null || url.length() == 0) return;
        List<Entry> list = all(c);
        for (int i = list.size() - 1; i >= 0; i--) if (url.equals(list.get(i).url)) list.remove(i);
        Entry e = new Entry();
        e.name = name == null ? "" : name; e.url = url; e.kind = kind; e.pos = posMs;
        e.at = System.currentTimeMillis();
        list.add(0, e);
        save(c, list);
    }

    /** 全部记录，最新在前。 */
    public static synchronized List<Entry> all(Context c) {
        List<Entry> out = new ArrayList<Entry>();
        try {
            JSONArray a = new JSONArray(sp(c).getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Entry e = new Entry();
                e.name = o.optString("name"); e.url = o.optString("url"); e.kind = o.optString("kind");
                e.pos = o.optLong("pos"); e.at = o.optLong("at");
                out.add(e);
            }
        } catch (Exception ex) { CLog.e("history read failed", ex); }
        return out;
    }

    public static synchronized void remove(Context c, String url) {
        List<Entry> list = all(c);
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).url.equals(url)) list.remove(i);
        save(c, list);
    }

    private static void save(Context c, List<Entry> list) {
        JSONArray a = new JSONArray();
        try {
            for (Entry e : list) {
                a.put(new JSONObject().put("name", e.name).put("url", e.url).put("kind", e.kind)
                        .put("pos", e.pos).put("at", e.at));
            }
        } catch (Exception ex) { CLog.e("history write failed", ex); }
        sp(c).edit().putString(KEY, a.toString()).apply();
    }
}
