// Stand-in for Apache Cordova's CordovaInterface: what the Cordova host offers a plug-in.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {
    /** Starts an activity whose result the host hands to command.onActivityResult. */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    Activity getActivity();

    /** Threads for a plug-in's background work. */
    ExecutorService getThreadPool();
}
