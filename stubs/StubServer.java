/*
 * Stub server for trying the launcher here: a small HTTP server on 127.0.0.1 that stands in for
 * the outside services the app talks to. Run with `java stubs/StubServer.java [port]` (default
 * 8900) from the project folder.
 *   /media/tone.wav   a short PCM WAV (a 440 Hz tone) that the player can play
 *   /<file>           files under stubs/www (playlists, lists, configs); a missing file is a 404
 *   /update.json      update manifest of version 1.0.1 (code 101; update-force.json is a mandatory
 *                     1.0.2, update-latest.json the installed 1.0.0), APK placeholder cdesk-1.0.1.apk
 *   /weather          weather stand-in: ?lat=&lon= (none: the caller's place), see weather()
 *   /vod/api          video-source stand-in over stubs/www/vod.txt: ?t= a category's page, ?wd= a
 *                     search, ?ac=detail&ids= details
 *   /vod/cover.png    a plain cover, one colour per query
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StubServer {

    static final Path WWW = Paths.get("stubs", "www").toAbsolutePath().normalize();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8900;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/media/tone.wav", ex -> send(ex, 200, "audio/wav", wav(2)));
        s.createContext("/weather", StubServer::weather);
        s.createContext("/vod/api", StubServer::vodApi);
        s.createContext("/vod/cover.png", StubServer::vodCover);
        s.createContext("/", StubServer::file);
        s.start();
        System.out.println("stub server on http://127.0.0.1:" + port);
    }

    /** Serves a file under stubs/www, or 404. */
    static void file(HttpExchange ex) throws IOException {
        Path p = WWW.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!p.startsWith(WWW) || !Files.isRegularFile(p)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = p.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".m3u") ? "audio/x-mpegurl; charset=utf-8"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "text/plain; charset=utf-8";
        send(ex, 200, type, Files.readAllBytes(p));
    }

    /**
     * Weather stand-in (a plain stand-in, not a weather service): answers {"city","code","temp"}
     * in the shape WeatherManager reads, for the place in stubs/www/cities.txt nearest the given
     * lat/lon (no coordinates: the caller, 127.0.0.1, is put at the first place), with a WMO code
     * and a temperature worked out from the coordinates alone.
     */
    static void weather(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getQuery();
        double lat = Double.NaN, lon = Double.NaN;
        for (String kv : q == null ? new String[0] : q.split("&")) {
            if (kv.startsWith("lat=")) lat = Double.parseDouble(kv.substring(4));
            if (kv.startsWith("lon=")) lon = Double.parseDouble(kv.substring(4));
        }
        String city = null;
        double best = Double.MAX_VALUE;
        for (String line : Files.readAllLines(WWW.resolve("cities.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 3 || f[0].startsWith("#")) continue;
            double la = Double.parseDouble(f[1]), lo = Double.parseDouble(f[2]);
            if (Double.isNaN(lat)) { lat = la; lon = lo; }
            double d = (la - lat) * (la - lat) + (lo - lon) * (lo - lon);
            if (d < best) { best = d; city = f[0]; }
        }
        int[] codes = {0, 1, 2, 3, 45, 53, 63, 73, 81, 95};
        int code = codes[(int) Math.abs(Math.floor(lat * 3 + lon * 7)) % codes.length];
        double temp = Math.round((31 - 0.6 * Math.abs(lat)) * 10) / 10.0;
        String json = "{\"city\":\"" + city + "\",\"code\":" + code + ",\"temp\":" + temp + "}";
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Video-site API (/vod/api) over the records of stubs/www/vod.txt: ?ac=list (or no ac) gives
     * "class" and a short list; ?ac=detail pages a category (t, pg; 6 a page), searches names
     * (wd) or gives videos by id (ids=1,2) with their play lines; urls starting with "/" point
     * back here.
     */
    static void vodApi(HttpExchange ex) throws IOException {
        java.util.Map<String, String> q = new java.util.HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), java.net.URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String origin = "http://" + ex.getRequestHeaders().getFirst("Host");
        java.util.List<String[]> cats = new java.util.ArrayList<>(), hit = new java.util.ArrayList<>();
        String t = q.get("t"), wd = q.get("wd"), ids = q.get("ids");
        for (String line : Files.readAllLines(WWW.resolve("vod.txt"))) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("C")) cats.add(f);
            if (!f[0].equals("V")) continue;
            boolean in = ids != null ? java.util.Arrays.asList(ids.split(",")).contains(f[1])
                    : wd != null ? f[3].contains(wd) : t == null || t.isEmpty() || t.equals(f[2]);
            if (in) hit.add(f);
        }
        boolean list = !"detail".equals(q.get("ac"));  // ac=list or none: class and a short list
        int limit = 6, total = hit.size(), pg = Math.max(1, Integer.parseInt(q.getOrDefault("pg", "1")));
        StringBuilder b = new StringBuilder("{\"code\":1,\"page\":" + pg + ",\"pagecount\":"
                + (total + limit - 1) / limit + ",\"limit\":" + limit + ",\"total\":" + total);
        if (list) {
            b.append(",\"class\":[");
            for (int i = 0; i < cats.size(); i++) b.append(i > 0 ? "," : "").append("{\"type_id\":")
                    .append(cats.get(i)[1]).append(",\"type_name\":").append(js(cats.get(i)[2])).append('}');
            b.append(']');
        }
        b.append(",\"list\":[");
        for (int i = (pg - 1) * limit; i < Math.min(total, pg * limit); i++) {
            String[] v = hit.get(i);
            b.append(i > (pg - 1) * limit ? "," : "").append("{\"vod_id\":").append(v[1]).append(",\"type_id\":")
                    .append(v[2]).append(",\"vod_name\":").append(js(v[3])).append(",\"vod_remarks\":").append(js(v[4]));
            if (!list) b.append(",\"vod_pic\":").append(js(origin + "/vod/cover.png?id=" + v[1]))
                    .append(",\"vod_year\":").append(js(v[5])).append(",\"vod_area\":").append(js(v[6]))
                    .append(",\"vod_content\":").append(js(v[7])).append(",\"vod_play_from\":").append(js(v[8]))
                    .append(",\"vod_play_url\":").append(js(v[9].replace("$/", "$" + origin + "/")
                            .replaceAll("(^|#|\\$\\$\\$)/", "$1" + origin + "/")));
            b.append('}');
        }
        send(ex, 200, "application/json; charset=utf-8", b.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON string literal. */
    static String js(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A plain cover picture for a video: a 180x252 PNG in a colour taken from its id. */
    static void vodCover(HttpExchange ex) throws IOException {
        java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(180, 252, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = im.createGraphics();
        g.setColor(java.awt.Color.getHSBColor(String.valueOf(ex.getRequestURI().getQuery()).hashCode() % 360 / 360f, 0.5f, 0.6f));
        g.fillRect(0, 0, 180, 252);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(im, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    /** A mono 16-bit 8 kHz PCM WAV of the given seconds. */
    static byte[] wav(int seconds) {
        int rate = 8000, n = rate * seconds;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII)); le(b, 36 + n * 2, 4);
        b.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)); le(b, 16, 4); le(b, 1, 2); le(b, 1, 2);
        le(b, rate, 4); le(b, rate * 2, 4); le(b, 2, 2); le(b, 16, 2);
        b.writeBytes("data".getBytes(StandardCharsets.US_ASCII)); le(b, n * 2, 4);
        for (int i = 0; i < n; i++) le(b, (int) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)), 2);
        return b.toByteArray();
    }

    static void le(ByteArrayOutputStream b, int v, int bytes) {
        for (int i = 0; i < bytes; i++) b.write((v >> (8 * i)) & 0xFF);
    }
}
