package com.google.ads;

/** Stand-in for the AdMob SDK (the SDK and its ad service can't be had here): a banner size in dp. */
public class AdSize
{
    public static final AdSize BANNER = new AdSize(320, 50);
    
    final int mWidth;
    final int mHeight;
    
    AdSize(int width, int height)
    {
        mWidth = width;
        mHeight = height;
    }
}
