/*
 * Speaks the common JSON video-site API: base?ac=list answers "class" (type_id, type_name) and
 * "list"; base?ac=detail with t and pg gives a page of a category, with wd a keyword search and
 * with ids one video. A video's lines come from vod_play_from / vod_play_url split by "$$$", its
 * episodes by "#", each "name$url"; unnamed lines and episodes take ep_line_fallback /
 * ep_fallback. All calls block: run them off the UI thread (VodAsync).
 */
package com.c.launcher;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state; each call opens a fresh connection and parses the reply.
 */
public final class SourceApi {
    private SourceApi() {}

    /**
     * id is what videos() sends as t.
     */
    public static final class Cat {
        public final String id, name;
        public Cat(String id, String name) { this.id = id; this.name = name; }
    }

    /**
     * name falls back to the id and remarks to "" when the API leaves them out.
     */
    public static final class Video {
        public final String id, name, remarks;
        public Video(String id, String name, String remarks) { this.id = id; this.name = name; this.remarks = remarks; }
    }

    public static final class Ep {
        public final String name, url;
        public Ep(String name, String url) { this.name = name; this.url = url; }
    }

    /** 一条播放线路及其剧集。 */
    public static final class Line {
        public final String name;
        public final List<Ep> eps = new ArrayList<Ep>();
        public Line(String name) { this.name = name; }
    }

    /**
     * Text fields are null when missing, empty or the text "null" (see opt); lines keeps only
     * lines with at least one episode.
     */
    public static final class Detail {
        public String name, year, area, desc, pic;
        public final List<Line> lines = new ArrayList<Line>();
    }

    /** GET 一个地址，按 UTF-8 返回正文；HTTP 错误码抛 IOException。 */
    public static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Timeouts and network errors come out as IOException.
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", "CDesk/1.0");
            int code = c.getResponseCode();
            // Codes of 400 and up are thrown before the body is read.
            if (code >= 400) throw new IOException("HTTP " + code);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            // The body is always decoded as UTF-8, whatever charset the server names.
            return new String(bos.toByteArray(), "UTF-8");
        } finally { c.disconnect(); }
    }

    /** 从已取回的正文里读栏目；不是栏目 JSON 时返回空表。 */
    public static List<Cat> catsFrom(String text) {
        List<Cat> out = new ArrayList<Cat>();
        try {
            // Text that is not JSON, or has no class array, yields an empty list through the catch
            // or the null check.
            JSONArray a = new JSONObject(text.trim()).optJSONArray("class");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                String id = o.optString("type_id", ""), name = o.optString("type_name", "");
                // Entries missing either the id or the name are skipped.
                if (id.length() > 0 && name.length() > 0) out.add(new Cat(id, name));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    public static List<Cat> categories(String base) throws IOException {
        return catsFrom(get(url(base, "ac=list")));
    }

    public static List<Video> videos(String base, String tid, int page) throws Exception {
        // A null tid lists all categories, e.g. videos(base, "1", 2) requests
        // base?ac=detail&t=1&pg=2.
        return list(get(url(base, "ac=detail" + (tid == null ? "" : "&t=" + enc(tid)) + "&pg=" + page)));
    }

    public static List<Video> search(String base, String key) throws Exception {
        return list(get(url(base, "ac=detail&wd=" + enc(key))));
    }

    /** 第一条线路的剧集（无可播线路时为空表）。 */
    public static List<Ep> episodes(String base, String id, Context ctx) throws Exception {
        Detail d = detail(base, id, ctx);
        // The first line's own list is returned, not a copy.
        return d == null || d.lines.isEmpty() ? new ArrayList<Ep>() : d.lines.get(0).eps;
    }

    /** 按 id 取一部影片；接口没有这部时为 null。 */
    public static Detail detail(String base, String id, Context ctx) throws Exception {
        // Only the first entry of list is used; malformed JSON throws.
        JSONArray a = new JSONObject(get(url(base, "ac=detail&ids=" + enc(id))).trim()).optJSONArray("list");
        JSONObject o = a == null ? null : a.optJSONObject(0);
        if (o == null) return null;
        Detail d = new Detail();
        d.name = opt(o, "vod_name");
        d.year = opt(o, "vod_year");
        d.area = opt(o, "vod_area");
        d.desc = opt(o, "vod_content");
        d.pic = opt(o, "vod_pic");
        // "$$$" is escaped because split takes a regex; lines pair froms and urls by index, the
        // url count decides how many, and a missing name becomes ep_line_fallback numbered k + 1.
        String[] froms = o.optString("vod_play_from", "").split("\\$\\$\\$");
        String[] urls = o.optString("vod_play_url", "").split("\\$\\$\\$");
        for (int k = 0; k < urls.length; k++) {
            String from = k < froms.length ? froms[k].trim() : "";
            Line line = new Line(from.length() > 0 ? from : ctx.getString(R.string.ep_line_fallback, k + 1));
            for (String part : urls[k].split("#")) {
                part = part.trim();
                int dollar = part.indexOf('$');
                String name = dollar < 0 ? "" : part.substring(0, dollar).trim();
                String u = dollar < 0 ? part : part.substring(dollar + 1).trim();
                // Parts without a URL, such as after a trailing "#" or an empty vod_play_url, are
                // skipped, and fallback numbers count only kept episodes, so they have no gaps.
                if (u.length() == 0) continue;
                if (name.length() == 0) name = ctx.getString(R.string.ep_fallback, line.eps.size() + 1);
                line.eps.add(new Ep(name, u));
            }
            // Empty lines are dropped, so a line's place in lines may differ from the k in its
            // fallback name.
            if (!line.eps.isEmpty()) d.lines.add(line);
        }
        return d;
    }

    private static List<Video> list(String text) throws Exception {
        List<Video> out = new ArrayList<Video>();
        // A missing list gives an empty result; malformed JSON throws.
        JSONArray a = new JSONObject(text.trim()).optJSONArray("list");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("vod_id", "");
            // Entries without vod_id are skipped.
            if (id.length() > 0) out.add(new Video(id, o.optString("vod_name", id), o.optString("vod_remarks", "")));
        }
        return out;
    }

    /** base 已带 ? 时用 & 接参数。 */
    private static String url(String base, String query) {
        String b = base.trim();
        if (b.endsWith("?") || b.endsWith("&")) return b + query;
        return b + (b.indexOf('?') >= 0 ? "&" : "?") + query;
    }

    /**
     * Form encoding, so "a b" becomes "a+b".
     */
    private static String enc(String s) throws IOException { return URLEncoder.encode(s, "UTF-8"); }

    private static String opt(JSONObject o, String key) {
        String v = o.optString(key, "").trim();
        // A JSON null read through optString comes back as the text "null", so that text also
        // counts as missing.
        return v.length() == 0 || "null".equals(v) ? null : v;
    }
}
