// Stand-in for Apache Cordova's PluginResult: one result of a plug-in call, as the web page gets it.
package org.apache.cordova;

public class PluginResult {
    public enum Status { NO_RESULT, OK, ERROR }

    private final Status status;
    private final Object message;
    private boolean keepCallback;

    public PluginResult(Status status) {
        this(status, null);
    }

    PluginResult(Status status, Object message) {
        this.status = status;
        this.message = message;
    }

    /** True keeps the call open for a later result. */
    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    /**
     * Real Cordova's getStatus returns an int, not Status.
     */
    public Status getStatus() {
        return status;
    }

    /** The value passed to success or error (an Integer, String, JSONObject or JSONArray), or null. */
    public Object getMessage() {
        return message;
    }
}
