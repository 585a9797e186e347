/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer. Unity, the engine that hosts this library,
 * is not rebuilt here: this holds only the two members the library calls, so that it compiles and
 * runs under Robolectric. It is left out of the packaged jar; the game supplies the real class.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    /** Set by the host to the game's player activity. */
    public static Activity currentActivity;

    /** Writes one log line per message, for example "PlatformPatcher.CallbackFinished(3)". */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
