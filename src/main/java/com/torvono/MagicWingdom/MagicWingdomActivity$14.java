package com.torvono.MagicWingdom;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * FacebookPostToWall's runnable: a feed dialog with the text. A post id in the result reports 1 to
 * native code; no id, an error or cancel 0, on the render queue.
 */
class MagicWingdomActivity$14 implements Runnable, Facebook.DialogListener {

        final String text;

        MagicWingdomActivity$14(String text) {
                this.text = text;
        }

        @Override
        public void run() {
                Bundle params = new Bundle();
                params.putString("message", text);

                MagicWingdomActivity.my_static_activity_ref.facebook.dialog(MagicWingdomActivity.my_static_activity_ref, "feed", params, this);
        }

        @Override
        public void onComplete(Bundle values) {
                final boolean success = (values.getString("post_id")!=null);

                MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() {
                        if ( success ) MagicWingdomActivity.ndkFacebookOnWallPost(1);
                        else MagicWingdomActivity.ndkFacebookOnWallPost(0);} });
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
                MagicWingdomActivity.my_static_activity_ref.queueEventRender(new Runnable() { public void run() { MagicWingdomActivity.ndkFacebookOnWallPost(0); } });
        }
}
