package com.tapjoy;

/** Stand-in for the Tapjoy SDK (the SDK and its service can't be had here): balance reports. */
public interface TapjoyNotifier
{
    void getUpdatePoints(String currencyName, int pointTotal);
    void getUpdatePointsFailed(String error);
}
