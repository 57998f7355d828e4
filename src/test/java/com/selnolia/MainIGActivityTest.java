package com.selnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import com.unity3d.player.UnityMessages;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainIGActivityTest {

    @Test
    public void startsKeepingTheScreenOnWithAScoreLoop() {
        MainIGActivity activity = Robolectric.buildActivity(MainIGActivity.class).setup().get();

        assertSame(activity, MainIGActivity.Instance());
        assertNotNull(MainIGActivity.GetScoreLoop());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void launchUrlIsKeptUntilPulledAndALaterUrlIsSentAtOnce() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("fb123://authorize?code=1"));
        ActivityController<MainIGActivity> controller =
                Robolectric.buildActivity(MainIGActivity.class, launch).setup();
        assertFalse(UnityMessages.all().contains("FacebookManager.ReciveURL(fb123://authorize?code=1)"));

        MainIGActivity.Instance().GetRecievedURL();
        MainIGActivity.Instance().GetRecievedURL();
        assertEquals(List.of("FacebookManager.ReciveURL(fb123://authorize?code=1)",
                "FacebookManager.ReciveURL()"), UnityMessages.all().subList(UnityMessages.all().size() - 2, UnityMessages.all().size()));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fb123://authorize?code=2")));
        assertTrue(UnityMessages.all().contains("FacebookManager.ReciveURL(fb123://authorize?code=2)"));
    }

    @Test
    public void backKeyIsSwallowedUntilEnabled() {
        MainIGActivity activity = Robolectric.buildActivity(MainIGActivity.class).setup().get();
        MainIGActivity.EnableMainButton(false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        MainIGActivity.EnableMainButton(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        MainIGActivity.EnableMainButton(false);
    }
}
