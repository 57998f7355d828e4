// Stand-in for the Play licensing library's LicenseChecker: the licence server is not available,
// so every check is refused.
package com.google.android.vending.licensing;

public class LicenseChecker {
    public LicenseChecker(String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow();
    }
}
