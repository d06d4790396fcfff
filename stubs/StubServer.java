/*
 * Stub server for trying the launcher here: a small HTTP server on 127.0.0.1 that stands in for
 * the outside services the app talks to. Run with `java stubs/StubServer.java [port]` (default
 * 8900) from the project folder.
 *   /media/tone.wav   a short PCM WAV (a 440 Hz tone) that the player can play
 *   /<file>           files under stubs/www (playlists, lists, configs); a missing file is a 404
 * Each later part adds its own handler in main, below the media one.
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
