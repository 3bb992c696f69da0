package com.zalvaza;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Access to the Unity player for the plug-ins.
 */
public final class UnityApi {

    /**
     * Static access only; never instantiated.
     */
    private UnityApi() {
    }

    /**
     * The activity Unity runs in, or null before Unity has set one.
     */
    public static Activity getCurrentActivity() {
        // Callers must handle null.
        return UnityPlayer.currentActivity;
    }

    /**
     * Pauses the Unity player, or resumes it when pause is false.
     */
    public static void pause(boolean pause) {
        UnityPlayer.pause(pause);
    }
}
