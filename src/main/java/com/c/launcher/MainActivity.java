/*
 * Runs the launcher's full-screen home screen, which shows a clock, a wallpaper or theme gradient,
 * and a single GridView. That grid is re-pointed between AppAdapter and MediaAdapter to show three
 * looping pages: recent apps, all apps and media cards. onCreate binds the views and listeners,
 * starts the one-second clock loop, the update and license checks and the local HUB service.
 * onResume reloads the app list, rebuilds the current page through applyPage and refreshes the QR
 * code and the status icons. The shared field page decides how key presses, grid clicks and
 * touch-focus recovery behave. Recent launches are stored as a comma-separated package list that
 * recentItems replays in order.
 */
package com.c.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.c.launcher.update.UpdateChecker;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 桌面主界面。
 * 三分页：① 最近  ② 应用  ③ 多媒体。
 */
public class MainActivity extends Activity {

    // ===== 皮肤 =====
    private View bgTop, bgBottom, dock;
    private ImageView ivWallpaper;
    /**
     * tvBadge is shared by three writers: the theme name from applyPalette, the update notice from
     * the UpdateChecker callbacks, and a colour chosen by wallpaper brightness.
     */
    private TextView tvClock, tvDate, tvWeather, tvBadge;
    // 下载/上传状态图标：没有状态时隐藏。
    private ImageView ivStatusDown, ivStatusUp;
    private Button btnPalette, btnLang, btnTransfer, btnDonate;

    // ===== 分页 =====
    private int page = PAGE_RECENT;
    private Button btnPagePrev, btnPageNext;
    private TextView tvPageTitle, tvPageDots, tvPageHint;
    // 本机 HUB 的二维码入口（地址 + 口令）
    private ImageView ivHubQr;
    /**
     * Holds the last string that was encoded into the QR bitmap, so refreshHubQr can skip encoding
     * again when neither the address nor the token has changed.
     */
    private String hubQrUrl;

    // 底部迷你播放条的监听
    private MusicKernel.Listener miniListener;
    /**
     * Both listeners are kept in fields so that onDestroy can unregister exactly the instances
     * that wireMiniPlaybar added to MusicKernel.
     */
    private MusicKernel.ModeListener miniModeListener;

    // ===== 内容 =====
    private GridView gridApps;
    private AppAdapter adapter;
    private MediaAdapter mediaAdapter;
    /**
     * Starts at 6 and is recalculated by fitContentLayout on every onCreate and onResume, always
     * clamped to the range 3 to 6.
     */
    private int appCols = APP_COLS;

    /**
     * Starts at -99, a value LangManager.index is not expected to return; applyPalette overwrites
     * it with the current language index each time it runs.
     */
    private int lastLang = -99;

    /**
     * Main-thread handler shared by the clock loop, the QR refresh ticks and the weather
     * callbacks, so that each of them touches views on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    // 当前背景渐变色（用于主题切换动画的起点）
    private int curBgTop, curBgBottom;
    /**
     * Re-posts itself every 1000 ms after updating the text, which forms an endless loop;
     * onDestroy removes it so the loop stops with the activity.
     */
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            updateClock();
            ui.postDelayed(this, 1000);
        }
    };
    /**
     * One-shot refresh with no re-post; each caller schedules it separately, at 600 ms and 2000 ms
     * after onCreate and 400 ms after each onResume.
     */
    private final Runnable hubQrTick = new Runnable() {
        @Override public void run() {
            refreshHubQr();
        }
    };
    /**
     * Request codes are distinct, so onRequestPermissionsResult can tell the notification request
     * apart from the overlay settings screen.
     */
    private static final int REQ_OVERLAY = 2001;
    private static final int REQ_NOTIFICATION = 2002;

    // 分页常量：0=最近 1=应用 2=多媒体
    private static final int PAGE_RECENT = 0;
    private static final int PAGE_APPS = 1;
    private static final int PAGE_MEDIA = 2;
    /**
     * Both switchPage and applyPage use this value as the modulus that makes page indices wrap
     * around.
     */
    private static final int PAGE_COUNT = 3;
    private static final int APP_COLS = 6;
    // 最近应用最多保留 12 个（最近打开的在前）
    private static final int RECENT_MAX = 12;
    /**
     * The recent list is kept in its own preferences file, separate from cdesk_core, as one
     * comma-joined string under KEY_RECENT.
     */
    private static final String PREFS_RECENT = "cdesk_recent";
    private static final String KEY_RECENT = "pkg_list";

    /**
     * The locale wrapping has to happen here, before any resources are resolved, so every
     * getString in this activity uses the language the user picked.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // 按用户选择的界面语言重新包装上下文
        super.attachBaseContext(LangManager.wrap(newBase));
    }

    /**
     * The order matters: the screen and window flags are set before setContentView, the layout is
     * fitted before the grid gets its column count, and the adapters exist before applyPalette and
     * the listeners use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.init(this);
        CLog.i("onCreate start, sdk=" + Build.VERSION.SDK_INT);
        PerfDiag.markStart(this);
        // Screen.apply and the fullscreen flag both run before setContentView, so the layout is
        // inflated into the final window configuration.
        Screen.apply(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // 按真实屏宽给右侧底栏留位，并按可用宽度重算应用列数
        fitContentLayout();

        // 恢复上次停留页
        int lastPage = getSharedPreferences("cdesk_core", MODE_PRIVATE).getInt("page_last", PAGE_RECENT);
        // Rejects a stored page outside 0 to 2, for example from corrupted preferences, by falling
        // back to the recent page instead of indexing past the three pages.
        if (lastPage < PAGE_RECENT || lastPage >= PAGE_COUNT) lastPage = PAGE_RECENT;
        page = lastPage;

        ivWallpaper = findViewById(R.id.ivWallpaper);
        ivStatusDown = findViewById(R.id.ivStatusDown);
        ivStatusUp = findViewById(R.id.ivStatusUp);
        // Both status icons start hidden; onResume sets their real visibility from the
        // cdesk_status flags.
        if (ivStatusDown != null) ivStatusDown.setVisibility(View.GONE);
        if (ivStatusUp != null) ivStatusUp.setVisibility(View.GONE);

        // 版本号：读实际包版本，长按进日志页
        TextView tvVersion = findViewById(R.id.tvVersion);
        if (tvVersion != null) {
            try {
                // If the package lookup fails, the exception is swallowed and the view keeps
                // whatever text the layout gave it; the long-press listener is still attached.
                tvVersion.setText("b" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (Exception e) {
            }
            tvVersion.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    startActivity(new Intent(MainActivity.this, LogViewActivity.class));
                    return true;
                }
            });
        }
        bgTop = findViewById(R.id.bgTop);
        bgBottom = findViewById(R.id.bgBottom);
        dock = findViewById(R.id.dock);
        tvClock = findViewById(R.id.tvClock);
        tvDate = findViewById(R.id.tvDate);
        tvWeather = findViewById(R.id.tvWeather);
        tvBadge = findViewById(R.id.tvBadge);

        // 顶部滚动条：启用跑马灯（需 setSelected(true) 才滚动）
        TextView tvTicker = findViewById(R.id.tvTicker);
        if (tvTicker != null) {
            tvTicker.setSelected(true);
            tvTicker.setFocusable(false);
            tvTicker.setFocusableInTouchMode(false);
        }

        btnPalette = findViewById(R.id.btnPalette);
        btnLang = findViewById(R.id.btnLang);
        btnTransfer = findViewById(R.id.btnTransfer);
        btnDonate = findViewById(R.id.btnDonate);
        gridApps = findViewById(R.id.gridApps);

        // 底部迷你播放条：暂停/停止/上/下/播放模式
        wireMiniPlaybar();

        // 检查新版本：有新版时在角标提示，点按打开下载地址
        UpdateChecker.checkIfNeeded(this, new UpdateChecker.Callback() {
            @Override public void onLatest(String cur) {}
            // A normal update only recolours the badge and makes it clickable. Tapping it opens
            // the returned URL in a viewer, and the click silently does nothing if no app can
            // handle it.
            @Override public void onUpdate(final String ver, final String url, String notes) {
                if (tvBadge != null) {
                    tvBadge.setText(getString(R.string.update_found, ver));
                    tvBadge.setTextColor(ThemeManager.ACCENT2);
                    tvBadge.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (Exception ignored) {}
                        }
                    });
                }
            }
            // A forced update leaves the badge without a click handler and instead calls
            // UpdatePrompt.show with the final argument set to true.
            @Override public void onForceUpdate(final String ver, final String url, String notes) {
                if (tvBadge != null) {
                    tvBadge.setText(getString(R.string.update_found, ver));
                    tvBadge.setTextColor(ThemeManager.ACCENT2);
                }
                CLog.i("force update required: " + ver);
                UpdatePrompt.show(MainActivity.this, ver, url, notes, true);
            }
        });

        // 授权校验：拒绝则提示并退出
        LicenseCheck.ensure(this, new LicenseCheck.Callback() {
            // Only a successful license gets the signature self-check, and its result is written
            // to the log only.
            @Override public void onLicensed(String cid, String scope) {
                CLog.i("license ok: cid=" + cid + " scope=" + scope);
                // 签名自校验（仅记日志，不阻断）
                if (!SelfCheck.isOfficial(MainActivity.this)) CLog.e("unofficial signature: package was modified or re-signed");
            }
            // Denial does not return early; the activity stays up until the user presses the
            // dialog's only button.
            @Override public void onDenied(String reason) {
                CLog.e("license denied: " + reason);
                // Because the dialog is not cancelable and its one button calls finish, the user
                // cannot dismiss it with back or an outside tap and keep using the desktop.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.license_denied_title)
                        .setMessage(getString(R.string.license_denied_msg, reason))
                        .setCancelable(false)
                        .setPositiveButton(R.string.license_exit,
                                new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface d, int w) { finish(); }
                                })
                        .show();
            }
        });

        btnPagePrev = findViewById(R.id.btnPagePrev);
        btnPageNext = findViewById(R.id.btnPageNext);
        tvPageTitle = findViewById(R.id.tvPageTitle);
        tvPageDots = findViewById(R.id.tvPageDots);
        tvPageHint = findViewById(R.id.tvPageHint);
        ivHubQr = findViewById(R.id.ivHubQr);
        // The QR image is made non-focusable so D-pad navigation skips it, but a touch tap still
        // opens RemoteActivity.
        if (ivHubQr != null) {
            ivHubQr.setFocusable(false);
            ivHubQr.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, RemoteActivity.class));
                }
            });
        }
        // 自动拉起本机 HUB，并延时刷新二维码
        ensureHubRunning();
        // The first refresh may find the service still starting and hide the QR; the second one at
        // 2000 ms gives it another chance.
        ui.postDelayed(hubQrTick, 600);
        ui.postDelayed(hubQrTick, 2000); // 二次刷新，等服务起好

        // Both adapters are created once and reused; applyPage only swaps which one the grid
        // points to and never recreates them.
        adapter = new AppAdapter(this);
        mediaAdapter = new MediaAdapter(this);
        // The card-click path and the grid item-click path below map the same type strings to the
        // same activities, with video and any unknown type both going to VodHomeActivity.
        mediaAdapter.setOnCardClick(new MediaAdapter.OnCardClick() {
            @Override public void onCardClick(int pos, String type) {
                Class<?> target;
                // 按卡片类型映射目标页
                if ("settings".equals(type)) {
                    target = SettingsActivity.class;
                } else if ("live".equals(type)) {
                    target = LiveHomeActivity.class;
                } else if ("audio".equals(type)) {
                    target = MusicHomeActivity.class;
                } else if ("radio".equals(type)) {
                    target = RadioHomeActivity.class;
                } else if ("library".equals(type)) {
                    target = LibraryActivity.class;
                } else {
                    // video 及未知类型
                    target = VodHomeActivity.class;
                }
                CLog.i("open shell " + target.getSimpleName());
                startActivity(new Intent(MainActivity.this, target));
            }
        });
        // The app adapter is attached first as a placeholder; applyPage in onResume swaps in the
        // right adapter for the restored page.
        gridApps.setAdapter(adapter);
        adapter.setOnCardClick(new AppAdapter.OnCardClick() {
            @Override public void onAppClick(int position) {
                // Guarded by the page check so that a card click while AppAdapter is showing the
                // recent page does not launch through this path.
                if (page == PAGE_APPS) launchApp(adapter.getItem(position));
            }
        });

        // 初始皮肤
        ThemeManager.Palette p = ThemeManager.current(this);
        // Seeds curBgTop and curBgBottom so that the first animated theme switch has a start
        // colour; with the old values at zero it would fade from transparent.
        curBgTop = p.bgTop; curBgBottom = p.bgBottom;
        applyPalette(p, false);

        btnPalette.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 单击：切到下一张壁纸
                cycleWallpaper();
            }
        });
        btnPalette.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // 长按：进壁纸设置
                startActivity(new Intent(MainActivity.this, WallpaperSettingsActivity.class));
                return true;
            }
        });
        btnLang.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                LangManager.cycle(MainActivity.this);
            }
        });
        // 设置入口
        Button btnSettings = findViewById(R.id.btnSettings);
        if (btnSettings != null) btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
        btnTransfer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openTransfer(); }
        });
        btnDonate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, DonateActivity.class));
            }
        });

        // Routing depends on page rather than on which adapter is attached, so page and the grid's
        // adapter must stay in step, which applyPage ensures.
        gridApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p, View v, int position, long id) {
                if (page == PAGE_MEDIA) {
                    String type = mediaAdapter.typeAt(position);
                    CLog.i("media click type=" + type + " pos=" + position);
                    Class<?> target;
                    if ("settings".equals(type)) target = SettingsActivity.class;
                    else if ("live".equals(type)) target = LiveHomeActivity.class;
                    else if ("audio".equals(type)) target = MusicHomeActivity.class;
                    else if ("radio".equals(type)) target = RadioHomeActivity.class;
                    else if ("library".equals(type)) target = LibraryActivity.class;
                    else target = VodHomeActivity.class;
                    startActivity(new Intent(MainActivity.this, target));
                } else {
                    // On both the recent and the apps page, position indexes the filtered list
                    // that applyPage last passed to adapter.setItems.
                    launchApp(adapter.getItem(position));
                }
            }
        });

        // 页码按钮：上一页 / 下一页
        btnPagePrev.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { switchPage(page - 1); }
        });
        btnPageNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { switchPage(page + 1); }
        });
        // 长按上一页：直接跳多媒体页
        btnPagePrev.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { switchPage(PAGE_MEDIA); return true; }
        });

        // 网格：边缘按键切换分页
        gridApps.setOnKeyListener(new View.OnKeyListener() {
            // Handles only ACTION_DOWN; returning false lets the GridView do its normal in-grid
            // movement whenever no edge rule matches.
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                boolean isMedia = (page == PAGE_MEDIA);
                int cols = isMedia ? mediaAdapter.columns() : appCols;
                int count = isMedia ? mediaAdapter.getCount() : adapter.getCount();
                int pos = gridApps.getSelectedItemPosition();
                // With no selection, position 0 is used, so a first key press counts as coming
                // from the top-left cell.
                if (pos < 0) pos = 0;
                // 左：首列按左 -> 上一页
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && (count == 0 || pos % cols == 0)) {
                    switchPage(page - 1); return true;
                }
                // 右：末列（或最后一格）按右 -> 下一页
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        && (count == 0 || pos % cols == cols - 1 || pos == count - 1)) {
                    switchPage(page + 1); return true;
                }
                // 下：末行按下 -> 底栏按钮
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Example with 6 columns and 14 items: rows is (14+5)/6, which is 3. Position
                    // 13 is in row 2, which is at least rows-1, so Down moves focus to btnPalette.
                    // Position 12 is column 0, so Left goes to the previous page. Position 13 is
                    // the last item, so Right goes to the next page even though it is not in the
                    // last column.
                    int rows = (count + cols - 1) / cols;
                    int curRow = (count == 0) ? -1 : pos / cols;
                    if (count == 0 || curRow >= rows - 1) {
                        Button b = findViewById(R.id.btnPalette);
                        if (b != null) { b.requestFocus(); return true; }
                    }
                }
                return false;
            }
        });

        // Posted instead of called directly, so the first tick runs once the message loop starts;
        // after that it repeats every second.
        ui.post(clockTick);
        // 首次进入时请求一次悬浮窗权限
        if (!getSharedPreferences("cdesk_core", MODE_PRIVATE).getBoolean("overlay_asked", false)) {
            // The flag is committed before the settings screen opens, so the user is asked only
            // once even if they back out without granting.
            getSharedPreferences("cdesk_core", MODE_PRIVATE).edit().putBoolean("overlay_asked", true).commit();
            ensureOverlayPermission();
        }
    }

    /** 只要“自动启动”偏好开着就拉起本机 HUB（已运行不重复起）。 */
    private void ensureHubRunning() {
        // The auto_start preference defaults to true, so the HUB starts unless the user has turned
        // it off.
        SharedPreferences rsp =
                getSharedPreferences("cdesk_remote", MODE_PRIVATE);
        if (!rsp.getBoolean("auto_start", true)) return;
        // isRunning keeps a second start from being issued; any Throwable from starting is
        // swallowed, so onCreate continues even if the service cannot start.
        try {
            if (!RemoteService.isRunning()) RemoteService.start(this);
        } catch (Throwable ignored) {}
    }

    /** 刷新二维码：内容为 HUB 地址加 ?k= 口令；HUB 未运行时隐藏。 */
    private void refreshHubQr() {
        // The QR is set to INVISIBLE rather than GONE in the branches below, so its space in the
        // layout is kept and the neighbouring views do not shift.
        if (ivHubQr == null) return;
        String base = RemoteService.url(), tk = RemoteService.token();
        // The QR is hidden unless the service is running and both the URL and the token are
        // non-empty, because a partial address would not be usable.
        if (!RemoteService.isRunning() || base == null || base.length() == 0
                || tk == null || tk.length() == 0) {
            ivHubQr.setVisibility(View.INVISIBLE);
            return;
        }
        String full = base + "/?k=" + tk;
        // When the content is unchanged, the existing bitmap is just made visible again, which
        // avoids encoding and allocating on every resume.
        if (full.equals(hubQrUrl)) { ivHubQr.setVisibility(View.VISIBLE); return; }
        try {
            QRCodeWriter w = new QRCodeWriter();
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.MARGIN, 1);
            // Asks for a 260 by 260 matrix with a one-module quiet zone; the loop then reads the
            // real width from the matrix instead of assuming 260.
            BitMatrix m = w.encode(full, BarcodeFormat.QR_CODE, 260, 260, hints);
            // This loop assumes a square matrix: a size*size pixel array filled row by row, with
            // y*size as the row offset.
            int size = m.getWidth();
            int[] px = new int[size * size];
            for (int y = 0; y < size; y++) {
                int off = y * size;
                for (int x = 0; x < size; x++) {
                    // Set modules get the dark colour and all other modules get opaque white, so
                    // the code contrasts with whatever wallpaper is behind it.
                    px[off + x] = m.get(x, y) ? 0xFF11131B : 0xFFFFFFFF;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bmp.setPixels(px, 0, size, 0, 0, size, size);
            ivHubQr.setImageBitmap(bmp);
            ivHubQr.setVisibility(View.VISIBLE);
            // hubQrUrl is updated only after the bitmap is set, so a failed encode leaves the
            // cache untouched and the next tick tries again.
            hubQrUrl = full;
        } catch (Throwable e) {
            // Any encode or bitmap failure hides the image instead of showing a stale or partial
            // code.
            ivHubQr.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs each time the home screen returns to the foreground, so the app list, page contents,
     * QR, service state and status icons are all rebuilt from current data.
     */
    @Override protected void onResume() {
        super.onResume();
        PerfDiag.recordStartup(this);
        // Recomputes appCols before applyPage uses it, so a changed display size takes effect on
        // the next resume.
        fitContentLayout(); // 屏幕尺寸可能变化，重算
        if (adapter != null) {
            // adapter.reload runs before applyPage, because applyPage builds the visible list from
            // adapter.allItems().
            adapter.reload();
            applyPage(page); // 按本页过滤列表
        }
        // 焦点回到网格首格
        gridApps.post(new Runnable() {
            // Posted, so the selection is applied after the grid has laid out the items that
            // applyPage just set.
            @Override public void run() {
                gridApps.setSelection(0);
                gridApps.requestFocus();
            }
        });
        // Both calls return early when nothing is needed: the notification prompt fires at most
        // once, and the speed service needs overlay permission to start.
        ensureNotificationPermission();
        startSpeedService();
        // Refreshes the QR 400 ms after each resume, for the case where the HUB address or token
        // changed while another screen was in front.
        ui.postDelayed(hubQrTick, 400); // 回到主页时刷新二维码
        // 恢复下载/上传状态图标
        SharedPreferences sp =
                getSharedPreferences("cdesk_status", MODE_PRIVATE);
        // A stored value of 1 shows the icon and any other value, including the default 0, hides
        // it; the static setters below write these flags.
        if (ivStatusDown != null) ivStatusDown.setVisibility(
                sp.getInt("down", 0) == 1 ? View.VISIBLE : View.GONE);
        if (ivStatusUp != null) ivStatusUp.setVisibility(
                sp.getInt("up", 0) == 1 ? View.VISIBLE : View.GONE);
    }

    // 从设置等页面回来：简/繁换过则按新语言重建整页，否则按当前壁纸重新配色
    @Override protected void onRestart() {
        super.onRestart();
        if (LangManager.index(this) != lastLang) { recreate(); return; }
        applyPalette(ThemeManager.current(this), false);
    }

    /**
     * Removes the listeners added in wireMiniPlaybar, so MusicKernel callbacks no longer reach the
     * views of a destroyed activity.
     */
    @Override protected void onDestroy() {
        // 注销迷你播放条监听
        if (miniListener != null) MusicKernel.get(this).removeListener(miniListener);
        if (miniModeListener != null) MusicKernel.get(this).removeModeListener(miniModeListener);
        // This removes only clockTick; once stopped, the self-re-posting clock loop does not
        // restart.
        ui.removeCallbacks(clockTick);
        super.onDestroy();
    }

    /** 记录下载状态（cdesk_status 的 down），主页 onResume 时据此显示图标。 */
    public static void showDownloadBadge(Context c, boolean show) {
        SharedPreferences p =
                c.getSharedPreferences("cdesk_status", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is already stored before the caller returns and
        // the next onResume reads the new value.
        p.edit().putInt("down", show ? 1 : 0).commit();
    }

    /** 记录上传状态（cdesk_status 的 up），主页 onResume 时据此显示图标。 */
    public static void showUploadBadge(Context c, boolean show) {
        SharedPreferences p =
                c.getSharedPreferences("cdesk_status", Context.MODE_PRIVATE);
        p.edit().putInt("up", show ? 1 : 0).commit();
    }

    /* ---- 按键路由 ---- */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Key routing is ordered: MediaControl gets media keys first, then TvNav can redirect
        // stuck direction keys to the grid, and only after that does normal dispatch run.
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            // 媒体键交给 MediaControl
            if (MediaControl.handle(this, e.getKeyCode())) return true;
            // 焦点卡住时把方向键转回网格
            if (TvNav.rescueKey(this, e, gridApps)) return true;
            // ENTER and center presses are logged with the focused view's id and then still passed
            // on to super, so they keep their normal effect.
            int k = e.getKeyCode();
            if (k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_DPAD_CENTER) {
                View f = getCurrentFocus();
                CLog.i("desktop ENTER focus=" + (f == null ? "none" : Integer.toString(f.getId())));
            }
        }
        return super.dispatchKeyEvent(e);
    }

    // 应用页触摸结束后，若焦点不在网格也不在按钮上，把焦点还给网格
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // The normal touch dispatch runs first, so click handlers have already acted before focus
        // is checked.
        boolean r = super.dispatchTouchEvent(ev);
        // Only the end of a gesture is handled, since recovering focus during a move would fight
        // the touch itself.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            View f = getCurrentFocus();
            boolean onBtn = (f instanceof Button);
            // Applies only on the apps page, and leaves focus alone if it already sits in the grid
            // or on any Button.
            if (gridApps != null && page == PAGE_APPS && !gridApps.hasFocus() && !onBtn) {
                // Posted and re-checked inside, because focus can still change after this dispatch
                // returns.
                gridApps.post(new Runnable() { @Override public void run() {
                    if (gridApps != null && !gridApps.hasFocus()) {
                        gridApps.setSelection(gridApps.getSelectedItemPosition() < 0 ? 0 : gridApps.getSelectedItemPosition());
                        gridApps.requestFocus();
                    }
                }});
            }
        }
        return r;
    }

    // H 键：切到下一张壁纸
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handled on key-up so the wallpaper changes once per press, not repeatedly while the key
        // auto-repeats.
        if (keyCode == KeyEvent.KEYCODE_H) {
            WPManager.setAuto(this, false);
            // Unlike cycleWallpaper, this always advances by one through all six values, including
            // 4 and 5, with no custom-image check.
            WPManager.setWhich(this, (WPManager.which(this) + 1) % 6);
            applyPalette(ThemeManager.current(this), false);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /* ---- 分页 ---- */

    private void switchPage(int target) {
        // The double modulo keeps negative targets in range: -1 gives ((-1 % 3) + 3) % 3, which is
        // 2 (media), and 3 gives 0 (recent).
        int n = ((target % PAGE_COUNT) + PAGE_COUNT) % PAGE_COUNT; // 三页循环
        // Pressing toward the page already shown does nothing, so the grid's focus and selection
        // are left alone.
        if (n == page) return;
        page = n;
        savePage();
        CLog.i("switchPage -> " + page);
        // 先记下：applyPage 换入空 adapter 时网格会暂时失去焦点
        boolean hadFocus = gridApps.hasFocus();
        applyPage(page);
        // 网格有焦点时回到首格
        if (hadFocus) {
            gridApps.setSelection(0);
            gridApps.requestFocus();
        }
    }

    /**
     * 按屏宽适配：
     *  ① 内容区 contentMain 右侧留出屏宽 26% 的位置给底栏；
     *  ② 按可用宽度（104dp/列）重算应用列数，夹在 3~6 列。
     * 异常时直接忽略，不阻断后续 UI 绑定。
     */
    private void fitContentLayout() {
        // Example: 1920 px wide at density 1.5 with no left padding gives a dockW of 499, avail of
        // 1421 px or 947 dp, 947/104 of about 9.1, rounded to 9 and clamped to 6. At 1280 px and
        // density 2 it gives 474 dp, which rounds to 5 columns.
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            // The int cast truncates: 1920 * 0.26 is 499.2, which becomes 499.
            int dockW = (int) (screenWidth * 0.26f);

            View cm = findViewById(R.id.contentMain);
            // Only the right padding is replaced, not added to, so calling this on every resume
            // does not make the gap grow.
            if (cm != null) cm.setPadding(cm.getPaddingLeft(), cm.getPaddingTop(), dockW, cm.getPaddingBottom());

            // 可用宽度：扣掉左边距与右侧底栏宽度
            int leftPad = (cm != null ? cm.getPaddingLeft() : 0);
            // The left padding is read after setPadding, but setPadding keeps the existing left
            // padding, so the value is the same as before.
            int avail = screenWidth - leftPad - dockW;

            float density = dm.density;
            int availDp = (int) (avail / density);
            double colsD = availDp / 104.0;
            // Math.round sends 4.5 and up to 5; the clamp then keeps the result between 3 and 6
            // whatever the screen size.
            int cols = (int) Math.round(colsD);
            if (cols < 3) cols = 3;
            if (cols > APP_COLS) cols = APP_COLS;
            appCols = cols;
        } catch (Throwable ignored) {
            // 异常不阻断后续 UI 绑定
        }
    }

    /** 按当前是否多媒体页，切换 GridView adapter / 列数 / 右边距，再刷新本页内容。 */
    private void applyPage(int newPage) {
        // Normalises again, so callers such as onResume can pass the stored page without wrapping
        // it first.
        page = ((newPage % PAGE_COUNT) + PAGE_COUNT) % PAGE_COUNT;
        boolean isMedia = (page == PAGE_MEDIA);
        // The adapter and column count are swapped together; a mismatch would lay out media cards
        // with the app column count.
        gridApps.setAdapter(isMedia ? mediaAdapter : adapter);
        gridApps.setNumColumns(isMedia ? mediaAdapter.columns() : appCols);
        // 多媒体页右侧留出底栏宽度
        int rightGap = isMedia ? (int) (getResources().getDisplayMetrics().widthPixels * (0.26f)) : 0;
        gridApps.setPadding(0, gridApps.getPaddingTop(), rightGap, gridApps.getPaddingBottom());
        gridApps.setSelection(0);
        // The recent and apps pages are both filtered from the same full list, and on the media
        // page AppAdapter is given an empty list.
        List<AppAdapter.AppItem> all = adapter.allItems();
        List<AppAdapter.AppItem> pageItems = new ArrayList<AppAdapter.AppItem>();
        if (page == PAGE_APPS) pageItems.addAll(all);
        else if (page == PAGE_RECENT) pageItems.addAll(recentItems(all));
        adapter.setItems(pageItems);
        updatePageBar();
        // 应用/最近页为空时给提示
        if (!isMedia && pageItems.isEmpty()) {
            // The hint appears only on the two app pages when their list is empty; the media page
            // always hides it.
            tvPageHint.setVisibility(View.VISIBLE);
            tvPageHint.setText(page == PAGE_RECENT ? R.string.page_recent_empty : R.string.page_apps_empty);
        } else {
            tvPageHint.setVisibility(View.GONE);
        }
    }

    /**
     * Example: on page 1 the dots read "○  ●  ○", with two spaces between symbols and the current
     * page filled.
     */
    private void updatePageBar() {
        String title = (page == PAGE_APPS) ? getString(R.string.page_apps)
                : (page == PAGE_RECENT ? getString(R.string.page_recent) : getString(R.string.page_media));
        tvPageTitle.setText(title);
        StringBuilder dots = new StringBuilder();
        // The dot count comes from PAGE_COUNT, so adding a page would only need a matching title
        // branch.
        for (int i = 0; i < PAGE_COUNT; i++) {
            if (i > 0) dots.append("  ");
            dots.append((i == page) ? "●" : "○");
        }
        tvPageDots.setText(dots.toString());
        // 分页圆点跟随当前皮肤强调色
        tvPageDots.setTextColor(ThemeManager.current(this).accent);
    }

    /** 最近使用：按 PREFS_RECENT 里记录的包名顺序，从全量列表中取出对应项。 */
    private List<AppAdapter.AppItem> recentItems(List<AppAdapter.AppItem> all) {
        // Keeps the stored order, newest first. Packages that no longer appear in the full list,
        // for example uninstalled apps, are skipped.
        List<AppAdapter.AppItem> out = new ArrayList<AppAdapter.AppItem>();
        String stored = getSharedPreferences(PREFS_RECENT, MODE_PRIVATE).getString(KEY_RECENT, "");
        // An empty or missing preference returns an empty list, which makes applyPage show the
        // recent-page hint.
        if (stored == null || stored.length() == 0) return out;
        // Each stored package is matched against the whole list with a linear scan, which is cheap
        // for at most 12 entries.
        for (String pkg : stored.split(",")) {
            if (pkg == null || pkg.length() == 0) continue;
            for (AppAdapter.AppItem it : all) {
                if (it.pkg.equals(pkg)) { out.add(it); break; }
            }
        }
        return out;
    }

    /** 记录一次打开：该包移到最前并截断到 RECENT_MAX。 */
    private void pushRecent(String pkg) {
        // Called only after a launch succeeds, so failed launches never enter the recent list.
        if (pkg == null || pkg.length() == 0) return;
        String stored = getSharedPreferences(PREFS_RECENT, MODE_PRIVATE).getString(KEY_RECENT, "");
        List<String> list = new ArrayList<String>();
        if (stored != null && stored.length() > 0) {
            for (String p : stored.split(",")) {
                if (p == null || p.length() == 0) continue;
                // Drops any earlier copy of the package so it appears only once. Example: "a,b,c"
                // with b opened becomes "b,a,c".
                if (!p.equals(pkg)) list.add(p);
            }
        }
        // After inserting at the front, entries beyond RECENT_MAX are cut from the end, so the
        // oldest launches are dropped first.
        list.add(0, pkg); // 最新打开排最前
        while (list.size() > RECENT_MAX) list.remove(list.size() - 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(list.get(i));
        }
        // The list is stored comma-joined, which recentItems and this method split again; this
        // relies on package names containing no commas.
        getSharedPreferences(PREFS_RECENT, MODE_PRIVATE).edit().putString(KEY_RECENT, sb.toString()).commit();
    }

    /* ---- 时钟 ---- */

    private void updateClock() {
        // New formatters are built on every tick, so a locale change is picked up on the next
        // second without any other refresh.
        Date now = new Date();
        tvClock.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now));
        tvDate.setText(new SimpleDateFormat("yyyy-MM-dd  EEEE", Locale.getDefault()).format(now));
    }

    /* ---- 皮肤 / 壁纸 ---- */

    /**
     * 单击：切到下一张壁纸（0~5 循环），跳过 4；
     * 切到自定义（5）前若没设图则改成 0。
     */
    private void cycleWallpaper() {
        // Example: from 3 the next value is 4, which is skipped to 5. If no custom image path is
        // set, 5 becomes 0. From 5 the next value wraps to 0.
        int w = WPManager.which(this);
        int next = (w + 1) % 6;
        if (next == WPManager.FULL) next = (next + 1) % 6;
        // An empty custom path is treated as no custom image, so the cycle never lands on a blank
        // custom wallpaper.
        if (next == WPManager.CUSTOM && WPManager.customPath(this).length() == 0) next = WPManager.MORNING;
        // The auto flag is turned off before the new index is stored, so a manual pick is not
        // replaced by automatic switching.
        WPManager.setAuto(this, false); // 手动切换时关闭自动切换
        WPManager.setWhich(this, next);
        applyPalette(ThemeManager.current(this), false);
        Toast.makeText(this,
                next == WPManager.MORNING ? R.string.wp_morning
                : next == WPManager.NIGHT ? R.string.wp_night
                : next == WPManager.DUSK ? R.string.wp_dusk
                : next == WPManager.CUSTOM ? R.string.wp_custom : R.string.wp_none,
                Toast.LENGTH_SHORT).show();
    }

    /* ---- 皮肤 ----
     * 有壁纸 -> 文字和底栏按壁纸深浅取色；
     * 无壁纸 -> 背景渐变 + 主题配色。animate=true 时用 ThemeManager
     * 的 animateTextColor/animateBackground 做切换动画。 */

    private void applyPalette(ThemeManager.Palette p, boolean animate) {
        // WPManager.apply decides the branch; when a wallpaper is shown, the theme gradient fields
        // are left unchanged.
        boolean hasWall = WPManager.apply(this, ivWallpaper, bgTop, bgBottom);
        if (hasWall) {
            // Colours follow the effective wallpaper's darkness: light text and translucent dark
            // fills on dark images, and dark text with light fills on light images.
            int effW = WPManager.effective(this);
            boolean isDark = WPManager.isDarkWallpaper(effW);
            // The adapter is told the background is light when the wallpaper is not dark, so its
            // cells can pick contrasting styles.
            adapter.setLightBg(!isDark);
            int big = isDark ? 0xFFF2F3F8 : 0xFF232B3A;   // 时钟
            int dim = isDark ? 0xFFB9BECB : 0xFF5A6474;   // 日期/天气
            tvClock.setTextColor(big);
            tvDate.setTextColor(dim);
            if (tvWeather != null) tvWeather.setTextColor(dim);
            tvBadge.setTextColor(isDark ? 0xFFD9C2FF : 0xFF5A3FB0);
            // 底栏按钮按壁纸深浅取配色
            int[] ids = {R.id.btnPalette, R.id.btnLang, R.id.btnDonate, R.id.btnTransfer};
            for (int id : ids) {
                Button bb = findViewById(id);
                GradientDrawable d = new GradientDrawable();
                d.setCornerRadius(dp(999));
                d.setColor(isDark ? 0x33000000 : 0x26FFFFFF);
                d.setStroke(dp(1), isDark ? 0x66FFFFFF : 0x59232B3A);
                bb.setBackgroundDrawable(d);
                bb.setTextColor(isDark ? 0xFFF2F3F8 : 0xFF232B3A);
            }
            // 底栏背景
            GradientDrawable dd = new GradientDrawable();
            dd.setCornerRadius(dp(22));
            dd.setColor(isDark ? 0x40000000 : 0x33FFFFFF);
            dd.setStroke(dp(1), isDark ? 0x59FFFFFF : 0x4D232B3A);
            dock.setBackgroundDrawable(dd);
            btnLang.setText(LangManager.label(this));
            lastLang = LangManager.index(this);
            updatePageBar();
            return;
        }
        // ---- 无壁纸：主题配色 ----
        adapter.setLightBg(p.isLight);
        int fTop = curBgTop, fBottom = curBgBottom;
        // The old colours are saved in fTop and fBottom before being overwritten, so the animation
        // can run from the previous theme to the new one.
        curBgTop = p.bgTop; curBgBottom = p.bgBottom;
        // With animate false, as in every call shown here, the colours are set instantly with no
        // transition.
        if (animate) {
            ThemeManager.animateTextColor(tvClock, tvClock.getCurrentTextColor(), p.isLight ? p.fg : p.accent);
            ThemeManager.animateBackground(bgTop, bgBottom, fTop, fBottom, p.bgTop, p.bgBottom);
        } else {
            bgTop.setBackgroundColor(p.bgTop);
            bgBottom.setBackgroundColor(p.bgBottom);
            tvClock.setTextColor(p.isLight ? p.fg : p.accent);
        }
        // 底栏背景
        GradientDrawable dd = new GradientDrawable();
        dd.setCornerRadius(dp(22));
        dd.setColor(p.isLight ? 0x0D000000 : 0x14FFFFFF);
        dd.setStroke(dp(1), p.isLight ? 0x14000000 : 0x22FFFFFF);
        dock.setBackgroundDrawable(dd);
        tvDate.setTextColor(p.dim);
        // 天气：清空后重新获取，点击可手动设城市/经纬度
        if (tvWeather != null) {
            tvWeather.setTextColor(p.dim);
            tvWeather.setText("");
            // Weather is fetched only on the no-wallpaper path. The result is posted to the UI
            // thread and dropped if the activity is finishing.
            WeatherManager.fetch(this, new WeatherManager.Callback() {
                @Override public void onResult(final String line) {
                    ui.post(new Runnable() { @Override public void run() {
                        if (isFinishing()) return;
                        if (tvWeather == null) return;
                        tvWeather.setText(line == null ? "" : line);
                    }});
                }
            });
            // The click listener is set again on each theme apply, replacing the earlier one, so
            // repeated calls do not stack handlers.
            tvWeather.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showWeatherCityDialog(); }
            });
        }
        tvBadge.setText(p.isLight ? R.string.theme_light : R.string.theme_dark);
        tvBadge.setTextColor(p.accent);
        // 底栏按钮随主题取配色
        int[] ids = {R.id.btnPalette, R.id.btnLang, R.id.btnDonate, R.id.btnTransfer};
        for (int bid : ids) ThemeManager.styleButton(findViewById(bid), p);
        btnLang.setText(LangManager.label(this));
        lastLang = LangManager.index(this);
    }

    /** 点击天气：手动设城市名 + 经纬度（城市留空=自动）。保存后刷天气。 */
    private void showWeatherCityDialog() {
        // The fields are prefilled from any saved manual city and coordinates, so editing one
        // value keeps the others.
        final EditText etCity = new EditText(this);
        etCity.setHint(R.string.weather_hint_city);
        if (WeatherManager.manualCityName(this) != null) etCity.setText(WeatherManager.manualCityName(this));
        final EditText etLat = new EditText(this);
        etLat.setHint("lat (22.55)");
        final EditText etLon = new EditText(this);
        etLon.setHint("lon (114.05)");
        // The coordinates are shown only when both are saved, taken from the array at index 0 for
        // latitude and index 1 for longitude.
        if (WeatherManager.manualLatLng(this) != null) {
            double[] ll = WeatherManager.manualLatLng(this);
            etLat.setText(String.valueOf(ll[0]));
            etLon.setText(String.valueOf(ll[1]));
        }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        box.setPadding(pad, dp(8), pad, 0);
        etCity.setSingleLine(true); etLat.setSingleLine(true); etLon.setSingleLine(true);
        box.addView(etCity); box.addView(etLat); box.addView(etLon);
        new AlertDialog.Builder(this)
                .setTitle(R.string.weather_manual)
                .setView(box)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // A blank city name on OK behaves like the Auto button: it clears the
                        // manual setting and fetches again.
                        String city = (etCity.getText() == null) ? "" : etCity.getText().toString().trim();
                        // With a city given, both coordinates must parse as doubles; nothing is
                        // saved unless both succeed.
                        if (city.length() == 0) { WeatherManager.setAutoCity(MainActivity.this); WeatherManager.fetch(MainActivity.this, weatherRefresh()); return; }
                        try {
                            double lat = Double.parseDouble(etLat.getText().toString().trim());
                            double lon = Double.parseDouble(etLon.getText().toString().trim());
                            WeatherManager.setManualCity(MainActivity.this, city, lat, lon);
                            WeatherManager.fetch(MainActivity.this, weatherRefresh());
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, R.string.shell_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNeutralButton(R.string.weather_auto, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        WeatherManager.setAutoCity(MainActivity.this);
                        WeatherManager.fetch(MainActivity.this, weatherRefresh());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Builds a new callback each time, with the same finishing and null checks as the one in
     * applyPalette.
     */
    private WeatherManager.Callback weatherRefresh() {
        return new WeatherManager.Callback() {
            @Override public void onResult(final String line) {
                ui.post(new Runnable() { @Override public void run() {
                    if (isFinishing()) return;
                    if (tvWeather == null) return;
                    tvWeather.setText(line == null ? "" : line);
                }});
            }
        };
    }

    /* ---- 启动 ---- */

    private void launchApp(AppAdapter.AppItem it) {
        // A null item, for example from a position no longer in the list, is ignored instead of
        // crashing.
        if (it == null) return;
        doLaunch(it);
        // 点击反馈：当前焦点缩一下
        try {
            View cur = getCurrentFocus();
            // The focused view is left scaled to 0.94 with no animation back; the next reload of
            // the grid's cells decides its later size.
            if (cur != null) cur.animate().scaleX(0.94f).scaleY(0.94f).setDuration(60).start();
        } catch (Throwable ignored) {}
    }

    /**
     * Tries three ways to launch in turn, stopping at the first success. Only the last failure
     * shows a toast; the first two only write to the log.
     */
    private void doLaunch(AppAdapter.AppItem it) {
        if (it == null) return;
        // 点到自己：改为打开桌面选择
        if (getPackageName().equals(it.pkg)) {
            // Launching this launcher's own entry opens the system home chooser instead of
            // restarting this activity.
            openHomeChooser();
            return;
        }
        // 第1层：直接用类名拉起
        if (it.cls != null) {
            // The explicit component is tried first, because it starts the exact activity the grid
            // listed.
            try {
                ComponentName cn = new ComponentName(it.pkg, it.cls);
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setComponent(cn);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(i);
                CLog.i("launch ok(component) " + it.pkg + "/" + it.cls);
                // Each success path records the package in the recent list before returning.
                pushRecent(it.pkg);
                return;
            } catch (Throwable e) {
                CLog.e("launch component failed " + it.pkg, e);
            }
        }
        // 第2层：用系统 API 拿启动 Intent
        try {
            // Used when the component is missing or fails; a null intent means the package has no
            // launcher entry, so the code falls through to the third way.
            Intent li = getPackageManager().getLaunchIntentForPackage(it.pkg);
            if (li != null) {
                li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(li);
                CLog.i("launch ok(intent) " + it.pkg);
                pushRecent(it.pkg);
                return;
            }
        } catch (Throwable e) {
            CLog.e("launch intent failed " + it.pkg, e);
        }
        // 第3层：隐式 MAIN+LAUNCHER
        try {
            // The last attempt is an implicit MAIN plus LAUNCHER intent limited to the package; if
            // no activity matches, startActivity throws and the catch handles it.
            Intent im = new Intent(Intent.ACTION_MAIN);
            im.addCategory(Intent.CATEGORY_LAUNCHER);
            im.setPackage(it.pkg);
            im.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(im);
            CLog.i("launch ok(implicit) " + it.pkg);
            pushRecent(it.pkg);
            return;
        } catch (Throwable e2) {
            CLog.e("launch implicit failed " + it.pkg, e2);
            // Example: ActivityNotFoundException with a message becomes
            // "ActivityNotFoundException: <message>" and is cut to 90 characters for the toast.
            String why = e2.getClass().getSimpleName() + (e2.getMessage() == null ? "" : ": " + e2.getMessage());
            if (why.length() > 90) why = why.substring(0, 90);
            Toast.makeText(this, it.label + "  " + getString(R.string.launch_failed) + (why.length() > 0 ? "\n" + why : ""), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * super is never called, so Back never finishes the home activity.
     */
    @Override public void onBackPressed() {
        // 留空：作为桌面不响应返回键
    }

    /**
     * If the chooser cannot be started, the code falls back to SetupActivity, and a failure there
     * is swallowed as well.
     */
    private void openHomeChooser() {
        // 打开系统桌面选择；失败则进入 SetupActivity
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
            Toast.makeText(this, R.string.choose_home_hint, Toast.LENGTH_LONG).show();
        } catch (Throwable e) {
            try {
                startActivity(new Intent(this, SetupActivity.class));
            } catch (Throwable ignored) {}
        }
    }

    private void openTransfer() {
        startActivity(new Intent(this, TransferActivity.class));
    }

    /* ---- 常驻服务 ---- */

    private void ensureOverlayPermission() {
        // Before API 23 overlay permission is granted at install, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        // Opens the app's own overlay settings page; onCreate calls this only on the first run,
        // guarded by overlay_asked.
        if (!Settings.canDrawOverlays(this)) {
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(i, REQ_OVERLAY);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Android 13+ 申请通知权限。
     * 只问一次：首次问后记 SP，拒了也不再弹。
     */
    private void ensureNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only on API 33 and later, so older versions
        // return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences sp =
                getSharedPreferences("cdesk_core", MODE_PRIVATE);
        // The notif_asked flag is committed before requestPermissions, so the prompt never appears
        // again on later resumes, whatever the answer.
        if (sp.getBoolean("notif_asked", false)) return;
        sp.edit().putBoolean("notif_asked", true).commit();
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                REQ_NOTIFICATION);
    }

    /**
     * The grant result is not checked; the service start is tried again after either answer.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 通知权限请求结束后启动悬浮服务
        if (requestCode == REQ_NOTIFICATION) startSpeedService();
    }

    /**
     * Called from onResume and after the notification prompt; when overlay permission is missing
     * it returns without starting the service.
     */
    private void startSpeedService() {
        // 没有悬浮窗权限就不起服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(this)) return;
        Intent svc = new Intent(this, SpeedService.class);
        try {
            // From API 26 a background-restricted app must use startForegroundService; older
            // versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
            else startService(svc);
        } catch (Throwable t) {
            // 启动失败只提示，不闪退
            Toast.makeText(this, R.string.guardian_service_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Converts dp to px rounding half up: at density 1.5, dp(1) is 2 and dp(22) is 33. dp(999) is
     * used as a radius large enough to give the buttons fully rounded ends.
     */
    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 底部迷你播放条：有内容在播时显示，可直接暂停/停止/上一个/下一个/切换播放模式。
     * 通过 MusicKernel 单例控制。
     */
    private void wireMiniPlaybar() {
        // If the layout has no mini bar, nothing is registered, and onDestroy's null checks then
        // skip unregistering.
        final View bar = findViewById(R.id.miniPlaybar);
        if (bar == null) return;
        final TextView tvTitle = findViewById(R.id.tvMiniTitle);
        final TextView btnPause = findViewById(R.id.btnMiniPause);
        final TextView btnStop  = findViewById(R.id.btnMiniStop);
        final TextView btnPrev  = findViewById(R.id.btnMiniPrev);
        final TextView btnNext  = findViewById(R.id.btnMiniNext);
        final TextView btnMode  = findViewById(R.id.btnMiniMode);

        // Called on state changes; title and URL decide visibility, and the Prev and Next buttons
        // depend on the queue size at that moment.
        miniListener = new MusicKernel.Listener() {
            @Override public void onStateChanged(boolean playing, String title, String url, boolean isLive) {
                if (isFinishing()) return;
                if (tvTitle == null || btnPause == null || btnStop == null) return;
                // An empty title or URL means nothing is loaded, so the bar is hidden rather than
                // showing blank controls.
                if (title == null || title.length() == 0 || url == null || url.length() == 0) {
                    bar.setVisibility(View.GONE);
                    return;
                }
                bar.setVisibility(View.VISIBLE);
                tvTitle.setText(title);
                btnPause.setText(playing ? "❙❙" : "▶");
                // 队列多于一项时才显示上/下
                boolean hasQueue = (MusicKernel.get(MainActivity.this).queueSize() > 1);
                if (btnPrev != null) btnPrev.setVisibility(hasQueue ? View.VISIBLE : View.GONE);
                if (btnNext != null) btnNext.setVisibility(hasQueue ? View.VISIBLE : View.GONE);
            }
        };
        // The listener is registered on MusicKernel.get(this); the matching removal is in
        // onDestroy.
        MusicKernel.get(this).addListener(miniListener);

        // 播放模式按钮：点击循环，模式变化时同步文字
        miniModeListener = new MusicKernel.ModeListener() {
            @Override public void onModeChanged(int mode) {
                if (isFinishing()) return;
                if (btnMode != null) btnMode.setText(getString(MusicKernel.modeLabelRes(mode)));
            }
        };
        MusicKernel.get(this).addModeListener(miniModeListener);
        // The button only asks MusicKernel to change mode; its label changes through the
        // ModeListener callback above, not here.
        if (btnMode != null) btnMode.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { MusicKernel.get(MainActivity.this).cyclePlayMode(); }
        });

        if (btnPause != null) btnPause.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { MusicKernel.get(MainActivity.this).toggle(); }
        });
        if (btnStop != null) btnStop.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { MusicKernel.get(MainActivity.this).stop(); }
        });
        // 上一个：交给 MediaControl（动作 PREV）
        if (btnPrev != null) btnPrev.setOnClickListener(new View.OnClickListener() {
            // Prev and Next go through MediaControl.handleAction with actions PREV and NEXT, not
            // straight to MusicKernel as pause and stop do.
            @Override public void onClick(View v) { MediaControl.handleAction(MainActivity.this, KeyMap.PREV); }
        });
        // 下一个：交给 MediaControl（动作 NEXT）
        if (btnNext != null) btnNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { MediaControl.handleAction(MainActivity.this, KeyMap.NEXT); }
        });
    }

    /** 持久化当前分页。 */
    private void savePage() {
        // Writes page_last to cdesk_core, the same key onCreate reads and range-checks when it
        // restores the page.
        try {
            getSharedPreferences("cdesk_core", MODE_PRIVATE).edit()
                    .putInt("page_last", page).commit();
        } catch (Throwable ignored) {}
    }
}
