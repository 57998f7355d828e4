// Stand-in for the Urban Airship library's UAirship (the vendor SDK is not available):
// takeOff keeps the application, which the push manager needs; nothing of push works before it.
package com.urbanairship;

import android.app.Application;

public class UAirship {
    private static Application application;

    public static void takeOff(Application app) {
        application = app;
    }

    /** The application given to takeOff; throws when takeOff has not run. */
    public static Application getApplication() {
        if (application == null) {
            throw new IllegalStateException("UAirship.takeOff must be called first");
        }
        return application;
    }
}
