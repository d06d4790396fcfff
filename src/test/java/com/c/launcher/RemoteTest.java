package com.c.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After public void stopHub() { RemoteService.stop(app); }

    /** Starts the HUB as MainActivity does and runs the service the start asked for. */
    private void startHub() throws Exception {
        RemoteService.start(app);
        // Robolectric records the start instead of running it; the recorded Intent is checked to
        // target RemoteService and then run by hand.
        Intent it = shadowOf(app).getNextStartedService();
        assertEquals(RemoteService.class.getName(), it.getComponent().getClassName());
        Robolectric.buildService(RemoteService.class, it).create().startCommand(0, 1);
        // The server may report running only after a delay, so this polls up to 200 times 25 ms,
        // about 5 s.
        for (int i = 0; i < 200 && !RemoteService.isRunning(); i++) Thread.sleep(25);
        assertTrue(RemoteService.isRunning());
    }

    /** A request from outside the app, always on 127.0.0.1 at the HUB's port: "code body". */
    private static String http(String pathAndQuery) throws IOException {
        // Takes everything after the last colon of the HUB address as the port, so it relies on
        // url() ending with the port.
        String port = RemoteService.url().substring(RemoteService.url().lastIndexOf(':') + 1);
        HttpURLConnection c = (HttpURLConnection)
                new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(3000);
        c.setReadTimeout(3000);
        int code = c.getResponseCode();
        // HttpURLConnection throws on getInputStream for error codes, so 4xx and 5xx bodies are
        // read from the error stream.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return code + " " + bos.toString("UTF-8");
    }

    /**
     * Key events from the HUB are posted to the main looper; idle runs them so focus and clicks
     * can be checked.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test public void phoneKeysWithTheTokenDriveTheScreenInFront() throws Exception {
        startHub();
        RemoteActivity a = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        assertEquals(a.getString(R.string.remote_running),
                ((TextView) a.findViewById(R.id.tvRemoteStatus)).getText().toString());
        assertEquals(RemoteService.url(), ((TextView) a.findViewById(R.id.tvRemoteAddr)).getText().toString());
        ImageView qr = a.findViewById(R.id.ivRemoteQr);
        assertEquals(View.VISIBLE, qr.getVisibility());
        assertNotNull(qr.getDrawable());

        String k = RemoteService.token();
        String page = http("/?k=" + k);
        // The page served with a valid token links to /key?code= for its buttons.
        assertTrue(page, page.startsWith("200 ") && page.contains("/key?code="));

        View toggle = a.findViewById(R.id.btnRemoteToggle), back = a.findViewById(R.id.btnRemoteBack);
        assertTrue(toggle.isFocused());
        // A valid key request answers {"ok":true} and moves focus from the toggle to the back
        // button.
        assertEquals("200 {\"ok\":true}", http("/key?code=" + KeyEvent.KEYCODE_DPAD_DOWN + "&k=" + k));
        idle();
        assertTrue("DPAD_DOWN moves focus to the back button", back.isFocused());

        // a wrong or missing token is refused and nothing reaches the screen
        assertTrue(http("/key?code=" + KeyEvent.KEYCODE_DPAD_CENTER + "&k=0" + k).startsWith("403 "));
        assertTrue(http("/key?code=" + KeyEvent.KEYCODE_DPAD_CENTER).startsWith("403 "));
        assertTrue(http("/").startsWith("403 "));
        idle();
        assertFalse(a.isFinishing());

        // With focus on the back button, OK clicks it and the remote screen finishes.
        assertEquals("200 {\"ok\":true}", http("/key?code=" + KeyEvent.KEYCODE_DPAD_CENTER + "&k=" + k));
        idle();
        assertTrue("OK clicks the focused back button", a.isFinishing());
    }

    @Test public void phoneKeysGoToTheDialogInFrontAndBackClosesOnlyIt() throws Exception {
        startHub();
        String k = "&k=" + RemoteService.token();
        // with no source the video page opens its source manager over itself
        VodHomeActivity a = Robolectric.buildActivity(VodHomeActivity.class).setup().get();
        idle();
        AlertDialog manager = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup box = (ViewGroup) shadowOf(manager).getView();
        // Child 1 of the dialog's view is its add button and child 2 its close button.
        View add = box.getChildAt(1), close = box.getChildAt(2);
        assertTrue(add.isFocused());
        http("/key?code=" + KeyEvent.KEYCODE_DPAD_DOWN + k);
        idle();
        assertTrue("DPAD_DOWN moves focus inside the dialog", close.isFocused());
        http("/key?code=" + KeyEvent.KEYCODE_ENTER + k);
        idle();
        assertFalse("ENTER presses the dialog's close button", manager.isShowing());

        // With the dialog closed, focus is back on the page's source button, so ENTER opens a new
        // dialog.
        http("/key?code=" + KeyEvent.KEYCODE_ENTER + k);             // the page's source button again
        idle();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(again != manager && again.isShowing());
        // Token "0" is refused with 403 and the dialog stays open.
        assertEquals("403 ", http("/key?code=" + KeyEvent.KEYCODE_BACK + "&k=0").substring(0, 4));
        idle();
        assertTrue(again.isShowing());
        http("/key?code=" + KeyEvent.KEYCODE_BACK + k);
        idle();
        assertFalse("BACK closes the dialog", again.isShowing());
        assertFalse("and leaves the page open", a.isFinishing());
    }

    /**
     * A paused screen is not in front: send returns false and the HUB still answers 200 but with
     * ok false.
     */
    @Test public void keysWithNoScreenInFrontAreDropped() throws Exception {
        startHub();
        ActivityController<RemoteActivity> c = Robolectric.buildActivity(RemoteActivity.class).setup();
        c.pause();
        assertFalse(RemoteKeys.send(KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("200 {\"ok\":false}",
                http("/key?code=" + KeyEvent.KEYCODE_DPAD_CENTER + "&k=" + RemoteService.token()));
        idle();
        assertFalse(c.get().isFinishing());
    }

    /** Native graphics here starts the window in touch mode, as a touch screen would leave it. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void inTouchModeTheFirstDirectionKeyOnlyBringsFocusBack() {
        RemoteActivity a = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        View root = a.getWindow().getDecorView(), toggle = a.findViewById(R.id.btnRemoteToggle);
        assertTrue(root.isInTouchMode());
        // Without a focused view, the first direction key only leaves touch mode and focuses the
        // toggle; the second moves on to the back button.
        root.clearFocus();
        assertTrue(RemoteKeys.send(KeyEvent.KEYCODE_DPAD_DOWN));
        idle();
        assertTrue(toggle.isFocused());
        assertFalse(root.isInTouchMode());
        RemoteKeys.send(KeyEvent.KEYCODE_DPAD_DOWN);
        idle();
        assertTrue(a.findViewById(R.id.btnRemoteBack).isFocused());
    }

    @Test public void theToggleStopsTheHubAndStartsItAgain() throws Exception {
        startHub();
        String port = RemoteService.url().substring(RemoteService.url().lastIndexOf(':') + 1);
        String oldToken = RemoteService.token();
        RemoteActivity a = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        TextView status = a.findViewById(R.id.tvRemoteStatus);

        // Stopping the HUB sets the status to idle, hides the QR and saves auto_start false, and
        // the old port no longer answers.
        a.findViewById(R.id.btnRemoteToggle).performClick();
        assertFalse(RemoteService.isRunning());
        assertEquals(a.getString(R.string.remote_idle), status.getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ivRemoteQr).getVisibility());
        assertFalse(app.getSharedPreferences("cdesk_remote", 0).getBoolean("auto_start", true));
        try {
            new URL("http://127.0.0.1:" + port + "/?k=" + oldToken).openConnection().getInputStream();
            fail("the stopped HUB still answers");
        } catch (IOException expected) {}

        // Starting again shows the starting status and saves auto_start true; the recorded start
        // is run by hand as in startHub.
        a.findViewById(R.id.btnRemoteToggle).performClick();
        assertEquals(a.getString(R.string.remote_starting), status.getText().toString());
        assertTrue(app.getSharedPreferences("cdesk_remote", 0).getBoolean("auto_start", false));
        Robolectric.buildService(RemoteService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 2);
        for (int i = 0; i < 200 && !RemoteService.isRunning(); i++) Thread.sleep(25);
        // 600 ms of looper time lets the screen refresh its status to running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(a.getString(R.string.remote_running), status.getText().toString());
        assertFalse("a new start makes a new token", oldToken.equals(RemoteService.token()));
    }
}
