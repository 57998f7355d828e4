// Stand-in for the Urban Airship library's PushManager (the vendor SDK and its push service are not
// available). Registration makes a new random APID and delivers it to the intent receiver class as a
// broadcast; disabling push clears it. Any use before UAirship.takeOff throws.
package com.urbanairship.push;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.urbanairship.UAirship;

import java.util.UUID;

public class PushManager {
    public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
    public static final String EXTRA_APID = "com.urbanairship.push.APID";

    private static PushManager shared;

    private final Application application;
    private Class<? extends BroadcastReceiver> intentReceiver;
    private String apid;

    private PushManager(Application application) {
        this.application = application;
    }

    /** Makes the manager of the application that took off; keeps it when it is already there. */
    public static void init() {
        Application app = UAirship.getApplication();
        if (shared == null || shared.application != app) {
            shared = new PushManager(app);
        }
    }

    public static PushManager shared() {
        init();
        return shared;
    }

    public static void enablePush() {
        PushManager manager = shared();
        manager.apid = UUID.randomUUID().toString();
        if (manager.intentReceiver != null) {
            Intent registration = new Intent(ACTION_REGISTRATION_FINISHED);
            registration.setClass(manager.application, manager.intentReceiver);
            registration.putExtra(EXTRA_APID, manager.apid);
            manager.application.sendBroadcast(registration);
        }
    }

    public static void disablePush() {
        shared().apid = null;
    }

    public Class<? extends BroadcastReceiver> getIntentReceiver() {
        return intentReceiver;
    }

    public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
        intentReceiver = receiver;
    }

    /** The APID of the current registration, or null when push is not registered. */
    public String getAPID() {
        return apid;
    }
}
