/*
 * Pulls site and live-source entries out of a TVBox-style JSON config string. looks is a quick
 * check that the body is a JSON object whose first sites entry has an api longer than four
 * characters. sites and lives each parse the whole body again and return the entries that pass
 * their checks. A body that fails to parse gives an empty list, and the methods do not depend on
 * each other's call order.
 */
package com.c.launcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tiny TVBox-config parser. Walks just the two arrays we care about
 * ({@code sites[]} and {@code lives[]}), skipping malformed entries.
 *
 * Returned {@link Site} and {@link Live} records carry only name, address
 * and (for sites) type.
 */
public final class TvBoxConfig {

    private TvBoxConfig() {}

    /** Cheap detection. Accepts leading whitespace. */
    public static boolean looks(String body) {
        if (body == null) return false;
        String trimmed = body.trim();
        if (!trimmed.startsWith("{")) return false;
        // Must at minimum expose sites[] with at least one entry.
        try {
            JSONObject o = new JSONObject(trimmed);
            JSONArray  s = o.optJSONArray("sites");
            if (s == null || s.length() == 0) return false;
            JSONObject first = s.optJSONObject(0);
            // Checks only the first entry's api length, not the http prefix that sites requires.
            return first != null && first.optString("api","").length() > 4;
        } catch (Throwable t) { return false; }
    }

    public static final class Site {
        public final String name, api; public final int type;
        public Site(String n, String a, int t) { name=n; api=a; type=t; }
    }

    public static final class Live {
        public final String name, url;
        public Live(String n, String u) { name=n; url=u; }
    }

    public static List<Site> sites(String body) {
        List<Site> out = new ArrayList<Site>();
        try {
            // A parse failure here lands in the catch and returns the empty list; the per-entry
            // opt calls do not throw.
            JSONArray s = new JSONObject(body).optJSONArray("sites");
            if (s == null) return out;
            for (int i = 0; i < s.length(); i++) {
                JSONObject e = s.optJSONObject(i);
                if (e == null) continue;
                String api  = e.optString("api",  "");
                String name = e.optString("name", "");
                // type is 1 when the key is missing or not numeric.
                int    type = e.optInt   ("type", 1);
                // Keeps only entries whose api starts with "http" and has at least 5 characters;
                // an entry with no name uses its api as the name.
                if (api.length() < 5 || !api.startsWith("http")) continue;
                if (name.length() == 0) name = api;
                out.add(new Site(name, api, type));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    public static List<Live> lives(String body, Context c) {
        List<Live> out = new ArrayList<Live>();
        try {
            JSONArray s = new JSONObject(body).optJSONArray("lives");
            if (s == null) return out;
            for (int i = 0; i < s.length(); i++) {
                JSONObject e = s.optJSONObject(i);
                if (e == null) continue;
                String url  = e.optString("url",  "");
                String name = e.optString("name", "");
                if (url.length() < 5) continue;
                // The fallback name uses the 1-based array position, with skipped entries still
                // counted; for example the third element gets 3.
                if (name.length() == 0) name = c.getString(R.string.source_fallback, i + 1);
                out.add(new Live(name, url));
            }
        } catch (Throwable ignored) {}
        return out;
    }
}
