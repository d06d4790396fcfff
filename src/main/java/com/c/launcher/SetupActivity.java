/*
 * Setup screen that reports whether this app is the default Home launcher and whether it may draw
 * over other apps. It offers buttons that open the matching system settings pages. refresh
 * recomputes both states and runs on every onResume, so returning from a settings page updates the
 * display. Leaving through the enter button or back marks setup as done before finishing.
 */
package com.c.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/** Guide for two things:
 *   1) making this app the default Home launcher, and
 *   2) granting "draw over other apps" so overlays can appear.
 *  Shows the live state of both and opens the system pages for any
 *  that aren't on yet. */
public class SetupActivity extends Activity {

    /**
     * These views are looked up once in onCreate. refresh and refreshOverlay null-check them.
     */
    private TextView tvState, tvHint, tvOverlayState;
    private Button btnOverlay;

    @Override
    protected void attachBaseContext(android.content.Context base) {
        super.attachBaseContext(LangManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Screen.apply(this);
        setContentView(R.layout.activity_setup);

        tvState = findViewById(R.id.tvState);
        tvHint = findViewById(R.id.tvHint);
        tvOverlayState = findViewById(R.id.tvOverlayState);
        btnOverlay = findViewById(R.id.btnOverlay);

        TextView title = findViewById(R.id.tvSetupTitle);
        // The title takes the theme's accent colour when the layout provides it.
        if (title != null) title.setTextColor(ThemeManager.current(this).accent);

        findViewById(R.id.btnHomeSettings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openHomeSettings(); }
        });
        findViewById(R.id.btnRecheck).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { refresh(); }
        });
        findViewById(R.id.btnEnter).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Record that the user was walked through setup, then leave.
                ThemeManager.markSetupDone(SetupActivity.this);
                // Setup is marked done before finishing, so it is recorded even if the activity is
                // destroyed right after.
                finish();
            }
        });
        btnOverlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openOverlaySettings(); }
        });
    }

    // Back (or system gesture) also counts as "walked through".
    @Override
    public void onBackPressed() {
        // Unlike the default behaviour, back also records setup as done before closing.
        ThemeManager.markSetupDone(this);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running refresh here updates both states after the user returns from a system settings
        // page.
        refresh();
    }

    private boolean isDefaultLauncher() {
        // With MATCH_DEFAULT_ONLY, a HOME intent resolves to the launcher the user picked as
        // default. If none is set, or it belongs to another package, the package check fails and
        // this returns false.
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo ri = getPackageManager()
                    .resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
            return ri != null && ri.activityInfo != null
                    && getPackageName().equals(ri.activityInfo.packageName);
        } catch (Throwable ignore) {
            return false;
        }
    }

    private void refresh() {
        boolean on = isDefaultLauncher();
        if (tvState != null) {
            tvState.setText(on ? R.string.setup_state_on : R.string.setup_state_off);
            // On and off states use two distinct opaque text colours, and refreshOverlay reuses
            // the same pair.
            tvState.setTextColor(on ? 0xFF4ADE80 : 0xFFF87171);
        }
        if (tvHint != null) {
            if (on) {
                tvHint.setText(R.string.setup_hint_already);
            } else if (canOpenHomeSettings()) {
                tvHint.setText(getString(R.string.setup_hint_press_home,
                        getString(R.string.app_name)));
            } else {
                tvHint.setText(R.string.setup_hint_settings);
            }
        }
        refreshOverlay();
    }

    /** True when the system has a default-Home settings page to open:
     *  API 21+ and the page actually resolves. */
    private boolean canOpenHomeSettings() {
        // The Home settings action is only tried from API 21 onward, matching openHomeSettings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
        try {
            Intent i = new Intent(Settings.ACTION_HOME_SETTINGS);
            return getPackageManager().resolveActivity(i, 0) != null;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /** "Draw over other apps" state. Below API 23 there is no runtime
     *  grant to check, so the state shows n/a and the button is hidden. */
    private void refreshOverlay() {
        if (tvOverlayState == null) return;
        // Below API 23, overlay drawing needs no runtime grant, so there is nothing to check or
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            tvOverlayState.setText(R.string.setup_overlay_na);
            tvOverlayState.setTextColor(0xFF94A3B8);
            if (btnOverlay != null) btnOverlay.setVisibility(View.GONE);
            return;
        }
        boolean granted;
        try {
            // A throwing check is treated as not granted.
            granted = Settings.canDrawOverlays(this);
        } catch (Throwable t) {
            granted = false;
        }
        tvOverlayState.setText(granted
                ? R.string.setup_overlay_on : R.string.setup_overlay_off);
        tvOverlayState.setTextColor(granted ? 0xFF4ADE80 : 0xFFF87171);
        if (btnOverlay != null) {
            // The request button shows only while permission is missing.
            btnOverlay.setVisibility(granted ? View.GONE : View.VISIBLE);
        }
    }

    private void openHomeSettings() {
        // The fallback chain is: the Home settings page if it resolves, then the general settings
        // screen, then a toast if neither can be built.
        Intent i = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Intent c = new Intent(Settings.ACTION_HOME_SETTINGS);
                if (getPackageManager().resolveActivity(c, 0) != null) i = c;
            } catch (Throwable ignore) { /* no such page */ }
        }
        if (i == null) {
            try { i = new Intent(Settings.ACTION_SETTINGS); } catch (Throwable ignore) { }
        }
        if (i == null) {
            Toast.makeText(this, R.string.setup_settings_missing, Toast.LENGTH_LONG).show();
            return;
        }
        // startActivity can still throw when no activity handles the intent, so the same "missing
        // settings" toast covers that case.
        try {
            startActivity(i);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, R.string.setup_settings_missing, Toast.LENGTH_LONG).show();
        } catch (Throwable ignore) { }
    }

    private void openOverlaySettings() {
        // This does nothing below API 23, where the button is already hidden by refreshOverlay.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            // The package URI targets this app's own entry on the overlay permission page.
            Intent i = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    android.net.Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Throwable ignore) {
            Toast.makeText(this, R.string.setup_settings_missing, Toast.LENGTH_LONG).show();
        }
    }
}
