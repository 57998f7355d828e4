// Stand-in for the Scoreloop client library (its online service is gone): a plain local service
// whose state lives in memory. The user's session.
package com.scoreloop.client.android.core.model;

public class Session {
    private final TermsOfService termsOfService = new TermsOfService();

    public TermsOfService getUsersTermsOfService() {
        return termsOfService;
    }
}
