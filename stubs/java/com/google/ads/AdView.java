package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the AdMob SDK's banner (the SDK and its ad service can't be had here). loadAd
 * answers on the UI thread: with an ad unit id the banner shows a placeholder ad, one solid bar
 * with the word Ad, and onReceiveAd is called; with an empty id onFailedToReceiveAd is. After
 * destroy no callback comes.
 */
public class AdView extends TextView implements Ad
{
    private final String mAdUnitId;
    private AdListener mListener;
    
    public AdView(Activity activity, AdSize size, String adUnitId)
    {
        super(activity);
        mAdUnitId = adUnitId;
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.mWidth * density), (int) (size.mHeight * density)));
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }
    
    public void setAdListener(AdListener listener)
    {
        mListener = listener;
    }
    
    public void loadAd(AdRequest request)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mListener == null)
                    return;
                if (mAdUnitId.isEmpty())
                {
                    mListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.INVALID_REQUEST);
                    return;
                }
                setBackgroundColor(Color.rgb(0, 90, 160));
                setText("Ad");
                mListener.onReceiveAd(AdView.this);
            }
        });
    }
    
    public void destroy()
    {
        mListener = null;
    }
}
