/*
 * Wallpaper picker behind Settings and the home screen: cards for morning, dusk and night, and a
 * custom card that opens the system's image picker (the picked image is copied into the app's
 * files and kept as WPManager.customPath). A pick turns automatic switching off; the auto button
 * turns switching by time of day on and off. The current choice is marked on its card.
 */
package com.c.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Each card's selected state marks the wallpaper shown now, and the hint line names it.
 */
public class WallpaperSettingsActivity extends Activity {

    /**
     * onActivityResult acts only on results that come back with this code.
     */
    static final int REQ_PICK = 31;

    private View cardMorning, cardDusk, cardNight, cardCustom;
    private TextView tvPick;
    private Button btnAuto;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LangManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Screen.apply(this);
        setContentView(R.layout.activity_wallpaper);
        cardMorning = findViewById(R.id.cardWpMorning);
        cardDusk = findViewById(R.id.cardWpDusk);
        cardNight = findViewById(R.id.cardWpNight);
        cardCustom = findViewById(R.id.cardWpCustom);
        tvPick = findViewById(R.id.tvWpPick);
        btnAuto = findViewById(R.id.btnWpAuto);

        View.OnClickListener pick = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                // Any view other than the morning and dusk cards maps to NIGHT, so this listener
                // must stay on those three cards only.
                choose(id == R.id.cardWpMorning ? WPManager.MORNING
                        : id == R.id.cardWpDusk ? WPManager.DUSK : WPManager.NIGHT);
            }
        };
        cardMorning.setOnClickListener(pick);
        cardDusk.setOnClickListener(pick);
        cardNight.setOnClickListener(pick);
        cardCustom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickImage(); }
        });
        btnAuto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips the auto flag; refresh then marks the card for the current hour when auto
                // is on, or the stored pick when it is off.
                WPManager.setAuto(WallpaperSettingsActivity.this, !WPManager.auto(WallpaperSettingsActivity.this));
                refresh();
            }
        });
        findViewById(R.id.btnWpBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        refresh();
        // Focus starts on the morning card.
        cardMorning.requestFocus();
    }

    private void choose(int w) {
        // Auto must be off before the pick is saved, or effective() would still follow the hour
        // and refresh would mark some other card.
        WPManager.setAuto(this, false); // 手动选择时关闭自动切换
        WPManager.setWhich(this, w);
        CLog.i("wallpaper -> " + w);
        refresh();
    }

    /** 系统图片选择器；选中后在 onActivityResult 复制到 files/ */
    private void pickImage() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // If the chooser cannot be started, the exception is caught and a long toast with
            // setup_settings_missing is shown.
            startActivityForResult(Intent.createChooser(i, getString(R.string.wp_custom_hint)), REQ_PICK);
        } catch (Throwable t) {
            Toast.makeText(this, R.string.setup_settings_missing, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result leaves everything unchanged.
        if (requestCode != REQ_PICK || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        // The copy always lands in the same file name, so each new pick overwrites the last one
        // and the stored path does not change.
        File out = new File(getFilesDir(), "wallpaper_custom");
        // When the copy fails the hint text appears as a toast, and neither the stored path nor
        // the pick is changed.
        if (!copy(data.getData(), out)) {
            Toast.makeText(this, R.string.wp_custom_hint, Toast.LENGTH_LONG).show();
            return;
        }
        // The path is saved before choose, so the refresh that follows decodes the new image for
        // the thumbnail.
        WPManager.setCustomPath(this, out.getAbsolutePath());
        choose(WPManager.CUSTOM);
    }

    private boolean copy(Uri uri, File out) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            // openInputStream can return null; that counts as a failed copy.
            if (in == null) return false;
            OutputStream os = new FileOutputStream(out);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            } finally {
                // Both streams are closed in finally, so they are released even when a write
                // throws.
                os.close();
                in.close();
            }
            return true;
        } catch (Throwable t) {
            CLog.e("wallpaper copy failed", t);
            return false;
        }
    }

    /** 标出当前壁纸的卡片、自动开关和提示行 */
    private void refresh() {
        boolean auto = WPManager.auto(this);
        // Uses effective rather than the stored pick: with auto on at 18:00, byHour gives DUSK and
        // the dusk card is marked.
        int w = WPManager.effective(this);
        cardMorning.setSelected(w == WPManager.MORNING);
        cardDusk.setSelected(w == WPManager.DUSK);
        cardNight.setSelected(w == WPManager.NIGHT);
        cardCustom.setSelected(w == WPManager.CUSTOM);
        // The custom image is decoded again on every refresh; if there is none, the thumbnail
        // keeps whatever the layout set.
        Drawable custom = WPManager.drawable(this, WPManager.CUSTOM);
        if (custom != null) ((ImageView) findViewById(R.id.thumbCustom)).setImageDrawable(custom);
        btnAuto.setSelected(auto);
        btnAuto.setText((auto ? "✓ " : "") + getString(R.string.wp_auto));
        // FULL has no card here, so the hint shows just the prompt with no name after it.
        tvPick.setText(w == WPManager.FULL ? getString(R.string.wp_pick)
                : getString(R.string.wp_pick) + " · " + getString(nameRes(w)));
    }

    /**
     * NONE and any value not listed fall back to wp_none; refresh never passes FULL in.
     */
    static int nameRes(int w) {
        return w == WPManager.MORNING ? R.string.wp_morning
                : w == WPManager.NIGHT ? R.string.wp_night
                : w == WPManager.DUSK ? R.string.wp_dusk
                : w == WPManager.CUSTOM ? R.string.wp_custom : R.string.wp_none;
    }
}
