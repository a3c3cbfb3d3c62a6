package com.torvono.MagicWingdom;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to me/friends: each friend goes to native code with its picture address, name and whether
 * it has the game installed, then the end of the list. An error ends an empty list.
 */
class MagicWingdomActivity$7 implements AsyncFacebookRunner.RequestListener {

        @Override
        public void onComplete(String response, Object state) {
                try {
                        JSONArray friends = new JSONObject(response).getJSONArray("data");
                        for (int i = 0; i < friends.length(); i++) {
                                JSONObject friend = friends.getJSONObject(i);
                                final String picUrl = "https://graph.facebook.com/" + friend.getString("id") + "/picture";
                                final String name = friend.optString("name", null);
                                final int installed = friend.optBoolean("installed") ? 1 : 0;

                                MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() {
                                        MagicWingdomActivity.ndkFacebookAddFriend(picUrl, name, installed, 0, 0, null); } });
                        }
                } catch (JSONException e) {
                        // What was read before the bad entry stays in the list.
                }
                listDone();
        }


        @Override
        public void onFacebookError(FacebookError error, Object state) {
                listDone();
        }


        private void listDone() {
                MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() { MagicWingdomActivity.ndkFacebookAddFriendsDone(); } });
        }
}
