package com.torvono.MagicWingdom;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to me/apprequests: a coins gift (as FacebookSendCoinsToFriend sends) goes to native code
 * as a request to accept, a coins ask (as MagicWingdomActivity$11 sends) as an ask; other requests,
 * such as invites, are not passed on.
 */
class MagicWingdomActivity$9 implements AsyncFacebookRunner.RequestListener {

        @Override
        public void onComplete(String response, Object state) {
                try {
                        JSONArray requests = new JSONObject(response).getJSONArray("data");
                        for (int i = 0; i < requests.length(); i++) {
                                JSONObject request = requests.getJSONObject(i);
                                JSONObject from = request.getJSONObject("from");
                                final String requestId = request.getString("id");
                                final String fromId = from.getString("id");
                                final String fromName = from.optString("name", null);
                                String message = request.optString("message");

                                if (message.matches("Here is a \\d+ coins gift from me")) {
                                        MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() {
                                                MagicWingdomActivity.ndkFacebookAddAcceptRequest(requestId, fromId, fromName); } });
                                } else if (message.equals(MagicWingdomActivity$11.ASK_MESSAGE)) {
                                        MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() {
                                                MagicWingdomActivity.ndkFacebookAddAskRequest(requestId, fromId, fromName); } });
                                }
                        }
                } catch (JSONException e) {
                        // The requests read before the bad entry are passed on.
                }
        }


        @Override
        public void onFacebookError(FacebookError error, Object state) {
        }
}
