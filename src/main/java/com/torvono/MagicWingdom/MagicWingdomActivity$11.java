package com.torvono.MagicWingdom;

import android.os.Bundle;

/**
 * FacebookAskCoinsFromFriend's runnable: an apprequests dialog asking the friend for coins, with
 * MagicWingdomActivity$11$1 as listener.
 */
class MagicWingdomActivity$11 implements Runnable {

        static final String ASK_MESSAGE = "Could you send me some coins?";

        final String userId;

        MagicWingdomActivity$11(String userId) {
                this.userId = userId;
        }

        @Override
        public void run() {
                Bundle params = new Bundle();
                params.putString("message", ASK_MESSAGE);
                params.putString("notification_text", "Coins Request");
                params.putString("title", "Ask for Coins");
                params.putString("to", userId);

                MagicWingdomActivity.my_static_activity_ref.facebook.dialog(MagicWingdomActivity.my_static_activity_ref, "apprequests", params,
                                new MagicWingdomActivity$11$1(this));
        }
}
