package host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;
import com.torvono.billing.Consts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the store's in-app billing service (version 2), which can't be had here: not the
 * store. A run or a test binds it as the host would. It answers each request with a request id,
 * then broadcasts the response code and, for a purchase or a restore, the orders. It answers
 * unpaid: a purchase ends user-cancelled and a restore finds nothing owned; an empty item id is
 * unavailable. Only test code sets mPaid: then a purchase succeeds with a notification to confirm,
 * and owned items come back on restore.
 */
public class MarketBillingService extends IMarketBillingService.Stub
{
    public boolean mPaid;
    public final Set<String> mUnconfirmed = new HashSet<String>();
    
    private final Context mContext;
    private final List<String> mOwned = new ArrayList<String>();
    private long mLastRequestId;
    
    public MarketBillingService(Context context)
    {
        mContext = context;
    }
    
    @Override
    public Bundle sendBillingRequest(Bundle request)
    {
        String method = request.getString(Consts.BILLING_REQUEST_METHOD);
        Bundle response = new Bundle();
        response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_OK.ordinal());
        if (Consts.METHOD_CHECK_BILLING_SUPPORTED.equals(method))
            return response;
        
        long requestId = ++mLastRequestId;
        response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, requestId);
        Consts.ResponseCode code = Consts.ResponseCode.RESULT_OK;
        JSONArray orders = new JSONArray();
        
        if (Consts.METHOD_REQUEST_PURCHASE.equals(method))
        {
            String item = request.getString(Consts.BILLING_REQUEST_ITEM_ID, "");
            response.putParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT, PendingIntent.getActivity(mContext, 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            if (item.isEmpty())
                code = Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE;
            else if (!mPaid)
                code = Consts.ResponseCode.RESULT_USER_CANCELED;
            else
            {
                mOwned.add(item);
                mUnconfirmed.add("notify" + requestId);
                orders.put(order(item, "notify" + requestId));
            }
        }
        else if (Consts.METHOD_RESTORE_TRANSACTIONS.equals(method))
        {
            for (String item : mPaid ? mOwned : new ArrayList<String>())
                orders.put(order(item, null));
        }
        else if (Consts.METHOD_CONFIRM_NOTIFICATIONS.equals(method))
        {
            for (String id : request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS))
                mUnconfirmed.remove(id);
        }
        
        mContext.sendBroadcast(new Intent(Consts.ACTION_RESPONSE_CODE)
                .putExtra(Consts.INAPP_REQUEST_ID, requestId).putExtra(Consts.INAPP_RESPONSE_CODE, code.ordinal()));
        if (orders.length() > 0)
            mContext.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED)
                    .putExtra(Consts.INAPP_SIGNED_DATA, "{\"orders\":" + orders + "}"));
        return response;
    }
    
    private static JSONObject order(String item, String notificationId)
    {
        try
        {
            return new JSONObject().put("productId", item).put("purchaseState", Consts.PurchaseState.PURCHASED.ordinal())
                    .put("purchaseTime", System.currentTimeMillis()).putOpt("notificationId", notificationId);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
