// Stand-in for Apache Cordova's CallbackContext: the way back from one plug-in call to the web page.
// A result without keepCallback ends the call; anything sent after that is dropped, as in Cordova.
// The page (here: the caller that made the call) waits for that final result with awaitResult.
package org.apache.cordova;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {
    private PluginResult result;

    public synchronized void sendPluginResult(PluginResult pluginResult) {
        if (result != null) {
            Log.w("Cordova", "Result after the call ended, dropped: " + pluginResult.getStatus());
            return;
        }
        // A keepCallback result is dropped here, unlike Cordova, which delivers it to the page and
        // keeps the call open.
        if (!pluginResult.getKeepCallback()) {
            result = pluginResult;
            notifyAll();
        }
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(int message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(int message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    /** The page's side: the call's final result, waiting up to timeoutMillis; null if none came. */
    public synchronized PluginResult awaitResult(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (result == null && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return result;
    }
}
