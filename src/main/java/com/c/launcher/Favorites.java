/*
 * Favourites as the shells save them: VodShellActivity keeps one entry per video in prefs
 * cdesk_fav under the key "vod:<api>:<vod id>", a JSON object {name, api, vod}. all lists them
 * (by key) as items whose url is that key, with the api and vod id a detail page needs;
 * remove drops one by its key.
 */
package com.c.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Favorites {

    public static final class Item {
        public String name, url, kind, api, id;
    }

    private Favorites() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("cdesk_fav", Context.MODE_PRIVATE);
    }

    public static List<Item> all(Context c) {
        List<Item> out = new ArrayList<Item>();
        for (Map.Entry<String, ?> kv : new TreeMap<String, Object>(sp(c).getAll()).entrySet()) {
            try {
                JSONObject o = new JSONObject(String.valueOf(kv.getValue()));
                Item it = new Item();
                it.url = kv.getKey(); it.kind = "vod";
                it.name = o.optString("name"); it.api = o.optString("api"); it.id = o.optString("vod");
                out.add(it);
            } catch (Exception e) { CLog.e("fav skip " + kv.getKey() + ": " + e); }
        }
        return out;
    }

    public static void remove(Context c, String url) {
        sp(c).edit().remove(url).commit();
    }
}
