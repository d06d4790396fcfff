/*
 * Disclaimer screen behind Settings: the disclaimer text and an "I understand" button that
 * closes it.
 */
package com.c.launcher;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class DisclaimerActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LangManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Screen.apply(this);
        setContentView(R.layout.activity_disclaimer);
        View agree = findViewById(R.id.btnAgree);
        // The button only closes the screen; the code stores no record that the text was accepted.
        agree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        // Focus starts on the button, so one press of the remote's OK key dismisses the screen.
        agree.requestFocus();
    }
}
