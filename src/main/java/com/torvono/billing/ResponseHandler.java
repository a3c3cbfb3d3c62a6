/*
 * Forwards billing results to the single observer held in sPurchaseObserver. Each forwarding
 * method reads the field once, drops the result when it is null, and posts a Runnable that calls
 * the matching observer callback; only the buy page is opened directly on the calling thread.
 */
package com.torvono.billing;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Hands the store's answers from BillingService to the one registered PurchaseObserver, on its
 * handler. Answers that come while none is registered are dropped.
 */
public class ResponseHandler
{
    /**
     * One observer at a time: register replaces any earlier one.
     */
    private static PurchaseObserver sPurchaseObserver;
    
    public static synchronized void register(PurchaseObserver observer)
    {
        sPurchaseObserver = observer;
    }
    
    public static synchronized void unregister(PurchaseObserver observer)
    {
        // Clears the field, whatever observer is passed.
        sPurchaseObserver = null;
    }
    
    static void checkBillingSupportedResponse(final boolean supported)
    {
        // Read into a local once, so the null check and the posted callback use the same observer
        // even if unregister runs in between.
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null)
            observer.post(new Runnable() { public void run() { observer.onBillingSupported(supported); } });
    }
    
    static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent)
    {
        if (sPurchaseObserver != null)
            sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
    }
    
    static void purchaseResponse(final Consts.PurchaseState purchaseState, final String itemId,
            final long purchaseTime, final String developerPayload, final int startId, final String notificationId)
    {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null)
            observer.post(new Runnable() { public void run() {
                // The quantity passed on is fixed at 1.
                observer.onPurchaseStateChange(purchaseState, itemId, 1, purchaseTime, developerPayload, startId, notificationId); } });
    }
    
    static void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode)
    {
        // The two request types that report a code follow the same pattern, and the overload is
        // picked by the request's class.
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null)
            observer.post(new Runnable() { public void run() { observer.onRequestPurchaseResponse(request, responseCode); } });
    }
    
    static void responseCodeReceived(final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode)
    {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null)
            observer.post(new Runnable() { public void run() { observer.onRestoreTransactionsResponse(request, responseCode); } });
    }
}
