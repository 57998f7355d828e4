// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (the engine is not available).
// It holds the current activity and writes each UnitySendMessage to the log under tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs the call here, unlike Unity, which calls the method on the named game object.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
