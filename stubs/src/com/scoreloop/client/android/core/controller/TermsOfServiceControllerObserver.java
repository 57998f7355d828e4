// Stand-in for the Scoreloop client library (its online service is gone): a plain local service
// whose state lives in memory. Observer of the terms-of-service query.
package com.scoreloop.client.android.core.controller;

public interface TermsOfServiceControllerObserver {
    void termsOfServiceControllerDidFinish(TermsOfServiceController controller, Boolean accepted);
}
