// Stand-in for the Scoreloop client library (its online service is gone): a plain local service
// whose state lives in memory. The user's terms-of-service state.
package com.scoreloop.client.android.core.model;

public class TermsOfService {
    public enum Status { ACCEPTED, REJECTED }

    private Status status = Status.REJECTED;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
