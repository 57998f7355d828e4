/*
 * Tests the static entry points that Unity calls on MainIGActivity: the instance and ScoreLoop
 * accessors, the keep-screen-on flag, the relay of a launch URL to FacebookManager, the process
 * restart, RestartActivity, and the gating of the back key. Each test builds the activity with
 * Robolectric and checks window flags, UnityMessages, the scheduled alarm or the finishing state.
 */
package com.selnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import com.unity3d.plugin.downloader.RestartActivity;
import com.unity3d.player.UnityMessages;

import java.security.Permission;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainIGActivityTest {

    @Test
    public void startsKeepingTheScreenOnWithAScoreLoop() {
        MainIGActivity activity = Robolectric.buildActivity(MainIGActivity.class).setup().get();

        // Instance() returns the activity that was just created, so static callers reach it.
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
        // The launch URL is not sent during setup. It waits to be pulled.
        assertFalse(UnityMessages.all().contains("FacebookManager.ReciveURL(fb123://authorize?code=1)"));

        // The first pull sends the stored URL and the second sends an empty ReciveURL(), so a
        // pulled URL is cleared.
        MainIGActivity.Instance().GetRecievedURL();
        MainIGActivity.Instance().GetRecievedURL();
        assertEquals(List.of("FacebookManager.ReciveURL(fb123://authorize?code=1)",
                "FacebookManager.ReciveURL()"), UnityMessages.all().subList(UnityMessages.all().size() - 2, UnityMessages.all().size()));

        // A URL that arrives after start is sent at once, without a pull.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fb123://authorize?code=2")));
        assertTrue(UnityMessages.all().contains("FacebookManager.ReciveURL(fb123://authorize?code=2)"));
    }

    @Test
    public void restartSchedulesTheRelaunchAndEndsTheProcess() {
        MainIGActivity activity = Robolectric.buildActivity(MainIGActivity.class).setup().get();
        // Installs a manager whose checkExit throws, so System.exit becomes a catchable exception
        // and does not end the test JVM. checkPermission allows everything else, including putting
        // the previous manager back.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            MainIGActivity.RestartActivity();
            fail("the process should end");
        } catch (SecurityException expected) {
            // The restart ends the process with status 2.
            assertEquals("exit 2", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // Before exiting, the restart schedules an RTC alarm whose pending intent relaunches
        // MainIGActivity.
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainIGActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void restartActivityStartsTheNamedActivityAndFinishes() {
        // The "unityplayer.Activity" extra names the class to start. An unknown name starts
        // nothing, but the activity still finishes.
        Intent named = new Intent().putExtra("unityplayer.Activity", MainIGActivity.class.getName());
        RestartActivity restart = Robolectric.buildActivity(RestartActivity.class, named).setup().get();
        assertEquals(MainIGActivity.class.getName(),
                shadowOf(restart).getNextStartedActivity().getComponent().getClassName());
        assertTrue(restart.isFinishing());

        Intent unknown = new Intent().putExtra("unityplayer.Activity", "com.selnolia.NoSuchActivity");
        restart = Robolectric.buildActivity(RestartActivity.class, unknown).setup().get();
        assertNull(shadowOf(restart).getNextStartedActivity());
        assertTrue(restart.isFinishing());
    }

    @Test
    public void backKeyIsSwallowedUntilEnabled() {
        MainIGActivity activity = Robolectric.buildActivity(MainIGActivity.class).setup().get();
        // The flag is static, so it is set back to false at the end to keep later tests from
        // inheriting it.
        MainIGActivity.EnableMainButton(false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        MainIGActivity.EnableMainButton(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        MainIGActivity.EnableMainButton(false);
    }
}
