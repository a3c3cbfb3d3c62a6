package com.tapjoy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Tapjoy SDK and its service (they can't be had here): not the SDK. The coins
 * earned so far come from the system property tapjoy.points (0 when unset), read at each poll;
 * the balance is that less what was spent. Answers come later on the UI thread, as from the
 * service. The offer wall opens as a plain VIEW intent.
 */
public class TapjoyConnect
{
    static final String CURRENCY_NAME = "Coins";
    
    private static TapjoyConnect sInstance;
    
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TapjoyEarnedPointsNotifier mEarnedNotifier;
    private int mSpent;
    private int mLastReported;
    
    private TapjoyConnect(Context context)
    {
        mContext = context;
        mLastReported = balance();
    }
    
    public static void requestTapjoyConnect(Context context, String appId, String secretKey)
    {
        sInstance = new TapjoyConnect(context);
    }
    
    public static TapjoyConnect getTapjoyConnectInstance()
    {
        return sInstance;
    }
    
    private int balance()
    {
        return Integer.getInteger("tapjoy.points", 0) - mSpent;
    }
    
    public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier)
    {
        mEarnedNotifier = notifier;
    }
    
    public void getTapPoints(final TapjoyNotifier notifier)
    {
        mHandler.post(new Runnable() {
            public void run() {
                int points = balance();
                if (points > mLastReported && mEarnedNotifier != null)
                    mEarnedNotifier.earnedTapPoints(points - mLastReported);
                mLastReported = points;
                notifier.getUpdatePoints(CURRENCY_NAME, points);
            }
        });
    }
    
    public void spendTapPoints(final int amount, final TapjoySpendPointsNotifier notifier)
    {
        mHandler.post(new Runnable() {
            public void run() {
                if (amount > balance())
                {
                    notifier.getSpendPointsResponseFailed("Balance too low");
                    return;
                }
                mSpent += amount;
                mLastReported = balance();
                notifier.getSpendPointsResponse(CURRENCY_NAME, mLastReported);
            }
        });
    }
    
    public void showOffers()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tapjoy://offers"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
