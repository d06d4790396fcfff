/*
 * Media and volume keys for every screen: handle turns a key code into a KeyMap action and applies
 * it to the background MusicKernel through handleAction (previous, next, play, pause, play/pause,
 * stop, seek by 10 s, volume up/down). Keys KeyMap does not map return false so the screen's own
 * handling still runs.
 */
package com.c.launcher;

import android.app.Activity;
import android.content.Context;

public final class MediaControl {

    private static final long SEEK_STEP_MS = 10000L;

    private MediaControl() {}

    /** 媒体/音量键交给内核；不认识的键返回 false。 */
    public static boolean handle(Activity a, int keyCode) {
        int act = KeyMap.action(keyCode);
        if (act == KeyMap.NONE) return false;
        handleAction(a, act);
        return true;
    }

    public static void handleAction(Context c, int action) {
        MusicKernel k = MusicKernel.get(c);
        CLog.i("media action " + KeyMap.actionName(action));
        switch (action) {
            case KeyMap.PREV: k.playPrev(); break;
            case KeyMap.NEXT: k.playNext(); break;
            case KeyMap.PLAY: k.resume(); break;
            case KeyMap.PAUSE: k.pause(); break;
            case KeyMap.PLAY_PAUSE: k.toggle(); break;
            case KeyMap.STOP: k.stop(); break;
            case KeyMap.SEEK_BACK: k.seekBy(-SEEK_STEP_MS); break;
            case KeyMap.SEEK_FWD: k.seekBy(SEEK_STEP_MS); break;
            case KeyMap.VOL_UP: k.changeVolume(+1); break;
            case KeyMap.VOL_DOWN: k.changeVolume(-1); break;
            default: break;
        }
    }
}
