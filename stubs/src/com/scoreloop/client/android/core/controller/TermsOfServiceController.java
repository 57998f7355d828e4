// Stand-in for the Scoreloop client library (its online service is gone): a plain local service
// whose state lives in memory. Asks the user to accept or decline the terms of service in a dialog.
package com.scoreloop.client.android.core.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.scoreloop.client.android.core.model.Client;
import com.scoreloop.client.android.core.model.TermsOfService;

public class TermsOfServiceController {
    private final TermsOfServiceControllerObserver observer;

    public TermsOfServiceController(TermsOfServiceControllerObserver observer) {
        this.observer = observer;
    }

    public void query(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Terms of Service")
                .setMessage("Accept the Scoreloop terms of service?")
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish(true);
                    }
                })
                .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish(false);
                    }
                })
                .show();
    }

    private void finish(boolean accepted) {
        Client.getCurrent().getSession().getUsersTermsOfService()
                .setStatus(accepted ? TermsOfService.Status.ACCEPTED : TermsOfService.Status.REJECTED);
        observer.termsOfServiceControllerDidFinish(this, accepted);
    }
}
