package com.google.ads;

/** Stand-in for the AdMob SDK (the SDK and its ad service can't be had here): ad callbacks. */
public interface AdListener
{
    void onReceiveAd(Ad ad);
    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);
    void onPresentScreen(Ad ad);
    void onDismissScreen(Ad ad);
    void onLeaveApplication(Ad ad);
}
