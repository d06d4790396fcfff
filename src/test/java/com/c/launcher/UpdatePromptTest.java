/*
 * Robolectric tests of the update prompt dialog against a local HTTP server that serves a manifest
 * and a 40,000-byte package. Each test builds a bare Activity, starts the server on a free port
 * and points update_url at it. It then clicks the dialog's buttons and uses idleUntil to wait for
 * background work to post back. The package handler records the cdesk_status down flag at the
 * moment it serves the file, which is how the tests see the download icon go on and then off.
 */
package com.c.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.c.launcher.update.UpdateChecker;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The update prompt: "later" dismisses the version, "update now" downloads with the download icon
 * on and hands the file to the installer, a forced prompt cannot be dismissed.
 * (Needs MainActivity.showDownloadBadge, so it compiles once MainActivity does.)
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {

    /**
     * 40,000 zero bytes; only the length of the saved file is compared.
     */
    static final byte[] APK = new byte[40000];
    HttpServer server;
    String base;
    /**
     * Written on the server's thread and read on the test thread, hence the concurrent list; it
     * gets one entry per package request.
     */
    final List<String> badge = new CopyOnWriteArrayList<>();
    Activity a;

    @Before public void up() throws Exception {
        a = Robolectric.buildActivity(Activity.class).setup().get();
        // Port 0 lets the system pick a free port, which is read back into base after start. The
        // handlers read base only when a request arrives, by which time it is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.json", ex -> send(ex, ("{\"versionCode\":101,\"versionName\":\"1.0.1\",\"url\":\""
                + base + "/cdesk.apk\",\"releaseNotes\":\"新功能说明\"}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/cdesk.apk", ex -> {
            // the home screen's download icon flag while the file is being served
            badge.add("" + a.getSharedPreferences("cdesk_status", 0).getInt("down", 0));
            send(ex, APK);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        a.getSharedPreferences("cdesk_settings", 0).edit().putString("update_url", base + "/update.json").commit();
    }

    @After public void down() { server.stop(0); }

    static void send(com.sun.net.httpserver.HttpExchange ex, byte[] b) throws java.io.IOException {
        // Sends the exact length before the body, so the client reads a complete fixed-size
        // response.
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 x 20 ms, about 5 s, then idles once more so work posted after the
        // condition turned true also runs. On timeout it returns silently and leaves the failure
        // to the asserts.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void laterDismissesTheVersionChecked() throws Exception {
        final String[] found = new String[3];
        // Only onUpdate is overridden. versionCode 101 is newer than the installed app, so found
        // receives the name, URL and notes.
        UpdateChecker.checkNow(a, new UpdateChecker.Callback() {
            @Override public void onUpdate(String v, String u, String n) { found[0] = v; found[1] = u; found[2] = n; }
        });
        idleUntil(() -> found[0] != null);
        UpdatePrompt.show(a, found[0], found[1], found[2], false);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String msg = shadowOf(d).getMessage().toString();
        assertTrue(msg, msg.contains("1.0.1") && msg.contains("新功能说明"));
        // The negative button is "later": it closes the dialog and records versionCode 101 as
        // dismissed.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertTrue(UpdateChecker.isDismissed(a, 101));
    }

    @Test public void forcedPromptDownloadsAndHandsTheApkToTheInstaller() throws Exception {
        UpdatePrompt.show(a, "1.0.2", base + "/cdesk.apk", "必须更新", true);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A forced prompt cannot be cancelled and hides its "later" button.
        assertFalse(shadowOf(d).isCancelable());
        assertNotEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("com.c.launcher.fileprovider", i.getData().getAuthority());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File f = new File(a.getCacheDir(), i.getData().getLastPathSegment());
        assertEquals(APK.length, Files.readAllBytes(f.toPath()).length);
        // Exactly one download happened, and the flag read 1 while the file was served; afterwards
        // it is back to 0 and the forced dialog stays open.
        assertEquals("[1]", badge.toString());
        assertEquals(0, a.getSharedPreferences("cdesk_status", 0).getInt("down", 1));
        assertTrue("a forced prompt stays up", d.isShowing());
    }

    @Test public void failedDownloadSaysSoAndCanBeRetried() throws Exception {
        // No context serves /missing.apk, so HttpServer answers 404 and the download fails.
        UpdatePrompt.show(a, "1.0.1", base + "/missing.apk", "", false);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String failed = a.getString(R.string.update_download_failed);
        idleUntil(() -> shadowOf(d).getMessage().toString().contains(failed));
        assertTrue(shadowOf(d).getMessage().toString().contains(failed));
        // After the failure the install button stays enabled for a retry, no installer is started
        // and the download flag is cleared.
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, a.getSharedPreferences("cdesk_status", 0).getInt("down", 1));
    }
}
