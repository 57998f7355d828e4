// Stand-in for Prime31's com.prime31.UnityPlayerNativeActivity, the Unity host activity base
// class: a plain activity that becomes UnityPlayer.currentActivity when it is created.
package com.prime31;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
