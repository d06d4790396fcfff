/*
 * Shows the in-app log (CLog.read) in a scrolling text with a button that copies it to the
 * clipboard. CrashActivity shows its crash report through the same screen.
 */
package com.c.launcher;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * onCreate builds the screen from four protected hooks (title, copy label, body, copied toast), so
 * a subclass changes those by overriding them without touching the layout code.
 */
public class LogViewActivity extends Activity {

    /**
     * Protected and read again at copy time, so whatever text the view shows then is what goes to
     * the clipboard.
     */
    protected TextView tvBody;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LangManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Screen.apply(this);
        // 24 dp turned into pixels: at density 2 the padding is 48 px on each side.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText(titleText());
        title.setTextSize(22);
        title.setTextColor(ThemeManager.current(this).accent);
        root.addView(title);

        Button copy = new Button(this);
        copy.setText(copyText());
        copy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { copy(); }
        });
        root.addView(copy, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(this);
        tvBody = new TextView(this);
        tvBody.setTextIsSelectable(true);
        tvBody.setTextSize(13);
        tvBody.setText(bodyText());
        scroll.addView(tvBody);
        // Height 0 with weight 1 gives the scroll view all the height left under the title and the
        // button.
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        // Focus starts on the copy button, so a D-pad OK copies straight away.
        copy.requestFocus();
    }

    protected CharSequence titleText() { return getString(R.string.settings_log); }

    protected CharSequence copyText() { return getString(R.string.crash_copy); }

    protected CharSequence bodyText() { return CLog.read(); }

    protected int copiedRes() { return R.string.settings_log_copied; }

    private void copy() {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("log", tvBody.getText()));
            Toast.makeText(this, copiedRes(), Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(this, R.string.settings_log_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
