// Stand-in for the Unity engine's com.unity3d.player.UnityPlayerActivity: a plain activity that
// becomes UnityPlayer.currentActivity when it is created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No player view is made here, unlike Unity's activity, which creates and shows the
        // player.
        UnityPlayer.currentActivity = this;
    }
}
