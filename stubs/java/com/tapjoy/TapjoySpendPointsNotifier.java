package com.tapjoy;

/** Stand-in for the Tapjoy SDK (the SDK and its service can't be had here): spend results. */
public interface TapjoySpendPointsNotifier
{
    void getSpendPointsResponse(String currencyName, int pointTotal);
    void getSpendPointsResponseFailed(String error);
}
