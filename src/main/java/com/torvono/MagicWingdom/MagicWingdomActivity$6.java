package com.torvono.MagicWingdom;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * FacebookLogIn's runnable. A granted session is saved in mPrefs under the keys onCreate reads
 * back, and 1 goes to native code; an error or cancel reports 0. Results go to the render queue.
 */
class MagicWingdomActivity$6 implements Runnable, Facebook.DialogListener {

        @Override
        public void run() {
                MagicWingdomActivity.my_static_activity_ref.facebook.authorize(MagicWingdomActivity.my_static_activity_ref, this);
        }


        @Override
        public void onComplete(Bundle values) {
                MagicWingdomActivity activity = MagicWingdomActivity.my_static_activity_ref;
                activity.mPrefs.edit().putString("access_token", activity.facebook.getAccessToken())
                        .putLong("access_expires", activity.facebook.getAccessExpires()).commit();

                activity.queueEventRender(new Runnable() { public void run() { MagicWingdomActivity.ndkFacebookDidLogin(1); } });
        }


        @Override
        public void onFacebookError(FacebookError error) {
                onCancel();
        }


        @Override
        public void onError(DialogError e) {
                onCancel();
        }


        @Override
        public void onCancel() {
                MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() { MagicWingdomActivity.ndkFacebookDidLogin(0); } });
        }
}
