// Stand-in for Samsung's Zirconia licence library (the vendor SDK and its licence server are not
// available). The licence store is a file of the app. No stored licence verifies and the licence
// server always refuses, so every check ends invalid, with an error code saying why.
package com.samsung.zirconia;

import android.app.Activity;

import java.io.File;

public class Zirconia {
    public static final int ERROR_NONE = 0;
    /** Local check: no licence is stored. */
    public static final int ERROR_NO_LICENSE = 1;
    /** Local check: the stored licence does not verify. */
    public static final int ERROR_LICENSE_INVALID = 2;
    /** The licence server refused the licence. */
    public static final int ERROR_SERVER_REFUSED = 3;
    public static final String LICENSE_FILE = "zirconia.lic";

    private final Activity activity;
    private final File licenseFile;
    private LicenseCheckListener listener;
    private volatile boolean working;
    private volatile int error = ERROR_NONE;

    public Zirconia(Activity activity) {
        this.activity = activity;
        licenseFile = new File(activity.getFilesDir(), LICENSE_FILE);
    }

    public void setLicenseCheckListener(LicenseCheckListener listener) {
        this.listener = listener;
    }

    /** Checks on the caller's thread, or on a thread of its own that reports on the UI thread. */
    public void checkLicense(final boolean localOnly, boolean dontUseThread) {
        working = true;
        if (dontUseThread) {
            report(check(localOnly));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = check(localOnly);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        report(result);
                    }
                });
            }
        }).start();
    }

    private int check(boolean localOnly) {
        if (!localOnly) {
            // no local licence verifies, so the server is asked, and it refuses every request
            return ERROR_SERVER_REFUSED;
        }
        return licenseFile.exists() ? ERROR_LICENSE_INVALID : ERROR_NO_LICENSE;
    }

    private void report(int result) {
        error = result;
        working = false;
        listener.licenseCheckedAsInvalid();
    }

    public boolean isWorking() {
        return working;
    }

    /** Removes the stored licence; false when there was none to remove. */
    public boolean deleteLicense() {
        return licenseFile.delete();
    }

    public int getError() {
        return error;
    }
}
