/*
 * Runs screens under Robolectric to check that the setup title follows the chosen language, that
 * CLog lines reach the log viewer and stay within CLog.MAX_CHARS, and that the saved desktop
 * orientation is applied to a screen.
 */
package com.c.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test public void setupInflatesItsLayoutAndFollowsTheLanguage() {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        TextView title = a.findViewById(R.id.tvSetupTitle);
        assertEquals(a.getString(R.string.setup_title), title.getText().toString());
        String simp = title.getText().toString();

        // The language is saved, so a newly built screen shows its title in the traditional
        // script, which must differ from the first one.
        LangManager.setIndex(a, LangManager.TRAD);
        SetupActivity b = Robolectric.buildActivity(SetupActivity.class).setup().get();
        String trad = ((TextView) b.findViewById(R.id.tvSetupTitle)).getText().toString();
        assertEquals(b.getString(R.string.setup_title), trad);
        assertTrue("繁体标题应与简体不同: " + trad, !trad.equals(simp));
    }

    @Test public void logScreenShowsLinesWrittenWithCLog() {
        CLog.i("hello from test 42");
        LogViewActivity a = Robolectric.buildActivity(LogViewActivity.class).setup().get();
        assertTrue(a.tvBody.getText().toString().contains("hello from test 42"));
    }

    @Test public void logKeepsItsNewestLinesWithinItsBound() {
        // 5000 lines of about 40 characters are far more than the bound, so the oldest are dropped
        // while the newest stays.
        for (int i = 0; i < 5000; i++) CLog.i("line " + i + " ..........................");
        String log = CLog.read();
        assertTrue(log.length() <= CLog.MAX_CHARS);
        assertTrue(log.contains("line 4999 "));
        assertTrue(!log.contains("line 0 "));
    }

    @Test public void desktopOrientationReachesEveryScreen() {
        // Index 2 must give sensor portrait on any screen built afterwards.
        Screen.setDesktopOrient(RuntimeEnvironment.getApplication(), 2);
        Activity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
    }
}
