package com.google.ads;

/** Stand-in for the AdMob SDK (the SDK and its ad service can't be had here): an ad request. */
public class AdRequest
{
    public enum ErrorCode
    {
        INVALID_REQUEST
    }
}
