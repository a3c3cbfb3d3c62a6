package com.facebook.android;

/** Stand-in for the Facebook SDK (the SDK and its service can't be had here): an error of the service. */
public class FacebookError extends RuntimeException
{
    public FacebookError(String message)
    {
        super(message);
    }
}
