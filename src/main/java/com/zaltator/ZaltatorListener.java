/*
 * A base class for callbacks whose methods are all empty, so a host overrides only the events it
 * handles. NotificationsEngine calls onRegistered, onUnregistered and onIncomingNotification, and
 * PurchaseResultTask calls onSuccess or onFailure.
 */
package com.zaltator;

import android.content.Intent;

/**
 * Receives the SDK's events; every callback does nothing unless overridden.
 */
public abstract class ZaltatorListener
{
    public void onSuccess()
    {
    }

    public void onFailure()
    {
    }

    public void onRegistered()
    {
    }

    public void onUnregistered()
    {
    }

    public void onIncomingPaidNotification(final int resultCode, final Intent data)
    {
    }

    public void onIncomingNotification(final Intent data)
    {
    }

    public void onNotificationClosed()
    {
    }

    public void goToShop()
    {
    }

    public void startZaltatorFlow(final String sku)
    {
    }

    public void onPurchaseRequestSent(final boolean success)
    {
    }

    public void onMenuSelectedGooglePlay(final String sku, final String itemType, final String developerPayload)
    {
    }

    public void onMenuCancelled()
    {
    }
}
