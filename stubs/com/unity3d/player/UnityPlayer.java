/*
 * Stand-in for Unity's player (the host engine, not rebuilt here): only what com.zalvaza.UnityApi
 * calls. The host sets the current activity; pause state is kept so the host can read it.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
    private static boolean paused;

    public static void pause(boolean pause) {
        paused = pause;
    }

    public static boolean isPaused() {
        return paused;
    }
}
