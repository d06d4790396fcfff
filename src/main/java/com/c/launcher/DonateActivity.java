/*
 * Donate screen opened by the home screen's donate button: a short note and the WeChat QR code
 * (drawable qr_wechat). Back closes it.
 */
package com.c.launcher;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class DonateActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LangManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Screen.apply(this);
        setContentView(R.layout.activity_donate);
    }
}
