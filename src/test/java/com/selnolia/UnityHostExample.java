package com.selnolia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the Unity host's part (the engine is not available): launches the game's launcher activity
 * with a view URL, then pulls the URL as a game script would, and prints what Unity received.
 * Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent resolves the launcher activity, and the view URL is set as its data.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .setData(Uri.parse("fb123456://authorize#access_token=example"));
        Robolectric.buildActivity(MainIGActivity.class, launch).setup();

        // Without this pull the URL would never be sent.
        MainIGActivity.Instance().GetRecievedURL();

        // Nothing is asserted; the run only prints what Unity received.
        for (String message : UnityMessages.all()) {
            System.out.println("Unity received: " + message);
        }
    }
}
