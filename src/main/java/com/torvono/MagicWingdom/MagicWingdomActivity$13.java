package com.torvono.MagicWingdom;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * FacebookInviteFriend's runnable: an apprequests dialog inviting the friend to play. Native code
 * has no call for the result, so none is sent.
 */
class MagicWingdomActivity$13 implements Runnable, Facebook.DialogListener {

        final String userId;

        MagicWingdomActivity$13(String userId) {
                this.userId = userId;
        }

        @Override
        public void run() {
                Bundle params = new Bundle();
                params.putString("message", "Come and play Magic Wingdom with me!");
                params.putString("notification_text", "Invitation");
                params.putString("title", "Invite Friend");
                params.putString("to", userId);

                MagicWingdomActivity.my_static_activity_ref.facebook.dialog(MagicWingdomActivity.my_static_activity_ref, "apprequests", params, this);
        }

        @Override
        public void onComplete(Bundle values) {
        }

        @Override
        public void onFacebookError(FacebookError error) {
        }

        @Override
        public void onError(DialogError e) {
        }

        @Override
        public void onCancel() {
        }
}
