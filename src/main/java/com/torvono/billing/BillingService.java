/*
 * Sends in-app billing requests to the store and routes its answers. Each request type builds its
 * own Bundle; runRequest sends it when the service is bound, or else queues it and binds, and
 * onServiceConnected drains the queue in order. A request that gets a request id waits in
 * mSentRequests until the response-code broadcast names it, while purchase-state broadcasts are
 * parsed into orders. setContext must run before any request, because building and binding both
 * use the context, and unbind undoes it.
 */
package com.torvono.billing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the store's in-app billing service (version 2). Requests go as Bundles over the bound
 * IMarketBillingService and wait in a queue until it is bound. The store answers with broadcasts:
 * the response code of each request, then purchase state changes carrying the orders.
 * ResponseHandler hands both to the registered PurchaseObserver.
 */
public class BillingService implements ServiceConnection
{
    private static final String TAG = "BillingService";
    
    /**
     * Set by setContext; makeRequestBundle and bindToMarketBillingService both read it.
     */
    private Context mContext;
    /**
     * Null until the connection arrives, and again after a disconnect or a RemoteException, which
     * sends later requests back through binding.
     */
    private IMarketBillingService mService;
    /**
     * Requests made while unbound, in the order they were made; a request is added only when its
     * bind call succeeded.
     */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    /**
     * Keyed by the id the service returned; an entry lives until its response-code broadcast
     * removes it.
     */
    private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
    // Numbers the purchase state changes; confirmNotifications gets the number back.
    private int mLastStartId;
    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Consts.ACTION_RESPONSE_CODE.equals(intent.getAction()))
            {
                // A missing id reads as -1, which is never stored because only ids of 0 or more
                // are put, so such a broadcast finds no request and is dropped; a missing code
                // maps to RESULT_ERROR.
                BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
                if (request != null)
                    request.responseCodeReceived(Consts.ResponseCode.valueOf(
                            intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal())));
            }
            else
            {
                // Only the two registered actions arrive here, so anything else is a purchase
                // state change.
                purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
            }
        }
    };
    
    abstract class BillingRequest
    {
        abstract Bundle makeRequestBundle();
        
        void responseCodeReceived(Consts.ResponseCode responseCode)
        {
        }
        
        /**
         * Every request carries the method, API version 2 and this app's package name.
         */
        Bundle makeRequestBundle(String method)
        {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, 2);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            return request;
        }
        
        /** Sends now if bound, else queues and binds. False when it can't be sent. */
        boolean runRequest()
        {
            if (runIfConnected())
                return true;
            
            // The request is queued only when the bind was accepted; when binding fails nothing is
            // kept and the caller gets false.
            if (bindToMarketBillingService())
            {
                mPendingRequests.add(this);
                return true;
            }
            return false;
        }
        
        boolean runIfConnected()
        {
            if (mService == null)
                return false;
            
            try
            {
                Bundle response = mService.sendBillingRequest(makeRequestBundle());
                // Without an id, the code comes straight from this response through its ordinal,
                // so RESPONSE_CODE 1 becomes RESULT_USER_CANCELED.
                long requestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
                
                // An answer without a request id is final: no broadcast follows.
                if (requestId >= 0)
                    mSentRequests.put(requestId, this);
                else
                    responseCodeReceived(Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
                
                // A purchase answer may carry the store's buy page, which is opened through the
                // registered observer with an empty fill-in intent.
                PendingIntent buyPage = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
                if (buyPage != null)
                    ResponseHandler.buyPageIntentResponse(buyPage, new Intent());
                return true;
            }
            catch (RemoteException e)
            {
                Log.w(TAG, "Billing service went away", e);
                // Dropping the service makes the next request bind again; onServiceConnected also
                // stops draining at this point, so this request stays at the head of the queue.
                mService = null;
                return false;
            }
        }
    }
    
    class CheckBillingSupported extends BillingRequest
    {
        @Override
        Bundle makeRequestBundle()
        {
            return makeRequestBundle(Consts.METHOD_CHECK_BILLING_SUPPORTED);
        }
        
        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode)
        {
            // Only RESULT_OK counts as supported; every other code, including a missing one read
            // as RESULT_ERROR, reports false.
            ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
        }
    }
    
    public class RequestPurchase extends BillingRequest
    {
        public final String mProductId;
        public final String mDeveloperPayload;
        
        RequestPurchase(String productId, String developerPayload)
        {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }
        
        @Override
        Bundle makeRequestBundle()
        {
            Bundle request = makeRequestBundle(Consts.METHOD_REQUEST_PURCHASE);
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            if (mDeveloperPayload != null)
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            return request;
        }
        
        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode)
        {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }
    
    /**
     * Returns the notification ids the store sent with purchase state changes; it has no
     * responseCodeReceived override, so its answer code is not reported.
     */
    class ConfirmNotifications extends BillingRequest
    {
        final String[] mNotifyIds;
        
        ConfirmNotifications(String[] notifyIds)
        {
            mNotifyIds = notifyIds;
        }
        
        @Override
        Bundle makeRequestBundle()
        {
            Bundle request = makeRequestBundle(Consts.METHOD_CONFIRM_NOTIFICATIONS);
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return request;
        }
    }
    
    public class RestoreTransactions extends BillingRequest
    {
        @Override
        Bundle makeRequestBundle()
        {
            return makeRequestBundle(Consts.METHOD_RESTORE_TRANSACTIONS);
        }
        
        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode)
        {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }
    
    public void setContext(Context context)
    {
        mContext = context;
        // One receiver takes both store broadcasts and is exported so that the store's process can
        // deliver to it; unbind unregisters it, so setContext and unbind go in pairs.
        IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
        filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
    }
    
    private boolean bindToMarketBillingService()
    {
        Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
        // Setting the package makes the intent explicit for bindService and limits it to the
        // store's package.
        intent.setPackage("com.android.vending");
        return mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Each public call returns false only when the request could not be sent and binding failed;
     * true means sent or queued, not answered.
     */
    public boolean checkBillingSupported()
    {
        return new CheckBillingSupported().runRequest();
    }
    
    public boolean requestPurchase(String productId, String developerPayload)
    {
        return new RequestPurchase(productId, developerPayload).runRequest();
    }
    
    public boolean restoreTransactions()
    {
        return new RestoreTransactions().runRequest();
    }
    
    /** startId is the one onPurchaseStateChange got with these notifications. */
    public boolean confirmNotifications(int startId, String[] notifyIds)
    {
        return new ConfirmNotifications(notifyIds).runRequest();
    }
    
    private void purchaseStateChanged(String signedData)
    {
        // All orders of one broadcast share a start id: the orders of the first broadcast get 1,
        // those of the second get 2, and so on.
        int startId = ++mLastStartId;
        try
        {
            // Expects a JSON object with an orders array; each order needs purchaseState and
            // productId, while a missing purchaseTime reads as 0 and a missing payload or
            // notificationId as null.
            JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++)
            {
                JSONObject order = orders.getJSONObject(i);
                // A state outside the enum, such as 5, becomes CANCELED.
                ResponseHandler.purchaseResponse(Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
                        order.getString("productId"), order.optLong("purchaseTime"),
                        order.optString("developerPayload", null), startId, order.optString("notificationId", null));
            }
        }
        catch (JSONException e)
        {
            // A bad order ends the loop, but the orders before it were already handed on.
            Log.w(TAG, "Bad purchase data", e);
        }
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // Queued requests go out in order; the first one that fails stops the loop and stays
        // queued, and those behind it wait for the next connection.
        mService = IMarketBillingService.Stub.asInterface(service);
        while (!mPendingRequests.isEmpty() && mPendingRequests.peek().runIfConnected())
            mPendingRequests.remove();
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        mService = null;
    }
    
    public void unbind()
    {
        // Unregisters before unbinding; both steps need setContext to have run.
        mContext.unregisterReceiver(mReceiver);
        mContext.unbindService(this);
    }
}
