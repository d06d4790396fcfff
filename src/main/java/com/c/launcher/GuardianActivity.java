/*
 * "Core guardian" screen behind Settings: shows whether this app is the default launcher, may
 * draw over other apps and is exempt from battery optimisation, each with a button to the system
 * page that changes it, plus the version. The performance check runs PerfDiag.diagnose on a
 * worker thread and shows the score and every check (status, detail, suggestion) in a dialog.
 */
package com.c.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class GuardianActivity extends Activity {

    /**
     * Colours for show's three states: green for 1 (fine), red for 0 (needs action), grey for -1
     * (does not apply here).
     */
    private static final int OK_COLOR = 0xFF4ADE80;
    private static final int BAD_COLOR = 0xFFF87171;
    private static final int NA_COLOR = 0xFF94A3B8;

    private TextView tvDefault, tvOverlay, tvBattery;
    private Button btnFixDefault, btnFixOverlay, btnFixBattery, btnPerf;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LangManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.i("GuardianActivity onCreate");
        Screen.apply(this);
        setContentView(R.layout.activity_guardian);

        ((TextView) findViewById(R.id.tvGuardVer)).setText(getString(R.string.guardian_version, versionName()));
        tvDefault = findViewById(R.id.tvGuardDefault);
        tvOverlay = findViewById(R.id.tvGuardOverlay);
        tvBattery = findViewById(R.id.tvGuardBattery);
        btnFixDefault = findViewById(R.id.btnFixDefault);
        btnFixOverlay = findViewById(R.id.btnFixOverlay);
        btnFixBattery = findViewById(R.id.btnFixBattery);
        btnPerf = findViewById(R.id.btnPerfDiag);

        btnFixDefault.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 默认桌面设置页；没有时退到系统设置首页
                Intent i = new Intent(Settings.ACTION_HOME_SETTINGS);
                if (getPackageManager().resolveActivity(i, 0) == null) i = new Intent(Settings.ACTION_SETTINGS);
                open(i);
            }
        });
        btnFixOverlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The package: URI opens the overlay page for this app itself rather than the list
                // of all apps.
                open(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
        });
        btnFixBattery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Asks the system directly to exempt this package. If no activity accepts the
                // request, open shows the settings-missing toast instead of crashing.
                open(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
            }
        });
        btnPerf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { runPerfDiag(); }
        });
        findViewById(R.id.btnGuardBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        // The focus starts on the performance check, which is always visible, unlike the fix
        // buttons that show only for state 0.
        btnPerf.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从系统设置页回来时刷新三项状态
        refresh();
    }

    private void refresh() {
        boolean home = isDefaultLauncher();
        show(tvDefault, btnFixDefault, home ? 1 : 0,
                home ? R.string.guardian_default_ok : R.string.guardian_default_bad);

        // canDrawOverlays and isIgnoringBatteryOptimizations exist only from API 23. Below that,
        // both rows show as not applicable and their buttons stay hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            show(tvOverlay, btnFixOverlay, -1, R.string.guardian_overlay_na);
            show(tvBattery, btnFixBattery, -1, R.string.guardian_battery_na);
            return;
        }
        boolean overlay = Settings.canDrawOverlays(this);
        show(tvOverlay, btnFixOverlay, overlay ? 1 : 0,
                overlay ? R.string.guardian_overlay_ok : R.string.guardian_overlay_bad);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // If the power service is missing, the battery row shows as not applicable instead of
        // failing.
        if (pm == null) {
            show(tvBattery, btnFixBattery, -1, R.string.guardian_battery_na);
        } else {
            boolean exempt = pm.isIgnoringBatteryOptimizations(getPackageName());
            show(tvBattery, btnFixBattery, exempt ? 1 : 0,
                    exempt ? R.string.guardian_battery_ok : R.string.guardian_battery_bad);
        }
    }

    /** state: 1 正常，0 需修复（显示按钮），-1 本机不适用 */
    private static void show(TextView tv, Button fix, int state, int textRes) {
        tv.setText(textRes);
        // Example: state 0 shows red text and the fix button. State -1 shows grey text and hides
        // the button, as does state 1.
        tv.setTextColor(state == 1 ? OK_COLOR : state == 0 ? BAD_COLOR : NA_COLOR);
        fix.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
    }

    private boolean isDefaultLauncher() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY resolves what the Home key would open. With no default set, that is
        // the system chooser, whose package is not ours, so the result is false.
        ResolveInfo ri = getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return ri != null && ri.activityInfo != null
                && getPackageName().equals(ri.activityInfo.packageName);
    }

    private String versionName() {
        try {
            String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // An empty or null versionName, or a lookup failure, falls back to the app_version
            // string.
            if (v != null && v.length() > 0) return v;
        } catch (Throwable ignore) { }
        return getString(R.string.app_version);
    }

    private void open(Intent i) {
        try {
            // Catching Throwable covers an intent no activity handles and a system page that
            // refuses to start; either way the user sees a toast.
            startActivity(i);
        } catch (Throwable t) {
            Toast.makeText(this, R.string.setup_settings_missing, Toast.LENGTH_LONG).show();
        }
    }

    /** 诊断要写 1MB 文件并查询系统服务，放到后台线程，结果回主线程弹窗 */
    private void runPerfDiag() {
        // The button is disabled so a second diagnosis cannot start while one runs. It is enabled
        // again on the UI thread before the finishing check, so it never stays disabled.
        btnPerf.setEnabled(false);
        final Context app = getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                final PerfDiag.Report r = PerfDiag.diagnose(app);
                runOnUiThread(new Runnable() {
                    public void run() {
                        btnPerf.setEnabled(true);
                        if (isFinishing()) return;
                        showReport(r);
                    }
                });
            }
        }, "perf-diag").start();
    }

    private void showReport(PerfDiag.Report r) {
        CLog.i("perf diag score=" + r.score);
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.guardian_perf_score, r.score)).append("\n");
        for (PerfDiag.Check c : r.checks) {
            // Each check becomes a block like "Name  [OK]", then its detail, then "→ suggestion".
            // A null detail or suggestion simply leaves that line out.
            sb.append("\n").append(c.name).append("  [").append(getString(statusRes(c.status))).append("]\n");
            if (c.detail != null) sb.append(c.detail).append("\n");
            if (c.suggestion != null) sb.append("→ ").append(c.suggestion).append("\n");
        }
        TextView tv = new TextView(this);
        tv.setText(sb.toString());
        tv.setTextSize(15);
        // 20 dp in pixels, truncated. At density 2 that is 40 px on the sides and 20 px on the top
        // and bottom.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad / 2, pad, pad / 2);
        // The report sits in a ScrollView, so a long list of checks can scroll inside the dialog.
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);
        new AlertDialog.Builder(this)
                .setTitle(R.string.guardian_perf_result_title)
                .setView(sv)
                .setPositiveButton(R.string.guardian_perf_close, null)
                .show();
    }

    static int statusRes(int status) {
        // Any status other than the three known constants shows the "unknown" label.
        return status == PerfDiag.STATUS_OK ? R.string.guardian_perf_ok
                : status == PerfDiag.STATUS_WARN ? R.string.guardian_perf_warn
                : status == PerfDiag.STATUS_BAD ? R.string.guardian_perf_bad
                : R.string.guardian_perf_unknown;
    }
}
