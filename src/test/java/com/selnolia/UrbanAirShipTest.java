/*
 * Tests how UrbanAirShip sets up PushManager. It checks the push receiver class, that the APID
 * exists only while push is enabled, that the registration reaches IntentReceiver, and that an
 * opened-notification broadcast makes IntentReceiver start MainIGActivity.
 */
package com.selnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UrbanAirShipTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void takesOffWithIntentReceiverAsPushReceiver() {
        new UrbanAirShip(app);

        // Constructing UrbanAirShip is enough to register IntentReceiver as the push receiver.
        assertSame(IntentReceiver.class, PushManager.shared().getIntentReceiver());
    }

    @Test
    public void apidExistsOnlyWhilePushIsEnabledAndReachesTheReceiver() {
        UrbanAirShip push = new UrbanAirShip(app);
        // The APID is null before push is enabled and again after it is disabled.
        assertNull(push.GetApID());

        push.EnablePush();
        String apid = push.GetApID();
        assertNotNull(apid);
        // Idling delivers the registration broadcast. IntentReceiver logs the APID under its own
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("IntentReceiver").stream()
                .anyMatch(item -> item.msg.equals("Registration complete. APID: " + apid)));

        push.DisablePush();
        assertNull(push.GetApID());
    }

    @Test
    public void openedNotificationBringsTheGameToFront() {
        new UrbanAirShip(app);
        // An explicit broadcast straight to IntentReceiver. Idling delivers it, and the game then
        // appears as the next activity started on the application.
        app.sendBroadcast(new Intent(PushManager.ACTION_NOTIFICATION_OPENED).setClass(app, IntentReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainIGActivity.class.getName(), started.getComponent().getClassName());
    }
}
