package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

/**
 * Stand-in for the Facebook SDK and its service (they can't be had here): not the SDK. Sign-in
 * grants a session at once, and the service is played from a small in-memory graph, loaded from
 * the JSON file named by the system property facebook.graph (empty when unset): an object whose
 * keys are graph paths ("me", "me/friends", "<id>/picture", ...) and whose values are the replies.
 * Dialogs show no UI: a request or a post is added to the graph.
 */
public class Facebook
{
    public interface DialogListener
    {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }
    
    static final long SESSION_MILLIS = 60L * 60 * 1000;
    
    private final JSONObject mGraph;
    private String mAccessToken;
    private long mAccessExpires;
    private int mLastId;
    
    public Facebook(String appId)
    {
        String file = System.getProperty("facebook.graph");
        try
        {
            mGraph = new JSONObject(file == null ? "{}" : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        }
        catch (IOException | JSONException e)
        {
            throw new IllegalStateException("Cannot load the graph " + file, e);
        }
    }
    
    public void authorize(Activity activity, DialogListener listener)
    {
        mAccessToken = "token" + System.nanoTime();
        mAccessExpires = System.currentTimeMillis() + SESSION_MILLIS;
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        values.putString("expires_in", String.valueOf(SESSION_MILLIS / 1000));
        listener.onComplete(values);
    }
    
    public void authorizeCallback(int requestCode, int resultCode, Intent data)
    {
    }
    
    public boolean extendAccessTokenIfNeeded(Context context, Object serviceListener)
    {
        return false;
    }
    
    public boolean isSessionValid()
    {
        return mAccessToken != null && System.currentTimeMillis() < mAccessExpires;
    }
    
    public String getAccessToken()
    {
        return mAccessToken;
    }
    
    public long getAccessExpires()
    {
        return mAccessExpires;
    }
    
    public void setAccessToken(String token)
    {
        mAccessToken = token;
    }
    
    public void setAccessExpires(long time)
    {
        mAccessExpires = time;
    }
    
    /** GET answers the graph's reply for the path; DELETE removes the object with that id. */
    public String request(String graphPath, Bundle parameters, String httpMethod)
    {
        synchronized (mGraph)
        {
            if ("DELETE".equals(httpMethod))
            {
                if (!remove(graphPath))
                    throw new FacebookError("No object with id " + graphPath);
                return "true";
            }
            Object reply = mGraph.opt(graphPath);
            if (reply == null)
                throw new FacebookError("Unknown path " + graphPath);
            return reply.toString();
        }
    }
    
    private boolean remove(String id)
    {
        boolean found = mGraph.remove(id) != null;
        for (Iterator<String> keys = mGraph.keys(); keys.hasNext(); )
        {
            JSONObject reply = mGraph.optJSONObject(keys.next());
            JSONArray data = (reply == null) ? null : reply.optJSONArray("data");
            for (int i = (data == null) ? -1 : data.length() - 1; i >= 0; i--)
            {
                JSONObject item = data.optJSONObject(i);
                if (item != null && id.equals(item.optString("id")))
                {
                    data.remove(i);
                    found = true;
                }
            }
        }
        return found;
    }
    
    /**
     * "apprequests" adds {id, from, message} under "<to>/apprequests" and completes with request =
     * its id; any other action posts the message under "me/feed" and completes with post_id. With no
     * recipient or no text it completes without an id, as a closed dialog does.
     */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener)
    {
        boolean isRequest = "apprequests".equals(action);
        String to = parameters.getString("to");
        String message = parameters.getString("message");
        Bundle values = new Bundle();
        
        if (message != null && !message.isEmpty() && !(isRequest && (to == null || to.isEmpty())))
        {
            synchronized (mGraph)
            {
                String id = action + "_" + (++mLastId);
                try
                {
                    String path = isRequest ? to + "/apprequests" : "me/feed";
                    JSONObject reply = mGraph.optJSONObject(path);
                    if (reply == null)
                        mGraph.put(path, reply = new JSONObject().put("data", new JSONArray()));
                    reply.getJSONArray("data").put(new JSONObject().put("id", id).put("from", mGraph.opt("me")).put("message", message));
                }
                catch (JSONException e)
                {
                    listener.onFacebookError(new FacebookError(e.getMessage()));
                    return;
                }
                values.putString(isRequest ? "request" : "post_id", id);
            }
        }
        listener.onComplete(values);
    }
}
