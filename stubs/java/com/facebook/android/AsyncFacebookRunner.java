package com.facebook.android;

import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK (the SDK and its service can't be had here): runs a graph request
 * on its own thread and hands the reply, or the error, to the listener.
 */
public class AsyncFacebookRunner
{
    public interface RequestListener
    {
        void onComplete(String response, Object state);
        void onFacebookError(FacebookError e, Object state);
    }
    
    private final Facebook mFacebook;
    
    public AsyncFacebookRunner(Facebook facebook)
    {
        mFacebook = facebook;
    }
    
    public void request(final String graphPath, final Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state)
    {
        new Thread() {
            public void run() {
                String response;
                try
                {
                    response = mFacebook.request(graphPath, parameters, httpMethod);
                }
                catch (FacebookError e)
                {
                    listener.onFacebookError(e, state);
                    return;
                }
                listener.onComplete(response, state);
            }
        }.start();
    }
}
