package com.tapjoy;

/** Stand-in for the Tapjoy SDK (the SDK and its service can't be had here): earned points. */
public interface TapjoyEarnedPointsNotifier
{
    void earnedTapPoints(int amount);
}
