// Stand-in for Apache Cordova's CordovaPlugin (the Cordova framework needs AndroidX, not served here):
// the base of a plug-in that the web page's JavaScript calls by action name.
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    /** The host that runs the plug-in: its activity, thread pool and activity starts. */
    public CordovaInterface cordova;

    /** Runs one action; false means the plug-in does not know the action. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    /** The result of an activity that the plug-in started through cordova.startActivityForResult. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /** The host is going away. */
    public void onDestroy() {
    }
}
