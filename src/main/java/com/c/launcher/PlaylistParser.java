/*
 * Turns raw playlist text into Items of name, group and url. parse strips BOM characters and picks
 * a format by sniffing the content. M3U markers win, then the #genre# marker, then JSON when the
 * text starts with a bracket or brace, falling back to name,url pairs when JSON yields nothing.
 * parseMusicJson is a separate entry point for music libraries, with artist folded into the name.
 * Both entry points return a list that may be empty but is never null.
 */
package com.c.launcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 播放列表解析：M3U(#EXTINF 直播源)、[genre] group,#genre#、TXT name,url、简单 JSON。 */
public final class PlaylistParser {
    private PlaylistParser() {}

    /**
     * Group is "" when the source gives none; a display name is derived from the url when the
     * source leaves it empty.
     */
    public static final class Item {
        public final String name;
        public final String group;
        public final String url;

        public Item(String name, String group, String url) {
            this.name = name;
            this.group = group;
            this.url = url;
        }
    }

    public static List<Item> parse(String raw) {
        List<Item> out = new ArrayList<Item>();
        if (raw == null) {
            return out;
        }
        // Removes BOM characters anywhere in the text, not only at the start.
        String text = raw.replace("\uFEFF", "").trim();
        if (text.length() == 0) {
            return out;
        }
        String lower = text.toLowerCase();
        // Detection ignores case, so both "#EXTM3U" and "#extm3u" select M3U, even when "#genre#"
        // also appears.
        if (lower.contains("#extinf") || lower.startsWith("#extm3u")) {
            parseM3u(text, out);
        } else if (text.contains("#genre#")) {
            parseGenre(text, out);
        } else if (text.startsWith("[") || text.startsWith("{")) {
            // The pairs fallback covers invalid JSON, and also valid JSON with no usable items.
            if (!parseJson(text, out)) {
                parsePairs(text, out);
            }
        } else {
            parsePairs(text, out);
        }
        return out;
    }

    private static void parseM3u(String text, List<Item> out) {
        String[] lines = text.split("\r?\n");
        String pendingName = null;
        String pendingGroup = "";
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0) {
                continue;
            }
            // Only upper-case #EXTINF lines supply a name and group; any other line starting with
            // # is skipped below.
            if (line.startsWith("#EXTINF")) {
                pendingGroup = attr(line, "group-title");
                int comma = titleComma(line);
                // The title follows the first comma outside quotes. For example #EXTINF:-1
                // group-title="A,B",News gives "News"; with nothing after the comma the tvg-name
                // attribute is used.
                pendingName = comma >= 0 && comma + 1 < line.length() ? line.substring(comma + 1).trim() : attr(line, "tvg-name");
                continue;
            }
            if (line.startsWith("#")) {
                continue;
            }
            // The pending name is consumed by the next url line, but the group is not reset, so a
            // url line without its own #EXTINF keeps the previous group.
            String name = pendingName != null && pendingName.length() > 0 ? pendingName : guessName(line);
            out.add(new Item(name, pendingGroup, line));
            pendingName = null;
        }
    }

    private static void parseGenre(String text, List<Item> out) {
        String[] lines = text.split("\r?\n");
        String group = "";
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            if (line.contains("#genre#")) {
                // Example: "Sports,#genre#" gives group "Sports"; every comma before the marker is
                // dropped.
                group = line.substring(0, line.indexOf("#genre#")).replace(",", "").trim();
                continue;
            }
            int comma = line.indexOf(',');
            // Skips lines whose comma is first (empty name) or last (empty url).
            if (comma <= 0 || comma + 1 >= line.length()) {
                continue;
            }
            String name = line.substring(0, comma).trim();
            String url = line.substring(comma + 1).trim();
            if (url.length() > 4) {
                out.add(new Item(name, group, url));
            }
        }
    }

    private static boolean parseJson(String text, List<Item> out) {
        try {
            JSONArray arr = null;
            if (text.startsWith("[")) {
                arr = new JSONArray(text);
            } else {
                JSONObject obj = new JSONObject(text);
                // The first key, in this order, that holds an array is used.
                String[] keys = {"channels", "list", "items", "lives", "data"};
                for (int i = 0; i < keys.length; i++) {
                    JSONArray a = obj.optJSONArray(keys[i]);
                    if (a != null) {
                        arr = a;
                        break;
                    }
                }
            }
            if (arr == null) {
                return false;
            }
            for (int i = 0; i < arr.length(); i++) {
                // Array elements that are not objects are skipped.
                JSONObject o = arr.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                String name = first(o, new String[]{"name", "title", "tvg-name"});
                String url = first(o, new String[]{"url", "src", "link", "address"});
                String group = first(o, new String[]{"group", "group-title", "category"});
                if (url == null || url.length() <= 4) {
                    continue;
                }
                out.add(new Item(name == null || name.length() == 0 ? guessName(url) : name, group == null ? "" : group, url));
            }
            // out is empty on entry, so this is true only when at least one item was added.
            return !out.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    private static void parsePairs(String text, List<Item> out) {
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            int comma = line.indexOf(',');
            if (comma > 0 && comma + 1 < line.length()) {
                String name = line.substring(0, comma).trim();
                String url = line.substring(comma + 1).trim();
                if (url.length() > 4) {
                    out.add(new Item(name, "", url));
                }
                continue;
            }
            // A line without a comma counts only as a bare url containing "://" and longer than 8
            // characters.
            if (line.length() > 8 && line.contains("://")) {
                out.add(new Item(guessName(line), "", line));
            }
        }
    }

    /**
     * Toggles on each double quote, so commas inside quoted attribute values are ignored.
     */
    private static int titleComma(String line) {
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
            } else if (c == ',' && !inQuotes) {
                return i;
            }
        }
        return -1;
    }

    private static String attr(String line, String key) {
        String needle = key + "=\"";
        int start = line.indexOf(needle);
        if (start < 0) {
            return "";
        }
        start += needle.length();
        int end = line.indexOf('"', start);
        // Example: attr of group-title="News" gives "News"; an empty value or a missing closing
        // quote gives "".
        return end > start ? line.substring(start, end) : "";
    }

    private static String first(JSONObject o, String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            String v = o.optString(keys[i], null);
            // Empty strings count as missing, so the next key is tried.
            if (v != null && v.length() > 0) {
                return v;
            }
        }
        return null;
    }

    /** 解析音乐库 JSON：顶层数组，或 list/songs/music/data 数组；每项取名称、url、歌手、专辑。容错（BOM/缺字段跳过），永不抛。 */
    public static List<Item> parseMusicJson(String raw) {
        List<Item> out = new ArrayList<Item>();
        if (raw == null) return out;
        String text = raw.replace("\uFEFF", "").trim();
        if (text.length() == 0) return out;
        try {
            JSONArray arr;
            if (text.startsWith("[")) {
                arr = new JSONArray(text);
            } else {
                JSONObject obj = new JSONObject(text);
                arr = obj.optJSONArray("list");
                if (arr == null) arr = obj.optJSONArray("songs");
                if (arr == null) arr = obj.optJSONArray("music");
                if (arr == null) arr = obj.optJSONArray("data");
                if (arr == null) return out;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String url = first(o, new String[]{"url", "src", "link", "address", "uri"});
                // The same threshold as parseJson: the url must be at least 5 characters.
                if (url == null || url.length() < 5) continue;
                String name = first(o, new String[]{"name", "title", "song"});
                String artist = first(o, new String[]{"artist", "singer", "author"});
                String album = first(o, new String[]{"album", "group"});
                // 把 artist 拼进显示名。
                String dispName = (name != null ? name : guessName(url)) + (artist != null && artist.length() > 0 ? " - " + artist : "");
                out.add(new Item(dispName, album == null ? "" : album, url));
            }
        } catch (Throwable ignored) { }
        return out;
    }

    private static String guessName(String url) {
        int slash = url.lastIndexOf('/');
        String tail = slash >= 0 ? url.substring(slash + 1) : url;
        int dot = tail.lastIndexOf('.');
        if (dot > 0) {
            tail = tail.substring(0, dot);
        }
        return tail.length() == 0 ? url : tail;
    }
}
