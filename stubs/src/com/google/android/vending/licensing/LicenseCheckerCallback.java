// Stand-in for the Play licensing library's LicenseCheckerCallback: the answer of a licence check.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void dontAllow();
}
