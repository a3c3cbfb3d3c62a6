/*
 * Plays the game's purchase and restore calls against the billing service bound at start, store by
 * default, and checks the codes and item ids that reach the native log as ndkOnBillingFinished
 * lines. The service answers each request with a request id and then broadcasts the response code
 * and any orders, so most results are awaited rather than read at once. Tests change the service's
 * answers by setting store.mPaid, by sending the order broadcast themselves, by making the service
 * unbindable or by binding their own service.
 */
package com.torvono.MagicWingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;
import com.torvono.GameTest;
import com.torvono.billing.Consts;

import org.junit.Test;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class BillingTest extends GameTest
{
    @Test
    public void unpaidPurchaseIsCancelledAndAnEmptySkuIsAnError() throws Exception
    {
        // store.mPaid is false, so the purchase is answered user-cancelled. The purchase intent
        // still goes out through an intent sender.
        MagicWingdomActivity activity = startGame().get();
        MagicWingdomActivity.TryToPurchase("coins_100");
        awaitLine("ndkOnBillingFinished 1 cancel");
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        // An empty item id is answered as unavailable.
        MagicWingdomActivity.TryToPurchase("");
        awaitLine("ndkOnBillingFinished 2 error");
        
        // With nothing owned, the restore succeeds and no orders are broadcast.
        MagicWingdomActivity.TryToRestorePurchases();
        awaitLine("ndkOnBillingFinished 6 success");
    }
    
    @Test
    public void paidPurchaseIsSentDeliveredConfirmedAndRestored() throws Exception
    {
        startGame();
        // When paid, a purchase is answered OK with an order that carries a notification id to
        // confirm.
        store.mPaid = true;
        MagicWingdomActivity.TryToPurchase("coins_100");
        awaitLine("ndkOnBillingFinished 10 sent");
        awaitLine("ndkOnBillingFinished 0 coins_100");
        // An empty mUnconfirmed shows that the activity confirmed the notification after
        // delivering the item.
        assertTrue(store.mUnconfirmed.isEmpty());
        
        // Deleting the log drops the purchase's own coins_100 line, so the next one can only come
        // from the restore.
        Files.delete(NDK_LOG);
        MagicWingdomActivity.TryToRestorePurchases();
        awaitLine("ndkOnBillingFinished 6 success");
        awaitLine("ndkOnBillingFinished 0 coins_100");
    }
    
    @Test
    public void cancelledAndRefundedOrdersReportCode1() throws Exception
    {
        startGame();
        // This broadcast is sent by the test, not the service. Its two orders carry neither
        // notification id nor purchase time, and each is expected to report code 1 with its
        // product id.
        app.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED).putExtra(Consts.INAPP_SIGNED_DATA,
                "{\"orders\": [{\"productId\": \"a\", \"purchaseState\": 1}, {\"productId\": \"b\", \"purchaseState\": 2}]}"));
        awaitLine("ndkOnBillingFinished 1 a");
        awaitLine("ndkOnBillingFinished 1 b");
    }
    
    @Test
    public void requestsThatCannotBeSentFailAtOnce() throws Exception
    {
        // With the billing action unbindable, no request reaches a service and both calls fail
        // before returning. The last two log lines can therefore be read without waiting, in call
        // order.
        shadowOf(app).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
        startGame();
        MagicWingdomActivity.TryToPurchase("coins_100");
        MagicWingdomActivity.TryToRestorePurchases();
        assertEquals(List.of("ndkOnBillingFinished 2 error", "ndkOnBillingFinished 3 error"), log().subList(log().size() - 2, log().size()));
    }
    
    @Test
    public void billingIsCheckedAtStartAndAStoreErrorFailsTheRestore() throws Exception
    {
        final List<String> methods = new ArrayList<String>();
        // This service answers every request, the start check included, with service-unavailable
        // and no request id, and records each method it receives.
        startGame(new IMarketBillingService.Stub() {
            public Bundle sendBillingRequest(Bundle request) {
                methods.add(request.getString(Consts.BILLING_REQUEST_METHOD));
                Bundle response = new Bundle();
                response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE.ordinal());
                return response;
            }
        });
        // Only the billing-supported check is sent during start.
        assertEquals(List.of(Consts.METHOD_CHECK_BILLING_SUPPORTED), methods);
        // The restore fails on the returned code alone, with no broadcast.
        MagicWingdomActivity.TryToRestorePurchases();
        awaitLine("ndkOnBillingFinished 3 error");
        assertFalse(log().contains("ndkOnBillingFinished 6 success"));
    }
}
