/*
 * Settings screen that themes a fixed set of buttons and wires each one to a preference toggle, a
 * sub-activity or a dialog. Feature buttons read their current state when the screen is built. On
 * click they re-read that state before flipping it, so labels track what is actually stored.
 * Player options live in an in-code dialog whose toggles write straight into the "cdesk_settings"
 * preferences. The same button array drives theming and D-pad navigation, and key-down events get
 * a focus-rescue pass before normal dispatch.
 */
package com.c.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.c.launcher.update.UpdateChecker;

/** Feature switches + basic info. */
public class SettingsActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context here lets the chosen language apply to every resource this
        // activity loads, including strings read in onCreate.
        super.attachBaseContext(LangManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.i("SettingsActivity onCreate");
        Screen.apply(this);
        setContentView(R.layout.activity_settings);

        // The palette is read once and reused for the title, the version line and every button in
        // the array below.
        final ThemeManager.Palette p = ThemeManager.current(this);
        WPManager.applyToRoot(this, findViewById(R.id.scrollSettings));
        ((TextView) findViewById(R.id.tvSetTitle)).setTextColor(p.fg);
        TextView ver = findViewById(R.id.tvSetVersion);
        ver.setText("v" + getString(R.string.app_version));
        ver.setTextColor(p.dim);
        final Button btnFilter = findViewById(R.id.btnSetFilter);
        final Button btnWall   = findViewById(R.id.btnSetWallpaper);
        final Button btnOrient = findViewById(R.id.btnSetOrient);
        final Button btnLang   = findViewById(R.id.btnSetLang);
        final Button btnPlayer = findViewById(R.id.btnSetPlayer);
        final Button btnInput  = findViewById(R.id.btnSetInput);
        Button btnUpdate = findViewById(R.id.btnSetUpdate);
        Button btnDisc   = findViewById(R.id.btnSetDisclaimer);
        Button btnCore   = findViewById(R.id.btnSetCore);
        final Button btnLog     = findViewById(R.id.btnSetLog);
        final Button btnCleanup = findViewById(R.id.btnSetCleanup);
        final Button btnBack   = findViewById(R.id.btnSetBack);
        // This array feeds both the styling loop and TvNav.dockable. Its order is the order handed
        // to the navigation helper.
        final Button[] all = {btnFilter, btnCore, btnWall, btnOrient,
                btnLang, btnPlayer, btnInput, btnUpdate, btnDisc,
                btnLog, btnCleanup, btnBack};
        for (int i = 0; i < all.length; i++) {
            // Null entries are skipped here. Buttons used later without a null check (filter,
            // wallpaper, orientation, language, player, update, core, disclaimer, back) must exist
            // in the layout.
            if (all[i] != null) ThemeManager.styleButton(all[i], p);
        }
        if (btnInput != null) btnInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showInputDevices(); } });
        CLog.i("input devices: " + InputDevices.summary());

        // The label reflects the stored filter state at build time.
        btnFilter.setText(ContentFilter.enabled(this)
                ? R.string.settings_filter_on : R.string.settings_filter_off);
        btnFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The state is re-read on each click rather than captured. Repeated taps therefore
                // alternate correctly even if something else changed the setting.
                boolean next = !ContentFilter.enabled(SettingsActivity.this);
                ContentFilter.setEnabled(SettingsActivity.this, next);
                btnFilter.setText(next ? R.string.settings_filter_on
                        : R.string.settings_filter_off);
            }
        });

        btnWall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this,
                        WallpaperSettingsActivity.class));
            }
        });

        btnOrient.setText(orientLabel(Screen.desktopOrient(this)));
        btnOrient.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cycle is 0 → 1 → 2 → 0. Any other stored value, for example 5, goes to 0 on
                // the next tap.
                int cur = Screen.desktopOrient(SettingsActivity.this);
                // 0 = auto, 1 = landscape, 2 = portrait
                int next = (cur == 0) ? 1
                        : (cur == 1) ? 2 : 0;
                Screen.setDesktopOrient(SettingsActivity.this, next);
                // The orientation is applied to this activity immediately, not only saved for the
                // desktop.
                Screen.applyOrientation(SettingsActivity.this);
                btnOrient.setText(orientLabel(next));
                CLog.i("desktop orient -> " + next);
            }
        });

        btnLang.setText(LangManager.label(this));
        btnLang.setOnClickListener(new View.OnClickListener() {
            // Only the language cycle is triggered here. The button text is set once at creation
            // from LangManager.label.
            public void onClick(View v) { LangManager.cycle(SettingsActivity.this); }
        });

        btnPlayer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showPlayerSettings(); }
        });

        // Manual update check; a failure shows its reason.
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The "checking" toast shows before the asynchronous check, so the user sees
                // feedback while it runs.
                Toast.makeText(SettingsActivity.this, R.string.update_checking,
                        Toast.LENGTH_SHORT).show();
                UpdateChecker.checkNow(SettingsActivity.this,
                        new UpdateChecker.Callback() {
                    public void onUpdate(String verName, String downloadUrl, String changelog) {
                        Toast.makeText(SettingsActivity.this,
                                getString(R.string.update_found, verName),
                                Toast.LENGTH_LONG).show();
                        UpdatePrompt.show(SettingsActivity.this, verName, downloadUrl, changelog, false);
                    }
                    public void onLatest(String remoteVer) {
                        String msg = getString(R.string.update_latest);
                        // The remote version is appended in parentheses only when it is non-empty,
                        // e.g. "… (1.2.3)".
                        if (remoteVer != null && remoteVer.length() > 0) {
                            msg += " (" + remoteVer + ")";
                        }
                        Toast.makeText(SettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                    public void onError(String reason) {
                        Toast.makeText(SettingsActivity.this,
                                getString(R.string.update_failed, reason),
                                Toast.LENGTH_LONG).show();
                        // Failures are both shown for the long toast duration and logged with
                        // their reason.
                        CLog.i("update check failed: " + reason);
                    }
                });
            }
        });

        btnCore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this,
                        GuardianActivity.class));
            }
        });

        btnDisc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this,
                        DisclaimerActivity.class));
            }
        });

        if (btnLog != null) btnLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, LogViewActivity.class));
            }
        });
        if (btnCleanup != null) btnCleanup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, CleanupActivity.class));
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });

        // D-pad navigation across the buttons.
        TvNav.dockable(this, null, all, null);

        // Seed the initial D-pad focus on the filter button when nothing
        // has focus yet.
        btnFilter.post(new Runnable() { public void run() {
            // Posting delays this until after the current layout pass. Focus is only seeded when
            // nothing already holds it, so a focus restored by the framework is kept.
            if (getCurrentFocus() == null) btnFilter.requestFocus();
        }});
    }

    /** Logs the focused view on every ENTER / DPAD_CENTER key-down. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Only key-down events are examined. rescueKey gets the filter button as a fallback focus
        // target, and when it handles the key the event is consumed and not dispatched further.
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            if (TvNav.rescueKey(this, e, findViewById(R.id.btnSetFilter))) return true;
            int k = e.getKeyCode();
            if (k == KeyEvent.KEYCODE_DPAD_CENTER
                    || k == KeyEvent.KEYCODE_ENTER) {
                View f = getCurrentFocus();
                // Logs the focused view's numeric id, or "none", to trace which button an ENTER
                // press reached.
                CLog.i("settings ENTER focus=" + (f == null ? "none" : Integer.toString(f.getId())));
            }
        }
        // All other events, and key-downs not consumed above, follow the normal dispatch path.
        return super.dispatchKeyEvent(e);
    }

    /**
     * Every player option reads and writes this one preferences file. Click handlers call this
     * again instead of holding the instance.
     */
    private android.content.SharedPreferences cfg() {
        return getSharedPreferences("cdesk_settings", Context.MODE_PRIVATE);
    }

    /** Player options dialog: control bar, skip intro/outro, seek step,
     *  portrait mode, disk cache and cache size. */
    private void showPlayerSettings() {
        // p is only used for the initial labels; click handlers re-read through cfg().
        final android.content.SharedPreferences p = cfg();
        final android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(this).create();
        final android.widget.LinearLayout box =
                new android.widget.LinearLayout(this);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        // 20dp padding around the toggles.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        // The padding is 20 dp in pixels: at density 2.0 that is 40 px on each side.
        box.setPadding(pad, pad, pad, pad);

        // One row per pref. Toggles label themselves with the current
        // state.
        final Button barBtn = mkToggle(box,
                p.getBoolean("player_show_bar", true)
                        ? R.string.player_bar_on : R.string.player_bar_off);
        barBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Defaults must match the initial-label read above (true here), or the first tap
                // would write the same value the label already shows.
                boolean next = !cfg().getBoolean("player_show_bar", true);
                // commit writes synchronously, so the new value is stored before the label
                // changes.
                cfg().edit().putBoolean("player_show_bar", next).commit();
                barBtn.setText(next ? R.string.player_bar_on : R.string.player_bar_off);
            }
        });

        final Button headBtn = mkToggle(box,
                p.getBoolean("player_skip_head", true)
                        ? R.string.player_head_on : R.string.player_head_off);
        headBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean next = !cfg().getBoolean("player_skip_head", true);
                cfg().edit().putBoolean("player_skip_head", next).commit();
                headBtn.setText(next ? R.string.player_head_on : R.string.player_head_off);
            }
        });

        final Button tailBtn = mkToggle(box,
                p.getBoolean("player_skip_tail", false)
                        ? R.string.player_tail_on : R.string.player_tail_off);
        tailBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The skip-tail option defaults to off, unlike the bar and skip-head options.
                boolean next = !cfg().getBoolean("player_skip_tail", false);
                cfg().edit().putBoolean("player_skip_tail", next).commit();
                tailBtn.setText(next ? R.string.player_tail_on : R.string.player_tail_off);
            }
        });

        final Button stepBtn = mkToggle(box,
                stepLabel(cfg().getInt("player_seek_step", 30)));
        stepBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int cur = cfg().getInt("player_seek_step", 30);
                // The cycle is 30 → 60 → 10 → 30 seconds. A value outside those three, e.g. 45,
                // resets to 30.
                int next = cur == 30 ? 60 : cur == 60 ? 10 : 30;
                cfg().edit().putInt("player_seek_step", next).commit();
                stepBtn.setText(stepLabel(next));
            }
        });

        final Button porBtn = mkToggle(box,
                p.getBoolean("player_portrait", false)
                        ? R.string.player_por_on : R.string.player_por_off);
        porBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean next = !cfg().getBoolean("player_portrait", false);
                cfg().edit().putBoolean("player_portrait", next).commit();
                porBtn.setText(next ? R.string.player_por_on : R.string.player_por_off);
            }
        });

        // Disk cache: on by default; turning it off clears the cached
        // files. The size button cycles 128 → 256 → 512 → 1024 MB.
        final Button cacheBtn = mkToggle(box,
                p.getBoolean("player_disk_cache", true)
                        ? R.string.player_cache_on : R.string.player_cache_off);
        cacheBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean next = !cfg().getBoolean("player_disk_cache", true);
                cfg().edit().putBoolean("player_disk_cache", next).commit();
                cacheBtn.setText(next ? R.string.player_cache_on : R.string.player_cache_off);
                // Cached files are cleared only when the cache is turned off. Turning it back on
                // starts empty.
                if (!next) DiskCache.clear(SettingsActivity.this);
            }
        });

        final Button cacheSizeBtn = mkToggle(box,
                cacheSizeLabel(cfg().getInt("player_cache_mb", 256)));
        cacheSizeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int cur = cfg().getInt("player_cache_mb", 256);
                // The cycle is 128 → 256 → 512 → 1024 → 128 MB. An unexpected stored size such as
                // 300 resets to 128.
                int next = cur == 128 ? 256
                        : cur == 256 ? 512 : cur == 512 ? 1024 : 128;
                cfg().edit().putInt("player_cache_mb", next).commit();
                cacheSizeBtn.setText(cacheSizeLabel(next));
            }
        });

        dlg.setView(box);
        // The dialog has no buttons; it is dismissed by back or touching outside, and every change
        // is already saved.
        dlg.show();
    }

    private String stepLabel(int s) {
        // Any value other than 30 or 60 is labelled as the 10-second step.
        return getString(s == 30 ? R.string.player_step_30
                : s == 60 ? R.string.player_step_60 : R.string.player_step_10);
    }
    private String cacheSizeLabel(int mb) {
        // The size in MB fills the placeholder of the formatted string resource.
        return getString(R.string.player_cache_mb_label, mb);
    }

    /** Reflects the orientation preference in the button label; tap again
     *  to cycle Auto → Landscape → Portrait. */
    private String orientLabel(int mode) {
        // 0 maps to auto and 2 to portrait. Every other value, including 1, shows the landscape
        // label.
        return getString(mode == 0 ? R.string.settings_orient_auto :
                mode == 2 ? R.string.settings_orient_portrait :
                R.string.settings_orient_landscape);
    }

    /** Dialog listing the attached input devices and the key mapping. */
    private void showInputDevices() {
        // Device list and key mapping are joined into one scrollable block.
        String text = InputDevices.describe() + "\n" + KeyMap.describe();
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(12);
        int pad = 16;
        // The padding values are raw pixels: 24 px left and right, 16 px top and bottom.
        tv.setPadding(pad * 3 / 2, pad, pad * 3 / 2, pad);
        // Selectable text lets the user copy the device and key-map details.
        tv.setTextIsSelectable(true);
        sv.addView(tv);
        // The OK button has no listener; it only dismisses the dialog.
        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.settings_input_devices)
                .setView(sv)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Adds a themed full-width, wrap-content-height button with a top
     *  margin to the box. */
    private Button mkToggle(android.widget.LinearLayout box, String label) {
        // This overload takes an already formatted label (step and cache size). The int overload
        // below takes a string resource.
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        ThemeManager.styleButton(b, ThemeManager.current(this));
        android.widget.LinearLayout.LayoutParams lp =
                new android.widget.LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 12 margin is in raw pixels, not dp, so spacing shrinks on denser screens.
        lp.topMargin = 12;
        box.addView(b, lp);
        return b;
    }

    /**
     * Same construction as the String overload, but the label comes from a resource id.
     */
    private Button mkToggle(android.widget.LinearLayout box, int labelRes) {
        Button b = new Button(this);
        b.setText(labelRes);
        b.setAllCaps(false);
        ThemeManager.styleButton(b, ThemeManager.current(this));
        android.widget.LinearLayout.LayoutParams lp =
                new android.widget.LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 12;
        box.addView(b, lp);
        return b;
    }
}
