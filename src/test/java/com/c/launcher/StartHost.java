/*
 * The program's start on this machine (tools/start.sh runs it; not a test, so surefire's normal run
 * leaves it out): Robolectric builds the App, MainActivity is started from the launcher intent on
 * a TV-sized screen, the services it asks for are run as Android would run them, the program runs
 * for a few seconds (-Dstart.seconds), then the screen (with any dialog over it) is written to
 * <build folder>/start/home.png and the picture's path and the HUB's address are printed.
 */
package com.c.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {

    private static final String STUB = "http://127.0.0.1:8900";

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();   // App, with its onCreate run
        // a TV box on which the speed overlay is allowed, its weather and update addresses set to
        // the stub server (tools/start.sh starts it on 127.0.0.1:8900)
        ShadowSettings.setCanDrawOverlays(true);
        app.getSharedPreferences("cdesk_settings", Context.MODE_PRIVATE).edit()
                .putString("weather_url", STUB + "/weather")
                .putString("update_url", STUB + "/update.json").commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(Long.getLong("start.seconds", 5));
        boolean told = false;
        while (System.nanoTime() < end) {
            startServices(app);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            String hub = RemoteService.url();
            if (!told && RemoteService.isRunning() && hub != null) {
                told = true;
                String k = "/?k=" + RemoteService.token();
                System.out.println("HUB: " + hub + k + "  (on this machine, while it runs: http://127.0.0.1"
                        + hub.substring(hub.lastIndexOf(':')) + k + ")");
            }
        }
        File png = new File(System.getProperty("buildDir", "target"), "start/home.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        draw(home).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: " + png);
        if (!told) System.out.println("HUB: not running");
    }

    /** Runs each service the app asked for, as Android would. */
    @SuppressWarnings("unchecked")
    private static void startServices(Application app) throws Exception {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            Robolectric.buildService(c, i).create().startCommand(0, 1);
            System.out.println("started " + c.getSimpleName());
        }
    }

    /** The activity's window and, dimmed behind it, a dialog showing over it. */
    private static Bitmap draw(Activity a) {
        int w = a.getResources().getDisplayMetrics().widthPixels;
        int h = a.getResources().getDisplayMetrics().heightPixels;
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        root.draw(cv);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            cv.drawColor(0x99000000);
            cv.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(cv);
        }
        return bmp;
    }
}
