/*
 * The phone-remote screen (home QR, player QR button). Shows the HUB's state (idle, starting,
 * running), its address and a QR of the address with the token (drawn with ZXing as MainActivity
 * draws its own) that a phone scans to open the remote page. One button starts or stops the HUB
 * and remembers the choice as prefs cdesk_remote / auto_start, which MainActivity reads; the other
 * goes back. While the HUB is starting the screen looks again every 500 ms.
 */
package com.c.launcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class RemoteActivity extends Activity {

    /**
     * Main-thread handler used only to run tick while the HUB is starting. onDestroy removes it so
     * no refresh reaches a destroyed screen.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView tvStatus, tvAddr, tvQrHint;
    private ImageView ivQr;
    private Button btnToggle;
    /**
     * Stays null until the first QR is drawn, so the first running refresh always draws one.
     */
    private String qrFor; // 二维码当前的内容，不变就不重画

    /**
     * refresh re-posts this itself while starting, which makes a 500 ms poll that ends once
     * starting turns false.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() { refresh(); }
    };

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(LangManager.wrap(base));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Orientation from settings must be requested before the layout is set.
        Screen.apply(this);
        setContentView(R.layout.activity_remote);
        tvStatus  = findViewById(R.id.tvRemoteStatus);
        tvAddr    = findViewById(R.id.tvRemoteAddr);
        tvQrHint  = findViewById(R.id.tvRemoteQrHint);
        ivQr      = findViewById(R.id.ivRemoteQr);
        btnToggle = findViewById(R.id.btnRemoteToggle);

        findViewById(R.id.btnRemoteBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        btnToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The new choice is the opposite of what the service reports, and a starting HUB
                // counts as on, so a press during start stops it.
                boolean on = !(RemoteService.isRunning() || RemoteService.isStarting());
                // commit() writes before returning, so the pref is stored before the HUB is
                // started or stopped.
                getSharedPreferences("cdesk_remote", MODE_PRIVATE).edit()
                        .putBoolean("auto_start", on).commit();
                if (on) RemoteService.start(RemoteActivity.this);
                else RemoteService.stop(RemoteActivity.this);
                // start() has already set starting (when not running), so this shows starting and
                // begins polling; stop() clears running at once, so this shows idle.
                refresh();
            }
        });
        btnToggle.requestFocus();
        refresh();
    }

    @Override protected void onResume() { super.onResume(); refresh(); }

    @Override protected void onDestroy() { ui.removeCallbacks(tick); super.onDestroy(); }

    /**
     * Each call reads RemoteService's static flags afresh, so the screen is right however the HUB
     * was started or stopped. Calls come from onCreate, onResume, the button and the tick.
     */
    private void refresh() {
        // Drop any pending tick first so calls from onResume, the button and the tick itself never
        // stack into several polls.
        ui.removeCallbacks(tick);
        boolean running = RemoteService.isRunning(), starting = RemoteService.isStarting();
        tvStatus.setText(running ? R.string.remote_running
                : starting ? R.string.remote_starting : R.string.remote_idle);
        btnToggle.setText(running || starting ? R.string.remote_stop : R.string.remote_start);
        if (starting) ui.postDelayed(tick, 500);
        // Idle or starting there is no address yet; INVISIBLE hides the QR but keeps its space, so
        // the layout does not jump.
        if (!running) {
            tvAddr.setText("");
            ivQr.setVisibility(View.INVISIBLE);
            tvQrHint.setVisibility(View.INVISIBLE);
            return;
        }
        tvAddr.setText(RemoteService.url());
        String full = RemoteService.url() + "/?k=" + RemoteService.token();
        // A restarted HUB gets a new port and token, so the content changes and the QR is redrawn.
        if (!full.equals(qrFor)) {
            try {
                ivQr.setImageBitmap(qr(full));
                qrFor = full;
            } catch (Throwable e) {
                // 画不出二维码时只显示地址
                CLog.e("remote qr", e);
                // Returning before the QR views are made visible leaves only the address; qrFor is
                // not updated, so the next refresh tries again.
                return;
            }
        }
        ivQr.setVisibility(View.VISIBLE);
        tvQrHint.setVisibility(View.VISIBLE);
    }

    private static Bitmap qr(String text) throws Exception {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400, hints);
        // Size is taken from the matrix rather than assumed to be 400.
        int size = m.getWidth();
        int[] px = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Row-major index y * size + x, as setPixels with stride size expects; set modules
                // are drawn dark, the rest white.
                px[y * size + x] = m.get(x, y) ? 0xFF11131B : 0xFFFFFFFF;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bmp.setPixels(px, 0, size, 0, 0, size, size);
        return bmp;
    }
}
