// Stand-in for the Scoreloop client library (its online service is gone): a plain local service
// whose state lives in memory. Observer of a controller's request.
package com.scoreloop.client.android.core.controller;

public interface RequestControllerObserver {
    void requestControllerDidReceiveResponse(RequestController controller);

    void requestControllerDidFail(RequestController controller, Exception exception);
}
