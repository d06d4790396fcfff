/*
 * The update dialog: the new version and its release notes, "update now" and, unless the update
 * is forced, "later" (which marks that version dismissed). "Update now" downloads the APK into
 * the cache folder, showing its progress in the dialog and the home screen's download icon
 * meanwhile, then hands it to the installer through the FileProvider (xml/file_paths). A failed
 * download says so and the button can be pressed again. A forced prompt cannot be dismissed.
 */
package com.c.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.c.launcher.update.UpdateChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UpdatePrompt {

    /**
     * FileProvider.getUriForFile needs this to match the authority of the provider declared with
     * the file_paths rules.
     */
    static final String AUTHORITY = "com.c.launcher.fileprovider";

    private UpdatePrompt() {}

    public static void show(final Activity a, final String ver, final String url,
                            String notes, final boolean force) {
        // No dialog is built for an activity that is already finishing.
        if (a.isFinishing()) return;
        // msg is kept as the fixed base text, so progress and failure lines replace each other
        // under it instead of piling up.
        final String msg = a.getString(force ? R.string.update_force_msg : R.string.update_soft_msg, ver)
                + (notes == null || notes.length() == 0 ? "" : "\n\n" + notes);
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle(force ? a.getString(R.string.update_force_title)
                        : a.getString(R.string.update_found, ver))
                .setMessage(msg)
                .setCancelable(!force)
                .setPositiveButton(R.string.update_now, null);
        if (!force) {
            b.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    UpdateChecker.markDismissed(a, ver);
                }
            });
        }
        final AlertDialog d = b.create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface di) {
                // 自管"立即更新"的点击，下载时对话框留着显示进度
                final Button go = d.getButton(AlertDialog.BUTTON_POSITIVE);
                go.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Disabling the button keeps a second download from starting while one
                        // runs; it is enabled again on the UI thread when the download ends either
                        // way.
                        go.setEnabled(false);
                        download(a, d, go, url, msg, force);
                    }
                });
            }
        });
        d.show();
    }

    private static void download(final Activity a, final AlertDialog d, final Button go,
                                 final String url, final String msg, final boolean force) {
        // The worker thread posts its progress and result through this handler, since dialog views
        // may only be touched on the main thread.
        final Handler ui = new Handler(Looper.getMainLooper());
        // A fixed name in the cache folder, so each download overwrites the previous file.
        final File apk = new File(a.getCacheDir(), "update.apk");
        // The badge is switched on before the thread starts and switched off after it ends, on
        // success and on failure.
        MainActivity.showDownloadBadge(a, true);
        new Thread(new Runnable() {
            @Override public void run() {
                boolean ok = false;
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(15000);
                    // Any status other than 200 throws, which takes the failure path below.
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + c.getResponseCode());
                    // getContentLength returns -1 when the size is unknown, and the percentage
                    // then stays at 0.
                    long total = c.getContentLength();
                    InputStream in = c.getInputStream();
                    OutputStream out = new FileOutputStream(apk);
                    byte[] buf = new byte[8192];
                    long got = 0;
                    int n, shown = -1;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        got += n;
                        // Example: 4,096,000 of 8,192,000 bytes gives 50; a post is made only when
                        // the value changes, so there are at most 101 progress posts.
                        final int pct = total > 0 ? (int) (got * 100 / total) : 0;
                        if (pct != shown) {
                            shown = pct;
                            ui.post(new Runnable() { @Override public void run() {
                                d.setMessage(msg + "\n\n" + a.getString(R.string.update_downloading, pct));
                            }});
                        }
                    }
                    out.close();
                    in.close();
                    ok = true;
                } catch (Exception e) {
                    CLog.e("update download failed: " + url, e);
                } finally {
                    // Runs on success and on failure alike.
                    if (c != null) c.disconnect();
                }
                MainActivity.showDownloadBadge(a, false);
                final boolean done = ok;
                ui.post(new Runnable() { @Override public void run() {
                    go.setEnabled(true);
                    if (!done) {
                        d.setMessage(msg + "\n\n" + a.getString(R.string.update_download_failed));
                        return;
                    }
                    // 强制更新的提示框不关，装完之前一直挡着（安装器退回后可再点）
                    if (!force) d.dismiss();
                    install(a, apk);
                }});
            }
        }, "update-download").start();
    }

    /** 交给系统安装器。 */
    private static void install(Activity a, File apk) {
        // Turns the cache file into a content URI, which the cache path in file_paths must allow.
        Uri uri = FileProvider.getUriForFile(a, AUTHORITY, apk);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the URI; NEW_TASK starts the installer in its own
        // task.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            a.startActivity(i);
        } catch (Exception e) {
            // A failure to open the installer is only logged, and the dialog stays as it is.
            CLog.e("installer not started", e);
        }
    }
}
