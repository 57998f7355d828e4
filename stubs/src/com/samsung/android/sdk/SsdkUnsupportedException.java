// Stand-in for the Samsung mobile SDK's com.samsung.android.sdk.SsdkUnsupportedException (the SDK is
// not available): thrown when a feature the SDK needs is missing from the device.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
