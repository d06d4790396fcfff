/*
 * Shown after an uncaught exception: App passes the report (stack trace and CLog) as extra "msg".
 * It is the log screen with the crash title, a hint, and the report as its text.
 */
package com.c.launcher;

public class CrashActivity extends LogViewActivity {

    @Override
    protected CharSequence titleText() {
        return getString(R.string.crash_title) + "\n" + getString(R.string.crash_hint);
    }

    @Override
    protected CharSequence bodyText() {
        String msg = getIntent().getStringExtra("msg");
        return msg == null || msg.isEmpty() ? getString(R.string.crash_no_msg) : msg;
    }

    @Override
    protected int copiedRes() { return R.string.crash_copied; }
}
