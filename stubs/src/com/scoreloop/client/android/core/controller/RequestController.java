// Stand-in for the Scoreloop client library (its online service is gone): a plain local service
// whose state lives in memory. Base of the controllers: answers its observer.
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Client;

public abstract class RequestController {
    private final RequestControllerObserver observer;

    protected RequestController(RequestControllerObserver observer) {
        this.observer = observer;
    }

    protected Client getClient() {
        return Client.getCurrent();
    }

    protected void succeed() {
        observer.requestControllerDidReceiveResponse(this);
    }

    protected void fail(Exception exception) {
        observer.requestControllerDidFail(this, exception);
    }
}
