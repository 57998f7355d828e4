// Stand-in for Samsung's Zirconia licence library (the vendor SDK is not available):
// the listener that a licence check reports to.
package com.samsung.zirconia;

public interface LicenseCheckListener {
    void licenseCheckedAsValid();

    void licenseCheckedAsInvalid();
}
