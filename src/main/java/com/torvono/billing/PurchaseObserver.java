/*
 * Base class the game extends to learn billing results: ResponseHandler calls post to move each
 * callback onto mHandler's thread, and calls startBuyPageActivity to launch the store's buy page
 * from mActivity.
 */
package com.torvono.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the store's answers from ResponseHandler, each callback run on the given handler. The
 * activity opens the store's buy page.
 */
public abstract class PurchaseObserver
{
    private static final String TAG = "PurchaseObserver";
    
    private final Activity mActivity;
    private final Handler mHandler;
    
    public PurchaseObserver(Activity activity, Handler handler)
    {
        mActivity = activity;
        mHandler = handler;
    }
    
    public abstract void onBillingSupported(boolean supported);
    
    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload, int startId, String notificationId);
    
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);
    
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);
    
    void post(Runnable runnable)
    {
        // Callbacks run on the handler's thread, in the order they were posted.
        mHandler.post(runnable);
    }
    
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent)
    {
        try
        {
            // The zero flag mask, flag values and extra flags leave the intent's flags untouched.
            mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        }
        catch (IntentSender.SendIntentException e)
        {
            // A failed launch is only logged; no callback reports it.
            Log.e(TAG, "Cannot open the buy page", e);
        }
    }
}
