/*
 * Robolectric tests of UpdateChecker and WeatherManager against a single local HTTP handler. It
 * answers /update.json with the manifest field, /weather with the weather field, and 404 for any
 * other path or a null body. Each test sets those fields and makes a call, then answer() pumps the
 * main looper until a callback adds a result to got. Each answer is removed as it is read, so
 * every call must be matched by one answer. The asked list logs every request URI, which lets a
 * test prove that a throttled check sent nothing.
 */
package com.c.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.c.launcher.update.UpdateChecker;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Update check (manifest rules, dismissal, daily throttle) and the weather line, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateWeatherTest {

    static final String APK = "/cdesk.apk";
    HttpServer server;
    String base;
    /**
     * Volatile because the server thread reads what the test thread writes; null makes the
     * matching path answer 404.
     */
    volatile String manifest, weather;
    final List<String> asked = new CopyOnWriteArrayList<>();
    final List<String> got = new CopyOnWriteArrayList<>();
    Context ctx;

    @Before public void up() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.add(ex.getRequestURI().toString());
            String path = ex.getRequestURI().getPath();
            String body = path.equals("/update.json") ? manifest : path.equals("/weather") ? weather : null;
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which covers the 404 case; writing
            // the empty array then sends nothing.
            ex.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ctx.getSharedPreferences("cdesk_settings", 0).edit()
                .putString("update_url", base + "/update.json")
                .putString("weather_url", base + "/weather").commit();
    }

    @After public void down() { server.stop(0); }

    static String manifest(int code, String name, boolean mandatory, int min) {
        return "{\"versionCode\":" + code + ",\"versionName\":\"" + name + "\",\"url\":\"http://h" + APK
                + "\",\"mandatory\":" + mandatory + ",\"minSupportedCode\":" + min + ",\"releaseNotes\":\"notes\"}";
    }

    /** Records every answer a caller can get. */
    UpdateChecker.Callback recorder() {
        return new UpdateChecker.Callback() {
            @Override public void onUpdate(String v, String u, String n) { got.add("update " + v + " " + u + " " + n); }
            @Override public void onLatest(String v) { got.add("latest " + v); }
            @Override public void onForceUpdate(String v, String u, String n) { got.add("force " + v); }
            @Override public void onError(String r) { got.add("error " + r); }
        };
    }

    /** Waits (bounded) for the answer posted to the main thread. */
    String answer() throws InterruptedException {
        // Runs up to 250 rounds of idling plus a 20 ms sleep, about 5 s. It returns null if
        // nothing arrived, otherwise the oldest answer.
        for (int i = 0; i < 250 && got.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (got.isEmpty()) Thread.sleep(20);
        }
        return got.isEmpty() ? null : got.remove(0);
    }

    String check(String json) throws InterruptedException {
        manifest = json;
        UpdateChecker.checkNow(ctx, recorder());
        return answer();
    }

    @Test public void checkNowFindsTheNewerVersionOrSaysLatest() throws Exception {
        // the installed app is versionCode 100 (AndroidManifest.xml)
        assertEquals("update 1.0.1 http://h" + APK + " notes", check(manifest(101, "1.0.1", false, 0)));
        // A version equal to or below the installed 100 counts as latest, even when marked
        // mandatory, as 99 shows.
        assertEquals("latest 1.0.0", check(manifest(100, "1.0.0", false, 0)));
        assertEquals("latest 0.9", check(manifest(99, "0.9", true, 0)));
    }

    @Test public void mandatoryOrBelowMinSupportedForcesTheUpdate() throws Exception {
        // A mandatory flag, or a minSupportedCode of 101 above the installed 100, forces the
        // update; a minSupportedCode of 100 equals the installed code and gives an ordinary offer.
        assertEquals("force 1.0.2", check(manifest(102, "1.0.2", true, 0)));
        assertEquals("force 1.0.2", check(manifest(102, "1.0.2", false, 101)));
        assertEquals("update 1.0.2 http://h" + APK + " notes", check(manifest(102, "1.0.2", false, 100)));
        // a caller that does not handle forced updates (SettingsActivity) still gets the update
        manifest = manifest(102, "1.0.2", true, 0);
        // This callback overrides only onUpdate, and a mandatory update still reaches it there.
        UpdateChecker.checkNow(ctx, new UpdateChecker.Callback() {
            @Override public void onUpdate(String v, String u, String n) { got.add("update " + v); }
        });
        assertEquals("update 1.0.2", answer());
    }

    @Test public void checkIfNeededSkipsDismissedVersionsAndRunsOncePerDay() throws Exception {
        manifest = manifest(101, "1.0.1", false, 0);
        UpdateChecker.checkIfNeeded(ctx, recorder());
        assertEquals("update 1.0.1 http://h" + APK + " notes", answer());
        // Dismissal is stored by version name here; the prompt test checks it by code 101.
        UpdateChecker.markDismissed(ctx, "1.0.1");

        int before = asked.size();
        // On the same day the check produces no callback and no request, which is confirmed
        // through the size of asked.
        UpdateChecker.checkIfNeeded(ctx, recorder());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.isEmpty());
        assertEquals("a second check the same day asks nothing", before, asked.size());

        // Sets the last check to 86,400,001 ms ago, one millisecond past a day, so checkIfNeeded
        // runs again and reports the dismissed 1.0.1 as latest; checkNow ignores the dismissal and
        // still offers it.
        ctx.getSharedPreferences(UpdateChecker.PREFS_NAME, 0).edit()
                .putLong("last_check_at", System.currentTimeMillis() - 24L * 3600 * 1000 - 1).commit();
        UpdateChecker.checkIfNeeded(ctx, recorder());
        assertEquals("latest 1.0.1", answer());
        assertEquals("update 1.0.1 http://h" + APK + " notes", check(manifest(101, "1.0.1", false, 0)));

        // a newer version than the dismissed one is offered again
        ctx.getSharedPreferences(UpdateChecker.PREFS_NAME, 0).edit().putLong("last_check_at", 0).commit();
        manifest = manifest(102, "1.0.2", false, 0);
        UpdateChecker.checkIfNeeded(ctx, recorder());
        assertEquals("update 1.0.2 http://h" + APK + " notes", answer());
    }

    @Test public void brokenManifestOrUnreadableAddressIsAnError() throws Exception {
        // A truncated object and an object without versionCode both read as bad manifest; a null
        // manifest gives the handler's 404, reported as HTTP 404; a stopped server gives an error
        // whose wording is left open.
        assertEquals("error bad manifest", check("{\"versionName\":\"1.0.1\""));
        assertEquals("error bad manifest", check("{\"versionName\":\"1.0.1\"}"));
        assertEquals("error HTTP 404", check(null));
        server.stop(0);
        String r = check(manifest(101, "1.0.1", false, 0));
        assertTrue(r, r.startsWith("error "));
    }

    String weatherLine() throws InterruptedException {
        WeatherManager.fetch(ctx, new WeatherManager.Callback() {
            @Override public void onResult(String line) { got.add(line); }
        });
        return answer();
    }

    @Test public void weatherLineForManualCityThenAutoThenNotAvailable() throws Exception {
        // The server names its own city, but the manual city's name replaces it and its
        // coordinates go into the query; 7.4 degrees shows as 7.
        weather = "{\"city\":\"深圳\",\"code\":0,\"temp\":7.4}";
        WeatherManager.setManualCity(ctx, "北京", 39.9, 116.4);
        assertEquals("北京 晴 7°C", weatherLine());
        assertTrue(asked.get(asked.size() - 1), asked.get(asked.size() - 1).endsWith("/weather?lat=39.9&lon=116.4"));
        assertEquals(39.9, WeatherManager.manualLatLng(ctx)[0], 0);

        // Auto city clears both manual values, sends no query and uses the city name from the
        // server.
        WeatherManager.setAutoCity(ctx);
        assertNull(WeatherManager.manualCityName(ctx));
        assertNull(WeatherManager.manualLatLng(ctx));
        assertEquals("深圳 晴 7°C", weatherLine());
        assertEquals("/weather", asked.get(asked.size() - 1));

        // With the server stopped, the line falls back to the not-available string.
        server.stop(0);
        assertEquals(ctx.getString(R.string.weather_na), weatherLine());
    }

    @Test public void weatherCodesReadAsTheirWords() throws Exception {
        // codes and words are parallel arrays; -2.6 rounds to -3, and code 4, with no word (0),
        // leaves only the city and temperature.
        int[] codes = {1, 2, 3, 48, 55, 63, 75, 86, 80, 95, 4};
        int[] words = {R.string.weather_partly, R.string.weather_cloudy, R.string.weather_overcast,
                R.string.weather_fog, R.string.weather_drizzle, R.string.weather_rain, R.string.weather_snow,
                R.string.weather_snow, R.string.weather_showers, R.string.weather_thunder, 0};
        for (int i = 0; i < codes.length; i++) {
            weather = "{\"city\":\"X\",\"code\":" + codes[i] + ",\"temp\":-2.6}";
            assertEquals("code " + codes[i], words[i] == 0 ? "X -3°C" : "X " + ctx.getString(words[i]) + " -3°C",
                    weatherLine());
        }
        // A reply without code and temperature counts as not available.
        weather = "{\"city\":\"X\"}";
        assertEquals(ctx.getString(R.string.weather_na), weatherLine());
    }
}
